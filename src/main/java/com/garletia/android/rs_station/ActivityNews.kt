/*
 * Shows a news list. The presenter loads the feed, and its text, busy-flag and status streams
 * drive the header, progress bar, empty view and list adapter. onCreate must install the
 * NewsAdapter before setupObservers, which casts the list's adapter back to NewsAdapter. The first
 * load starts only after every subscription exists, and the reload button repeats the same load.
 */
package com.garletia.android.rs_station

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.android.schedulers.AndroidSchedulers

class ActivityNews : CommonActivity() {

  companion object {
    const val TAG = "ActivityNews"
  }

  private var presenter = PresenterNews()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_news)
    findViewById<ListView>(R.id.news_list).adapter = NewsAdapter(this)
    setupObservers()
    loadNewsFeed()
  }

  private fun setupObservers() {
    val returnBtn = findViewById<ImageView>(R.id.news_header_return)
    val reloadBtn = findViewById<ImageView>(R.id.news_header_reload)
    val infoText = findViewById<TextView>(R.id.news_info)
    val bar = findViewById<ProgressBar>(R.id.news_progress)
    val notData = findViewById<LinearLayout>(R.id.news_view_na)
    // This is the instance set in onCreate; the cast fails if any other adapter is installed on
    // news_list.
    val adapter = findViewById<ListView>(R.id.news_list).adapter as NewsAdapter

    // View > Observer
    val observable1 = RxView.clicks(returnBtn).subscribe { finish() }
    val observable2 = RxView.clicks(reloadBtn).subscribe { loadNewsFeed() }

    // PresenterからのObservableを購読
    val observable3 = presenter.infoText
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { t -> infoText.text = t }
    // While loading (true), the reload button is hidden and the bar is shown, so the header offers
    // no reload mid-load.
    val observable4 = presenter.loadProcessing
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { t ->
        reloadBtn.visibility = if (t) View.INVISIBLE else View.VISIBLE
        bar.visibility = if (t) View.VISIBLE else View.INVISIBLE
      }
    val observable5 = presenter.status
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { t ->
        notData.visibility = if (presenter.data.size == 0) View.VISIBLE else View.GONE
        // A status of 0 hands presenter.data to the adapter; any other value is formatted into the
        // news_06 toast. The empty view above follows the data size either way.
        if (t == 0) {
          adapter.setNewsList(presenter.data)
        } else {
          val msg = String.format(resources.getString(R.string.news_06), t)
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
      }

    // Adapterからのクリックイベント（追加で項目クリックは購読）
    val observable6 = adapter.clickObservable
      .subscribe { t ->
        if (presenter.data.size == 0 || presenter.data.size <= t) return@subscribe
        // This is reached only when position t lies inside presenter.data (for example, a size of
        // 3 allows 0 to 2). Items with an empty link are logged but not opened.
        val newsItem = adapter.getItem(t) as NewsAdapter.NewsItem
        XLog.d(TAG, String.format("clickObservable[P:%s]:%s", t, newsItem.link))
        if (newsItem.link.isNotEmpty()) {
          App.openUrlToBrowser(this, newsItem.link)
        }
      }

    disposeBag.addAll(observable1, observable2, observable3, observable4, observable5, observable6)
  }

  private fun loadNewsFeed() {
    // When offline, the user is warned, but the load is still requested.
    if (App.networkConnection < 0) {
      Toast.makeText(this, resources.getString(R.string.info_034), Toast.LENGTH_LONG).show()
    }
    presenter.loadNewsFeed(this)
  }
}
