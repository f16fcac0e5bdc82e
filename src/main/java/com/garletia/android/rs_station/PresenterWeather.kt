/*
 * Loads the hourly forecast for a point through the shared JSON loader, sending lat and lon as
 * query parameters. The body is an object whose "weather" array holds days, and each day holds an
 * "hourly" array. These are flattened into one list, and every hourly item carries the date of its
 * day.
 */
package com.garletia.android.rs_station

import android.content.Context

/**
 * 駅の位置の天気予報の読み込み
 */
class PresenterWeather : JsonLoadPresenter<WeatherAdapter.WeatherItem>() {
    fun loadWeather(context: Context, lat: Double, lon: Double) {
        val url = String.format("%s/AppRSstation/getWeather.php", App.jjw_domain)
        load(context, url, listOf("lat" to lat, "lon" to lon), R.string.weather_07, { json ->
            val items = ArrayList<WeatherAdapter.WeatherItem>()
            // Unlike the news parser, the get methods here need every key, and a missing key
            // throws from inside parse.
            val days = json.obj().getJSONArray("weather")
            // Day order and hour order are kept; for example, 3 days of 8 entries give 24 items,
            // and the info line reports 24.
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
            items
        })
    }
}
