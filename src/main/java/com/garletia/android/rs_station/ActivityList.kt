/*
 * Shows the station list from RsDB, lets the user open a station's detail or return it to the map,
 * mark stamps, open a filter screen, and send the marked rows back to the caller. onCreate
 * installs the ListAdapter, then wires the Rx subscriptions, then asks the presenter to load data.
 * The presenter's filter-mode stream refills the adapter, and its selected-count stream updates
 * the info text and the map button. The list scroll position is kept in shared preferences, so it
 * survives the activity being recreated.
 */
package com.garletia.android.rs_station

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ActivityList : CommonActivity() {

    /**
     * Read once in onCreate and passed with every where-SQL to the presenter's filter query.
     */
    private var rsTotal: Int = 0       // RsDB全データ件数
    private var presenter: PresenterList = PresenterList()

    companion object {

        const val TAG = "ActivityList"

        // Request codes that onActivityResult uses to tell a return from the detail screen apart
        // from a return from the filter screen.
        const val DETAIL_RESULT_CODE = 100

        const val FILTER_RESULT_CODE = 200
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_list)

        //--- RsDB 総データ件数
        rsTotal = RsDB.getInstance().stationCount

        val listView = findViewById<ListView>(R.id.list_view)

        // The adapter must be set before setupObservers, which casts listView.adapter to
        // ListAdapter.
        listView.adapter = ListAdapter(this)

        this.setupObservers()

        // Called after setupObservers so that the subscriptions already exist when the first load
        // emits.
        presenter.applyListData()
    }

    private fun setupObservers() {

        val listView  = findViewById<ListView>(R.id.list_view)
        val adapter   = listView.adapter as ListAdapter

        //--- header close button
        val observer01 = RxView.clicks(findViewById<ImageView>(R.id.list_header_back))
                .subscribe {
                    finish()
                }

        //--- header filter button
        val filterBtn = findViewById<ImageView>(R.id.list_header_filter)
        val observer02 = RxView.clicks(filterBtn)
                .subscribe {
                    showFilterView()
                }


        //--- header title
        val observer03 = RxView.clicks(findViewById<TextView>(R.id.list_header_title))
                .subscribe {
                    // Tapping the title smooth-scrolls to the top and also resets the saved
                    // position to 0.
                    moveScrollTop(true)
                }

        //--- submitsボタン
        val observer06 = RxView.clicks(findViewById<ImageView>(R.id.list_view_to_map))
                .subscribe {
                    val result = Intent()
                    // The selected row ids are joined with commas, so rows 3, 7 and 12 are sent as
                    // "3,7,12" under ROWLIST.
                    val buff = adapter.getSelectedRows().joinToString(",")
                    result.putExtra("ROWLIST", buff)

                    setResult(Activity.RESULT_OK, result)
                    finish()
                }


        //--- 駅名をtapする
        val listTapObservable = adapter.tapObservable
                .subscribe { position ->
                    val rowId = adapter.getItem(position) as Int

                    // The App.isListTapDetail setting decides whether a tap opens the detail
                    // screen or returns the row to the map as a pin.
                    if (App.isListTapDetail) {
                        showDetailView(rowId)

                    } else {
                        returnMapAndPutPin(rowId)
                    }

                    this.setSavePosition(position)
                }

        //--- ｽﾀﾝﾌﾟをtapする
        val listButtonTapObservable = adapter.buttonTapObservable
                .subscribe { position ->

                    XLog.d(TAG, String.format("listButtonTapObs[position=%d]", position))

                    // Redraws the rows so the stamp state shows, then publishes the new selected
                    // count to refresh the info text and the map button.
                    adapter.notifyDataSetChanged()

                    presenter.getSelectedCount().onNext(adapter.selectedCount())
                    this.setSavePosition(position)
                }

        val naView = findViewById<LinearLayout>(R.id.list_view_na)

        // Observed on the main thread because the handler changes the filter icon colour, the
        // adapter and view visibility.
        val changeFilterModeObservable = presenter.getChangeFilterMode()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    XLog.d(TAG, String.format("changeFilterModeObs-[%s]", if (it) "On" else "Off"))

                    //--- フィルターボタン Color
                    filterBtn.setColorFilter(ContextCompat.getColor(this, (if (it) R.color.header_red_btn else R.color.header_white_btn)), PorterDuff.Mode.SRC_IN)

                    //--- ｽﾀﾝﾌﾟCount = reset
                    presenter.getSelectedCount().onNext(0)

                    //--- Adapter
                    adapter.setStationList(presenter.getParameter().data)

                    //--- スクロール位置を復元
                    listView.setSelection(this.getSavePosition())

                    //--- 該当ﾃﾞｰﾀなし
                    naView.visibility = if (presenter.getParameter().data.count() != 0) View.GONE else View.VISIBLE

                }

        //--- SQLが発行されたら、WhereSQL文字列をPresenterに渡す
        val registerWhereSqlObservable = presenter.getRegisterWhereSql()
                .subscribeOn(Schedulers.newThread())
                .subscribe {
                    // Hands each emitted where-SQL string, together with the total RsDB count, to
                    // the presenter.
                    presenter.handleFilterQuery(it, rsTotal)
                }

        //--- 選択件数表示処理
        val selectedCountObservable = presenter.getSelectedCount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    //--- データ件数表示
                    val infoView = findViewById<TextView>(R.id.list_view_info)
                    val template = resources.getString(R.string.info_016)
                    // The template is filled with the selected count and the number of filtered
                    // rows, for example 2 selected of 15.
                    val info = String.format(template, it, presenter.getParameter().data.count())
                    infoView.text = info

                    //--- マップへ （ボタン）
                    findViewById<LinearLayout>(R.id.list_view_to_map_frame).visibility = if (it <= 0) View.GONE else View.VISIBLE
                }

        // Collects all nine subscriptions in disposeBag.
        disposeBag.addAll(observer01, observer02, observer03, observer06, listTapObservable, listButtonTapObservable, changeFilterModeObservable, registerWhereSqlObservable, selectedCountObservable)
    }

    private fun showFilterView() {

        val intent = Intent(this, ActivityFilter::class.java)
        startActivityForResult(intent, FILTER_RESULT_CODE)

        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    private fun showDetailView(rowid: Int) {

        val intent = Intent(this, ActivityDetail::class.java)
        intent.putExtra("ROW_ID", rowid)

        startActivityForResult(intent, DETAIL_RESULT_CODE)
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    private fun returnMapAndPutPin(rowid: Int) {

        val result = Intent()
        result.putExtra("ROWID", rowid)

        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            DETAIL_RESULT_CODE -> {
                //--- Detailで変更された場合
                if (App.changedStampStatusList != -1) {
                    val listView = findViewById<ListView>(R.id.list_view)
                    val adapter = listView.adapter as ListAdapter

                    val pos = adapter.searchPosition(App.changedStampStatusList)

                    XLog.d(TAG, String.format("chang row-pos[%s]", pos))

                    if (pos >= 0) {
                        // The adapter position is turned into a visible-child index, so position
                        // 12 with first visible position 10 uses child 2.
                        val v = adapter.getView(pos, listView.getChildAt(pos - listView.firstVisiblePosition), listView)
                        v.animate()
                    }

                    App.changedStampStatusList = -1
                }
            }
            FILTER_RESULT_CODE -> {
                // Only an OK result from the filter screen reloads the list and jumps to the top;
                // any other result leaves the list as it was.
                if (resultCode == Activity.RESULT_OK) {

                    presenter.applyListData()

                    //--- スクロール位置をTop
                    moveScrollTop(false)
                }

            }
        }
    }

    private fun moveScrollTop(smooth: Boolean) {
        val listView = findViewById<ListView>(R.id.list_view)
        if (smooth) {
            listView.smoothScrollToPosition(0)
        } else {
            listView.setSelection(0)
        }

        this.setSavePosition(0)
    }

    fun setSavePosition(pos : Int) {
        // The position is stored under the key "ListPosSave" in a private preferences file of the
        // same name; apply() writes it asynchronously.
        val sp = getSharedPreferences("ListPosSave", Activity.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putInt("ListPosSave", pos)
        editor.apply()
    }

    fun getSavePosition() : Int {
        val sp = getSharedPreferences("ListPosSave", Activity.MODE_PRIVATE)
        // Returns 0 when no position has been saved yet.
        return sp.getInt("ListPosSave", 0)
    }
}
