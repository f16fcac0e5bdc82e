package com.garletia.android.rs_station

import android.content.Context
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * 駅の位置の天気予報の読み込み
 */
class PresenterWeather {
    val infoText: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    val loadProcessing: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    // 0: 成功, それ以外: HTTPステータス (接続できなければ -1)
    val status: PublishSubject<Int> = PublishSubject.create()
    var data = ArrayList<WeatherAdapter.WeatherItem>()
        private set

    fun loadWeather(context: Context, lat: Double, lon: Double) {
        loadProcessing.onNext(true)
        val url = String.format("%s/AppRSstation/getWeather.php", App.jjw_domain)
        url.httpGet(listOf("lat" to lat, "lon" to lon)).responseJson { _, response, result ->
            when (result) {
                is Result.Success -> {
                    val items = ArrayList<WeatherAdapter.WeatherItem>()
                    val days = result.get().obj().getJSONArray("weather")
                    for (d in 0 until days.length()) {
                        val day = days.getJSONObject(d)
                        val hourly = day.getJSONArray("hourly")
                        for (h in 0 until hourly.length()) {
                            val o = hourly.getJSONObject(h)
                            items.add(WeatherAdapter.WeatherItem(day.getString("date"), o.getInt("time"),
                                    o.getString("weatherCode"), o.getInt("pressure"), o.getInt("cloudcover"),
                                    o.getInt("tempC"), o.getInt("humidity"), o.getDouble("precipMM"),
                                    o.getInt("visibility"), o.getString("winddir16Point"), o.getInt("winddirDegree"),
                                    o.getInt("windspeedKmph")))
                        }
                    }
                    data = items
                    infoText.onNext(context.resources.getString(R.string.weather_07, items.size))
                    status.onNext(0)
                }
                is Result.Failure -> {
                    XLog.d("PresenterWeather", "load error: ${result.error}")
                    status.onNext(if (response.statusCode > 0) response.statusCode else -1)
                }
            }
            loadProcessing.onNext(false)
        }
    }
}
