/*
 * Robolectric checks of the weather screen opened from the detail screen's weather button, for the
 * detail of list entry 2, whose header the first test expects to read Motegi. openDetail passes
 * the online flag to Screens.prepare, sets list taps to open details, and walks main, list and
 * detail screens. The online test waits for the forecast, checks each row against its WeatherItem,
 * then stops TestServer and reloads. The offline test expects a message and no started screen.
 */
package com.garletia.android.rs_station

import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private fun openDetail(online: Boolean): ActivityController<ActivityDetail> {
        Screens.prepare(online)
        App.isListTapDetail = true
        return Screens.openDetail(Screens.openList(Screens.launchMain()), 2)     // Motegi
    }

    /**
     * Restarts the server after each test, because the online test ends with it stopped.
     */
    @After
    fun serverBack() = TestServer.start()

    @Test
    fun forecastRowsShowEachSlotInItsColours() {
        val detail = openDetail(online = true)
        Screens.click(detail.get(), R.id.detail_header_weather)
        val weather = Screens.open(detail, ActivityWeather::class.java).get()
        assertEquals("Motegi", weather.findViewById<TextView>(R.id.weather_header_title).text)
        val list = weather.findViewById<ListView>(R.id.weather_list)
        // Rows come in after the load, so the test polls until all 24 are in the adapter before
        // reading the header info or the rows.
        Screens.waitFor { list.adapter.count == 24 }
        assertEquals("24 forecast slots", weather.findViewById<TextView>(R.id.weather_info).text)

        fun color(id: Int) = ContextCompat.getColor(weather, id)
        for (i in 0 until 24) {
            val item = list.adapter.getItem(i) as WeatherAdapter.WeatherItem
            val row = list.adapter.getView(i, null, list)
            fun text(id: Int) = row.findViewById<TextView>(id)
            val at = Calendar.getInstance().apply { time = item.dateTime!! }
            // Slots are three hours apart, eight a day: row 10 gives 10 % 8 * 3 = 6 o'clock, on
            // the second day.
            assertEquals(i % 8 * 3, at.get(Calendar.HOUR_OF_DAY))
            assertNotNull(row.findViewById<ImageView>(R.id.weather_item_weather_icon).drawable)
            // Celsius goes to Fahrenheit with no decimals: 25 °C gives 25 * 9 / 5 + 32 = 77, shown
            // as 77℉.
            assertEquals("%.0f\u2109".format(item.tempC * 9.0 / 5.0 + 32), text(R.id.weather_item_temp).text)
            assertEquals("Humidity ${item.humidity}%", text(R.id.weather_item_humidity).text)
            // Anything under 0.01 mm reads as no rain; 0.04 mm still shows as Rain 0.0 mm, since
            // the format rounds to one decimal.
            assertEquals(if (item.precipMM < 0.01) "No rain" else "Rain %.1f mm".format(item.precipMM), text(R.id.weather_item_precip).text)
            assertEquals("Cloud ${item.cloudcover}%", text(R.id.weather_item_cloud).text)
            // Wind speed goes from km/h to mph by 0.6214: 20 km/h shows as 12.4.
            assertEquals("Wind %s %.1f".format(item.winddir16Point, item.windspeedKmph * 0.6214), text(R.id.weather_item_wind).text)
            val day = when (at.get(Calendar.DAY_OF_WEEK)) {
                Calendar.SATURDAY -> R.color.weather_week_sat
                Calendar.SUNDAY -> R.color.weather_week_sun
                else -> R.color.list_text
            }
            assertEquals(color(day), text(R.id.weather_item_day).currentTextColor)
            // Thresholds are tried in order, so 30 °C is hot, not summer; from 10 up to just under
            // 25 °C keeps the plain list text colour.
            val temp = when {
                item.tempC >= 30 -> R.color.weather_tmp_hot
                item.tempC >= 25 -> R.color.weather_tmp_summer
                item.tempC < 10 -> R.color.weather_tmp_cold
                else -> R.color.list_text
            }
            assertEquals(color(temp), text(R.id.weather_item_temp).currentTextColor)
        }

        // With the server down the reload fails; the toast carries status -1, and the 24 rows
        // already loaded must stay in the list.
        TestServer.stop()
        Screens.click(weather, R.id.weather_header_reload)
        Screens.waitFor { Screens.toast() == "Could not load the weather (status -1)." }
        assertEquals(24, list.adapter.count)
    }

    @Test
    fun offlineTheWeatherButtonSaysSo() {
        val detail = openDetail(online = false).get()
        Screens.click(detail, R.id.detail_header_weather)
        assertEquals(detail.getString(R.string.info_034), Screens.toast())
        // Offline, the button must not start the weather screen at all.
        assertNull(shadowOf(detail).nextStartedActivityForResult)
    }
}
