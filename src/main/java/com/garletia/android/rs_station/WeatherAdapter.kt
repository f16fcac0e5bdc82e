/*
 * Turns a list of hourly forecast slots into list rows, one row per slot. Each WeatherItem builds
 * its timestamp from a date string plus an hour offset, and setWeatherList swaps in a new list and
 * asks the list view to redraw. getView inflates a row or reuses one, keeps the row's child views
 * in a ViewHolder stored on the view's tag, and then fills each field through the private format
 * helpers. The weather icon is found in two lookup tables built once in init, and its image is
 * decoded from the app's assets on every bind. The colours for the weekday, the morning or
 * afternoon background and the temperature band are chosen per row from the slot's hour, weekday
 * and Celsius value.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * This adapter binds a list of forecast slots to rows. Units and labels depend on
 * App.isJapanese: Celsius and m/s with local compass names, or Fahrenheit and mph.
 */
class WeatherAdapter(private val context: Context) : BaseAdapter() {
    companion object {
        const val TAG = "WeatherAdapter"
    }

    /**
     * Holds one forecast slot with values in metric units (Celsius, km/h, mm). Conversion to other
     * units happens only when the row is formatted.
     */
    class WeatherItem {
        var cloudcover = 0
        var weatherCode = ""
        var dateTime: Date?= null
        var humidity = 0
        var precipMM = 0.9
        var pressure = 0
        var tempC = 0
        var visibility = 0
        var winddir16Point = ""
        var winddirDegree = 0
        var windspeedKmph = 0
        constructor() {}
        /**
         * The date is parsed as yyyy-MM-dd at midnight in the default time zone, and then the
         * offset is added. For example, date "2000-01-01" with time 900 gives 900 × 36 = 32400 s,
         * which is 09:00, and time 1500 gives 15:00. A malformed date makes SimpleDateFormat.parse
         * throw a ParseException, so the item is never built.
         */
        constructor(
            date: String,
            time: Int,
            weatherCode: String,
            pressure: Int,
            cloudcover: Int,
            tempC: Int,
            humidity: Int,
            precipMM: Double,
            visibility: Int,
            winddir16Point: String,
            winddirDegree: Int,
            windspeedKmph: Int
        ) {
            val cal = Calendar.getInstance()
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val d = sdf.parse(date)
            cal.time = d!!
            // time counts hundredths of an hour: each unit adds 36 seconds
            cal.add(Calendar.SECOND, time * 36)
            dateTime = cal.time
            this.cloudcover = cloudcover
            this.humidity = humidity
            this.precipMM = precipMM
            this.pressure = pressure
            this.tempC = tempC
            this.visibility = visibility
            this.weatherCode = weatherCode
            this.winddir16Point = winddir16Point
            this.winddirDegree = winddirDegree
            this.windspeedKmph = windspeedKmph
        }
    }
    /**
     * Caches the row's child views so a reused row skips the findViewById calls. One instance is
     * stored on each inflated view's tag and read back in getView.
     */
    class ViewHolder {
        var frame: LinearLayout? = null
        var day: TextView? = null
        var hour: TextView? = null
        var weatherIcon: ImageView? = null
        var temp: TextView? = null
        var humidity: TextView? = null
        var precip: TextView? = null
        var cloud: TextView? = null
        var wind: TextView? = null
    }

    /**
     * The list passed to setWeatherList is held by reference, not copied. Changes made to it
     * outside the adapter show up only after notifyDataSetChanged runs.
     */
    private var data = ArrayList<WeatherItem>()
    /**
     * Maps a weather code to a "dayStem|nightStem" pair of asset file stems. getWeatherIconAtCode
     * splits the pair on '|'.
     */
    private var weatherIcons = HashMap<String, String>(48)
    /**
     * Maps 16-point compass codes to Japanese direction names. The map is only read when
     * App.isJapanese is true.
     */
    private var directions = HashMap<String, String>(16)
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    init {
        // The table is flat, with each key followed by its value.
        val icons = arrayOf(
            "395", "0012_heavy_snow_showers|0028_heavy_snow_showers_night",
            "392", "0016_thundery_showers|0032_thundery_showers_night",
            "389", "0024_thunderstorms|0040_thunderstorms_night",
            "386", "0016_thundery_showers|0032_thundery_showers_night",
            "377", "0021_cloudy_with_sleet|0037_cloudy_with_sleet_night",
            "374", "0013_sleet_showers|0029_sleet_showers_night",
            "371", "0012_heavy_snow_showers|0028_heavy_snow_showers_night",
            "368", "0011_light_snow_showers|0027_light_snow_showers_night",
            "365", "0013_sleet_showers|0029_sleet_showers_night",
            "362", "0013_sleet_showers|0029_sleet_showers_night",
            "359", "0018_cloudy_with_heavy_rain|0034_cloudy_with_heavy_rain_night",
            "356", "0010_heavy_rain_showers|0026_heavy_rain_showers_night",
            "353", "0009_light_rain_showers|0025_light_rain_showers_night",
            "350", "0021_cloudy_with_sleet|0037_cloudy_with_sleet_night",
            "338", "0020_cloudy_with_heavy_snow|0036_cloudy_with_heavy_snow_night",
            "335", "0012_heavy_snow_showers|0028_heavy_snow_showers_night",
            "332", "0020_cloudy_with_heavy_snow|0036_cloudy_with_heavy_snow_night",
            "329", "0020_cloudy_with_heavy_snow|0036_cloudy_with_heavy_snow_night",
            "326", "0011_light_snow_showers|0027_light_snow_showers_night",
            "323", "0011_light_snow_showers|0027_light_snow_showers_night",
            "320", "0019_cloudy_with_light_snow|0035_cloudy_with_light_snow_night",
            "317", "0021_cloudy_with_sleet|0037_cloudy_with_sleet_night",
            "314", "0021_cloudy_with_sleet|0037_cloudy_with_sleet_night",
            "311", "0021_cloudy_with_sleet|0037_cloudy_with_sleet_night",
            "308", "0018_cloudy_with_heavy_rain|0034_cloudy_with_heavy_rain_night",
            "305", "0010_heavy_rain_showers|0026_heavy_rain_showers_night",
            "302", "0018_cloudy_with_heavy_rain|0034_cloudy_with_heavy_rain_night",
            "299", "0010_heavy_rain_showers|0026_heavy_rain_showers_night",
            "296", "0017_cloudy_with_light_rain|0025_light_rain_showers_night",
            "293", "0017_cloudy_with_light_rain|0033_cloudy_with_light_rain_night",
            "284", "0021_cloudy_with_sleet|0037_cloudy_with_sleet_night",
            "281", "0021_cloudy_with_sleet|0037_cloudy_with_sleet_night",
            "266", "0017_cloudy_with_light_rain|0033_cloudy_with_light_rain_night",
            "263", "0009_light_rain_showers|0025_light_rain_showers_night",
            "260", "0007_fog|0007_fog",
            "248", "0007_fog|0007_fog",
            "230", "0020_cloudy_with_heavy_snow|0036_cloudy_with_heavy_snow_night",
            "227", "0019_cloudy_with_light_snow|0035_cloudy_with_light_snow_night",
            "200", "0016_thundery_showers|0032_thundery_showers_night",
            "185", "0021_cloudy_with_sleet|0037_cloudy_with_sleet_night",
            "182", "0021_cloudy_with_sleet|0037_cloudy_with_sleet_night",
            "179", "0013_sleet_showers|0029_sleet_showers_night",
            "176", "0009_light_rain_showers|0025_light_rain_showers_night",
            "143", "0006_mist|0006_mist",
            "122", "0004_black_low_cloud|0004_black_low_cloud",
            "119", "0003_white_cloud|0004_black_low_cloud",
            "116", "0002_sunny_intervals|0008_clear_sky_night",
            "113", "0001_sunny|0008_clear_sky_night"
        )
        var i = 0
        while (i < icons.size) {
            // Both i++ run in one statement, so the key is read at i and the value at i+1, and the
            // loop advances by two. An odd-length array would read past the end on its last pass.
            weatherIcons[icons[i ++]] = icons[i ++]
        }
        val compass = arrayOf(
            "N","北", "NNE","北北東", "NE","北東", "ENE","東北東",
            "E","東", "ESE","東南東", "SE","南東", "SSE","南南東",
            "S","南", "SSW","南南西", "SW","南西", "WSW","西南西",
            "W","西", "WNW","西北西", "NW","北西", "NNW","北北西"
            )
        i = 0
        while (i < compass.size) {
            directions[compass[i ++]] = compass[i ++]
        }
    }

    fun setWeatherList(data: ArrayList<WeatherItem>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning false for every position makes the rows display-only, so the ListView does not let
     * the user select or click them.
     */
    override fun isEnabled(position: Int): Boolean {
        return false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View
        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // ViewHolder is attached. Otherwise the holder saved on the recycled view is reused.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.weather_item, parent, false)
            holder = ViewHolder()
            holder.frame = view.findViewById(R.id.weather_item_frame)
            holder.day = view.findViewById(R.id.weather_item_day)
            holder.hour = view.findViewById(R.id.weather_item_hour)
            holder.weatherIcon = view.findViewById(R.id.weather_item_weather_icon)
            holder.temp = view.findViewById(R.id.weather_item_temp)
            holder.humidity = view.findViewById(R.id.weather_item_humidity)
            holder.precip = view.findViewById(R.id.weather_item_precip)
            holder.cloud = view.findViewById(R.id.weather_item_cloud)
            holder.wind = view.findViewById(R.id.weather_item_wind)
            view.tag = holder
        }
        else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        // Out-of-range positions return the view unchanged, so a recycled row keeps whatever it
        // showed before.
        if (position < data.size && position >= 0) {
            val p: WeatherItem = data[position]
            val cal = Calendar.getInstance()
            cal.time = p.dateTime!!
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val day = cal.get(Calendar.DAY_OF_WEEK)
            // The day icon is used for hours 6 through 18 inclusive, so 18:00 is day and 19:00 is
            // night. An unknown code yields a null bitmap, which clears the icon left on a
            // recycled row.
            val bitmap = getIconBitmap(getWeatherIconAtCode(p.weatherCode, hour in 6..18))
            holder.weatherIcon!!.setImageBitmap(bitmap)
            holder.day!!.text = formatDay(p.dateTime!!)
            holder.hour!!.text = formatHour(p.dateTime!!)
            holder.temp!!.text = formatTemp(p.tempC)
            holder.humidity!!.text = formatHumidity(p.humidity)
            holder.precip!!.text = formatPrecip(p.precipMM)
            holder.cloud!!.text = formatCloud(p.cloudcover)
            holder.wind!!.text = formatWind(p.winddir16Point, p.windspeedKmph)
            val dayColor = when (day) {
                Calendar.SATURDAY -> R.color.weather_week_sat
                Calendar.SUNDAY -> R.color.weather_week_sun
                else -> R.color.list_text
            }
            holder.day!!.setTextColor(ContextCompat.getColor(context, dayColor))
            // Hours 0–11 get the morning background and 12–23 the afternoon one. Both are set on
            // every bind so a recycled row never keeps the wrong background.
            if (hour < 12) {
                holder.frame!!.background = context.getDrawable(R.drawable.weather_bg_am)
            }
            else {
                holder.frame!!.background = context.getDrawable(R.drawable.weather_bg_pm)
            }
            val temp = p.tempC
            // The branches are checked from top to bottom, so 30 and above is hot, 25–29 is
            // summer, below 10 is cold, and 10–24 uses the normal list text colour. For example,
            // 27 falls through the first test and is coloured summer.
            val tempColor = when {
                temp >= 30 -> R.color.weather_tmp_hot
                temp >= 25 -> R.color.weather_tmp_summer
                temp < 10 -> R.color.weather_tmp_cold
                else -> R.color.list_text
            }
            holder.temp!!.setTextColor(ContextCompat.getColor(context, tempColor))
        }
        return view
    }

    /**
     * Returns "_" + stem + ".png", or null when the code is not in the table. For example, code
     * "113" at night gives "_0008_clear_sky_night.png".
     */
    private fun getWeatherIconAtCode(weatherCode: String, day: Boolean): String? {
        var result = weatherIcons[weatherCode]
        if (result != null) {
            val icons = result.split("|")
            val idx = if (day) 0 else 1
            result = "_${icons[idx]}.png"
        }
        return result
    }

    /**
     * Opens the file from the root of the app's assets and decodes it again on every call, with no
     * caching. A null name returns null without touching the assets.
     */
    private fun getIconBitmap(fname: String?): Bitmap? {
        var bitmap: Bitmap? = null
        if (fname != null) {
            val istream = context.assets.open(fname)
            bitmap = BitmapFactory.decodeStream(istream)
            istream.close()
        }
        return bitmap
    }

    private fun formatDay(date: Date): String {
        val format: String = if (App.isJapanese) {
            "d(EE)"
        } else {
            "EE, d"
        }
        // Each call builds a new formatter in the default locale, so weekday names follow the
        // device language.
        return SimpleDateFormat(format, Locale.getDefault()).format(date)
    }

    private fun formatHour(date: Date): String {
        val format: String = if (App.isJapanese) {
            "ah時"
        } else {
            "h a"
        }
        return SimpleDateFormat(format, Locale.getDefault()).format(date)
    }

    private fun formatTemp(tempC: Int): String {
        return if (App.isJapanese) {
            String.format("%d℃", tempC)
        }
        else {
            // The value is rounded to one decimal and then printed with no decimals. For example,
            // 21 °C gives 69.8, which prints as "70℉".
            val tempF = tempC * 9.0 / 5.0 + 32
            val tempFRound = Math.round(tempF * 10) / 10f
            String.format("%.0f℉", tempFRound)
        }
    }

    private fun formatHumidity(humidity: Int): String {
        val result: String = context.resources.getString(R.string.weather_01)
        // The resource string is used as the format with the integer humidity, and a literal "%"
        // is appended after it.
        return String.format(result, humidity) + "%"
    }

    private fun formatPrecip(precipMM: Double): String {
        // Amounts below 0.01 mm show the fixed weather_02 text. Anything else is passed as a
        // Double into the weather_03 format.
        return if (precipMM < 0.01) {
            context.resources.getString(R.string.weather_02)
        } else {
            val result = context.resources.getString(R.string.weather_03)
            String.format(result, precipMM)
        }
    }

    private fun formatCloud(cloudcover: Int): String {
        val result = context.resources.getString(R.string.weather_04)
        // The cover value is formatted with weather_04, and a literal "%" is appended after it.
        return String.format(result, cloudcover) + "%"
    }

    private fun formatWind(winddir16Point: String, windspeedKmph: Int): String {
        val speed: Double
        var direction = winddir16Point
        // With App.isJapanese, km/h is converted to m/s, so 18 km/h becomes 5.0. The direction is
        // replaced by its Japanese name when the code is in the directions map and kept as-is
        // otherwise.
        if (App.isJapanese) {
            speed = windspeedKmph * 1000.0 / 3600
            val jpWind = directions[winddir16Point]
            if (jpWind != null) {
                direction = jpWind
            }
        }
        else {
            // Converts km/h to mph, so 18 km/h becomes about 11.19 and the compass code stays
            // unchanged.
            speed = windspeedKmph * 0.6214
        }
        val result = context.resources.getString(R.string.weather_05)
        // weather_05 receives the direction as a String first and the speed as a Double second, so
        // its placeholders must follow that order.
        return String.format(result, direction, speed)
    }
}
