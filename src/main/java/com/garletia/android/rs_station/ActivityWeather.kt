/*
 * Shows weather for one station. The row id from the Intent is looked up in RsDB, the station's
 * coordinates are kept in lat and lon, and the presenter loads weather for them. Presenter streams
 * drive the header, progress bar, empty view and WeatherAdapter list. onCreate must set lat and
 * lon before loadWeather runs, since the first load and every reload read them.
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

class ActivityWeather : CommonActivity() {

  companion object {
    const val TAG = "ActivityWeather"
  }

  /**
   * These stay 0.0 until onCreate copies them from the station row.
   */
  var lat: Double = 0.0
  var lon: Double = 0.0
  private var presenter = PresenterWeather()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_weather)

    // Intentから受け取った駅のROW_ID
    val rowId = intent.getIntExtra("ROW_ID", -1)
    XLog.d(TAG, "ActivityWeather-ROW_ID:" + rowId)

    // Stationデータ取得。取得結果があるはず
    val stationData = RsDB.getInstance().getStationDataByRowID(rowId)!!
    // A missing extra looks up row -1; the !! above throws NullPointerException if the lookup
    // returns null.
    lat = stationData.lat
    lon = stationData.lon

    val text = findViewById<TextView>(R.id.weather_header_title)
    // Japanese shows name and other languages show kanaRoman; a null field shows the fixed
    // fallback text.
    val stationName = if (App.isJapanese) {
      stationData.name ?: "not found!!"
    } else {
      stationData.kanaRoman ?: "not found!!"
    }
    text.text = stationName

    findViewById<ListView>(R.id.weather_list).adapter = WeatherAdapter(this)
    setupObservers()
    loadWeather()
  }

  private fun setupObservers() {
    val returnBtn = findViewById<ImageView>(R.id.weather_header_return)
    val reloadBtn = findViewById<ImageView>(R.id.weather_header_reload)
    val infoText = findViewById<TextView>(R.id.weather_info)
    val bar = findViewById<ProgressBar>(R.id.weather_progress)
    val notData = findViewById<LinearLayout>(R.id.weather_view_na)

    // View > Observer
    val observable1 = RxView.clicks(returnBtn).subscribe { finish() }
    val observable2 = RxView.clicks(reloadBtn).subscribe { loadWeather() }

    // PresenterからのObservableを購読
    val observable3 = presenter.infoText
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { t -> infoText.text = t }
    // True hides reload and shows the progress bar; false reverses both.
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
        // A status of 0 refreshes the list from presenter.data, and other values fill the
        // weather_06 toast. The adapter is looked up by id on each emission.
        if (t == 0) {
          val adapter = findViewById<ListView>(R.id.weather_list).adapter as WeatherAdapter
          adapter.setWeatherList(presenter.data)
        } else {
          val msg = String.format(resources.getString(R.string.weather_06), t)
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
      }

    disposeBag.addAll(observable1, observable2, observable3, observable4, observable5)
  }

  private fun loadWeather() {
    // When offline, the user is warned, yet the presenter is still called with the stored
    // coordinates.
    if (App.networkConnection < 0) {
      Toast.makeText(this, resources.getString(R.string.info_034), Toast.LENGTH_LONG).show()
    }
    presenter.loadWeather(this, lat, lon)
  }
}
