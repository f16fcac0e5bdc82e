/*
 * Application subclass that stores itself in a static holder when the process creates it; the
 * companion object then uses that held instance as the Context for everything else. The companion
 * covers SharedPreferences-backed settings, package version lookup, intents for settings, store
 * and browser, network checks, asset reading, file deletion, encoding and hashing helpers, bitmap
 * saving and dp/px conversion. Every member that calls getInstance()!! needs onCreate to have run
 * first, or it throws NullPointerException. Each setting lives in its own preferences file named
 * after its key, and setters use apply(), so later reads in the process see the new value at once
 * while the disk write happens in the background.
 */
package com.garletia.android.rs_station

import android.app.Application
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.Locale

class App: Application() {
    override fun onCreate() {
        super.onCreate()
        Log.d("App", "** Create **")
        // Must run before any companion accessor that calls getInstance()!!, which is why it sits
        // in onCreate, the earliest app-level callback.
        setInstance(this)
    }

    companion object {
        private val AUTO_SEARCH_PREF = "AUTO_SEARCH"
        private val LIST_TAP_DETAIL_PREF = "LT_DETAIL"
        private val RS_DB_VERSION_PREF = "DB_VERSION"
        private val GEO_INFO_PREF = "GEO_INFO"

        private val AD_HIDE_PREF = "AD_HIDE"
        internal val IS_ALREADY_PREF = "IS_ALREADY_PREF"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, well inside Int range.
         */
        internal val MILLIS_OF_DAY = 24 * 60 * 60 * 1000

        /**
         * Read from the JVM system property rs_station.domain when it is set, otherwise the fixed
         * fallback string.
         */
        val jjw_domain: String = System.getProperty("rs_station.domain") ?: "https://maker.example"

        var changedStampStatus = false      // false: unchanged, true: changed

        /**
         * Nineteen drawables ordered by their numeric prefix, so index 0 is ic_01 and index 18 is
         * ic_19.
         */
        val markList = listOf(
            R.drawable.ic_01_atm, R.drawable.ic_02_feeding_bottle, R.drawable.ic_03_food, R.drawable.ic_04_coffee,
            R.drawable.ic_05_bed, R.drawable.ic_06_claw_bath_in_spa, R.drawable.ic_07_camping_tent, R.drawable.ic_08_park,
            R.drawable.ic_09_binoculars, R.drawable.ic_10_bank, R.drawable.ic_11_gas_station, R.drawable.ic_12_car_charging,
            R.drawable.ic_13_wifi, R.drawable.ic_14_shower_with_water_droplets, R.drawable.ic_15_running_person,
            R.drawable.ic_16_information_button, R.drawable.ic_17_disability, R.drawable.ic_18_shop,
            R.drawable.ic_19_ticket
        )

        /**
         * Fifty-six view ids in numeric order, so index 0 is prefecture_01 and index 55 is
         * prefecture_56.
         */
        val prefectureList = listOf(
            R.id.prefecture_01, R.id.prefecture_02, R.id.prefecture_03, R.id.prefecture_04, R.id.prefecture_05, R.id.prefecture_06,
            R.id.prefecture_07, R.id.prefecture_08, R.id.prefecture_09, R.id.prefecture_10, R.id.prefecture_11, R.id.prefecture_12,
            R.id.prefecture_13, R.id.prefecture_14, R.id.prefecture_15, R.id.prefecture_16, R.id.prefecture_17, R.id.prefecture_18,
            R.id.prefecture_19, R.id.prefecture_20, R.id.prefecture_21, R.id.prefecture_22, R.id.prefecture_23, R.id.prefecture_24,
            R.id.prefecture_25, R.id.prefecture_26, R.id.prefecture_27, R.id.prefecture_28, R.id.prefecture_29, R.id.prefecture_30,
            R.id.prefecture_31, R.id.prefecture_32, R.id.prefecture_33, R.id.prefecture_34, R.id.prefecture_35, R.id.prefecture_36,
            R.id.prefecture_37, R.id.prefecture_38, R.id.prefecture_39, R.id.prefecture_40, R.id.prefecture_41, R.id.prefecture_42,
            R.id.prefecture_43, R.id.prefecture_44, R.id.prefecture_45, R.id.prefecture_46, R.id.prefecture_47, R.id.prefecture_48,
            R.id.prefecture_49, R.id.prefecture_50, R.id.prefecture_51, R.id.prefecture_52, R.id.prefecture_53, R.id.prefecture_54,
            R.id.prefecture_55, R.id.prefecture_56
        )

        var changedStampStatusList = -1         // -1: undefined

        // APP extend Application, fun onCreate() set instance
        private var instance: App? = null
        private fun setInstance(app: App) {
            instance = app
        }

        // get APP instance
        @Synchronized
        fun getInstance(): App? {
            // Null until App.onCreate has called setInstance.
            return instance
        }

        /**
         * Reads back an empty string when nothing has been stored yet.
         */
        var newsTimeStamp: String
            get() = getInstance()!!.getSharedPreferences("NewsTimeStamp", Context.MODE_PRIVATE).getString("NewsTimeStamp", "")!!
            set(timeStamp) {
            val editor = getInstance()!!.getSharedPreferences("NewsTimeStamp", Context.MODE_PRIVATE).edit()
            editor.putString("NewsTimeStamp", timeStamp)
            editor.apply()
        }

        var isAdHide: Boolean
            get() = false
            set(on) {
            val editor = getInstance()!!.getSharedPreferences(AD_HIDE_PREF, Context.MODE_PRIVATE).edit()
            editor.putBoolean(AD_HIDE_PREF, on)
            editor.apply()
        }

        /**
         * Defaults to false until the setter has stored a value.
         */
        var isAutoSearch: Boolean
            get() = getInstance()!!.getSharedPreferences(AUTO_SEARCH_PREF, Context.MODE_PRIVATE).getBoolean(AUTO_SEARCH_PREF, false)
            set(on) {
            val editor = getInstance()!!.getSharedPreferences(AUTO_SEARCH_PREF, Context.MODE_PRIVATE).edit()
            editor.putBoolean(AUTO_SEARCH_PREF, on)
            editor.apply()
        }

        var isListTapDetail: Boolean
            get() = getInstance()!!.getSharedPreferences(LIST_TAP_DETAIL_PREF, Context.MODE_PRIVATE).getBoolean(LIST_TAP_DETAIL_PREF, false)
            set(on) {
            val editor = getInstance()!!.getSharedPreferences(LIST_TAP_DETAIL_PREF, Context.MODE_PRIVATE).edit()
            editor.putBoolean(LIST_TAP_DETAIL_PREF, on)
            editor.apply()
        }

        /**
         * Empty string until a version has been stored.
         */
        var rsDBVersion: String
            get() = getInstance()!!.getSharedPreferences(RS_DB_VERSION_PREF, Context.MODE_PRIVATE).getString(RS_DB_VERSION_PREF, "")!!
            set(versionString) {
            val editor = getInstance()!!.getSharedPreferences(RS_DB_VERSION_PREF, Context.MODE_PRIVATE).edit()
            editor.putString(RS_DB_VERSION_PREF, versionString)
            editor.apply()
        }

        var isAlreadyShowGeoInfo: Boolean
            get() = getInstance()!!.getSharedPreferences(GEO_INFO_PREF, Context.MODE_PRIVATE).getBoolean(GEO_INFO_PREF, false)
            set(on) {
            val editor = getInstance()!!.getSharedPreferences(GEO_INFO_PREF, Context.MODE_PRIVATE).edit()
            editor.putBoolean(GEO_INFO_PREF, on)
            editor.apply()
        }

        /**
         * Falls back to an empty string when the package lookup throws NameNotFoundException.
         */
        val versionName: String get() {
            val pm = getInstance()!!.packageManager
            return try {
                val packageInfo = pm.getPackageInfo(getInstance()!!.packageName, 0)
                packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                XLog.d("APP getVersionName", e.toString())
                ""
            }
        }

        /**
         * Uses the Int versionCode field of PackageInfo and returns 0 when the lookup fails.
         */
        val versionCode: Int get() {
            val pm = getInstance()!!.packageManager
            var packageInfo : PackageInfo?

            try {
                packageInfo = pm.getPackageInfo(getInstance()!!.packageName, 0)
                return packageInfo!!.versionCode
            } catch (ex: PackageManager.NameNotFoundException) {
                ex.printStackTrace()
            }

            return 0
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
         * context rather than from an Activity.
         */
        fun openAppSettings() {
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            val uri = Uri.fromParts("package", getInstance()!!.packageName, null)
            intent.data = uri
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            getInstance()!!.startActivity(intent)
        }

        fun openAppsPageAtStore() {
            val appPackageName = getInstance()!!.packageName
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                getInstance()!!.startActivity(intent)
            } catch (anfe: android.content.ActivityNotFoundException) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                getInstance()!!.startActivity(intent)
            }
        }

        /**
         * No FLAG_ACTIVITY_NEW_TASK is added here, so the caller has to pass an Activity context.
         */
        fun openUrlToBrowser(context: Context, url: String) {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
        }

        /**
         * Result codes: -1 no active network, -2 network not available, -3 neither connected nor
         * connecting, 0 connected or connecting, with the network type name logged.
         */
        val networkConnection: Int get() {
            val cMgr = getInstance()!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cMgr.activeNetworkInfo
            if (info == null) {
                XLog.d("APP network", "connection inactive.")
                return -1
            } else if (!info.isAvailable) {
                XLog.d("APP network", "connection not available.")
                return -2
            } else if (!info.isConnectedOrConnecting) {
                XLog.d("APP network", "not connect.")
                return -3
            } else {
                val message = info.typeName
                XLog.d("APP network connection", message)
            }
            return 0
        }

        /**
         * Unlike networkConnection, a network that is still connecting counts as false here, and
         * only TYPE_WIFI qualifies.
         */
        fun isWifiConnected(): Boolean {
            val cMgr = getInstance()!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cMgr.activeNetworkInfo
            return (info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI)
        }

        /**
         * Appends "\n" after every line, the last one included, so an asset holding "a\r\nb" comes
         * back as "a\nb\n"; on IOException it returns whatever was read so far, which is empty if
         * the open failed.
         */
        fun getShareText(resource: Resources, fileName: String): String {
            val assetManager = resource.assets
            var inputStream: InputStream
            val buffer = StringBuilder()
            try {
                inputStream = assetManager.open(fileName)
                val reader = BufferedReader(InputStreamReader(inputStream))
                var line: String? = reader.readLine()
                while (line != null) {
                    buffer.append(line + "\n")
                    line = reader.readLine()
                }
                reader.close()
            } catch (e: IOException) {
                XLog.d("APP getShareText", e.toString())
            }

            return buffer.toString()
        }

        /**
         * Deletes depth-first, children before the directory, because File.delete cannot remove a
         * non-empty directory; the Boolean results of delete are ignored.
         */
        fun deleteFiles(f: File) {
            if (!f.exists())
                return  // non exist file
            if (f.isFile) {       // file
                f.delete()
            } else if (f.isDirectory) {   // dir
                // listFiles() returns null when the directory cannot be read, and the !! then
                // throws NullPointerException.
                for (file in f.listFiles()!!) {
                    deleteFiles(file)
                }
                f.delete()
            }
        }

        /**
         * Reads the "_data" column of the first row; index 0 is that column because it is the only
         * one in the projection. With no row, the path is null.
         */
        fun getPathFromUri(uri: Uri): String? {
            // A null cursor from the resolver makes !! throw NullPointerException instead of
            // returning null.
            val cursor = getInstance()!!.contentResolver.query(uri, arrayOf("_data"), null, null, null )!!
            val colIndex = 0
            val sRealPath = if (cursor.moveToFirst()) cursor.getString(colIndex) else null
            cursor.close()
            return sRealPath
        }

        /**
         * URLEncoder does HTML form encoding, which turns spaces into "+" and leaves "*" as is;
         * the two replacements change that, e.g. "a b*c" becomes "a+b*c" and then "a+b%2ac" and
         * then "a%20b%2ac". A literal "+" in the input is already encoded as %2B, so only spaces
         * end up as %20. If encoding throws, the input is returned unchanged.
         */
        fun urlEncode(text: String): String {
            var url: String
            try {
                url = URLEncoder.encode(text, "UTF-8")
            }
            catch (ex: Exception) {
                return text
            }
            try {
                url = url.replace("*", "%2a")
            }
            catch (ex: Exception) {
                return url
            }
            try {
                url = url.replace("+", "%20")
            }
            catch (ex: Exception) {
                return url
            }

            return url
        }

        /**
         * URL_SAFE uses "-" and "_" instead of "+" and "/", NO_WRAP omits line breaks, and "="
         * padding is kept, so "ab" encodes to "YWI=".
         */
        fun base64Encode(text: String): String {
            val data = text.toByteArray(Charsets.UTF_8)
            val base64 = Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_WRAP)

            return base64
        }

        val canUseStorage: Boolean get() {
            // Checks only whether WRITE_EXTERNAL_STORAGE is currently granted and never requests
            // it.
            return ContextCompat.checkSelfPermission(getInstance()!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

        fun copyTextToClipboard(context: Context, text: String) {
            // Plain-text clip with the label "text_data"; it replaces the current primary clip.
            val clip = ClipData(
                ClipDescription("text_data", arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN)),
                ClipData.Item(text)
            )
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(clip)
        }
        /**
         * PNG is lossless, so the quality value 100 has no effect on the output. The result is
         * true only when opening, compressing and closing finished without throwing, false
         * otherwise, and never null.
         */
        fun saveBitmap(bitmap: Bitmap, path: String) : Boolean? {
            var isSave = false
            try {
                XLog.d("APP saveBitmap", String.format("saveBitmap - begin: %s", path))
                val file = File(path)
                val out = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.close()
                isSave = true
                XLog.d("APP saveBitmap", "saveBitmap done!!")
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return isSave
        }
        /**
         * Parses as a 32-bit Int: "12" and "-7" give true, while "1.5", "", " 12" and "3000000000"
         * (overflow) give false.
         */
        fun isNumericStr(text: String): Boolean {
            return try {
                text.toInt()
                true
            } catch (exception: NumberFormatException) {
                false
            }
        }

        val isJapanese: Boolean
            get() = Locale.getDefault().language == "ja"

        /**
         * Returns the input string unchanged if hashing throws.
         */
        fun makeMD5(str: String): String {
            var md5 = str
            try {
                val digest = java.security.MessageDigest
                    .getInstance(
                        "MD5"
                    )
                val convbyte =
                    digest.digest(str.toByteArray(charset("UTF-8")))
                val hash = java.math.BigInteger(1, convbyte)
                // BigInteger drops leading zeros, so a digest starting with byte 0x0f gives 31 hex
                // characters instead of 32.
                md5 = hash.toString(16)
            } catch (e: Exception) {
                XLog.d("APP makeMD5", e.toString())
            }

            return md5
        }

        fun metricsDensity(): Float {
            return getInstance()!!.resources.displayMetrics.density
        }

        /**
         * Multiplies by the screen density, e.g. 16 dp at density 3.0 gives 48.0 px.
         */
        fun Dp2Px(dp: Float): Float {
            val density = getInstance()!!.resources.displayMetrics.density
            return dp * density
        }
        /**
         * Inverse of Dp2Px: 48 px at density 3.0 gives 16.0 dp, with the Int promoted to Float so
         * the result keeps fractions.
         */
        fun Px2Dp(px: Int): Float {
            val density = getInstance()!!.resources.displayMetrics.density
            return px / density
        }

        internal var windowSize: Point? = null
    }
}
