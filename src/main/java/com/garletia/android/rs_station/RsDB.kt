/*
 * Reads a SQLite station database through one shared RsDB instance, which the constructor opens
 * via RsDBHelper and every query reuses. Query methods either take a caller-owned MutableList,
 * clear it and refill it with LocationData rows, or return single values. They choose Japanese
 * names or romanized ones based on App.isJapanese, and romanized names go through changeKanaRoman
 * before display. getStationNameNearby filters stations by the distance from hubenyCalc. The
 * station count is cached in the companion until CloseDB resets it, and every query dereferences
 * db with !!, so OpenDB must run again after CloseDB.
 */
package com.garletia.android.rs_station

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI

class RsDB {
    private var dbHelper: RsDBHelper? = null
    private var db: SQLiteDatabase? = null

    companion object {
        const val TAG = "RsDB"

        /**
         * Holds the single instance that getInstance hands out; it is created on the first call,
         * and nothing shown ever resets it.
         */
        private var mySelf: RsDB? = null

        /**
         * Cached result of stationCount, shared by the class. A value of -1 means not yet counted,
         * and CloseDB puts it back to -1 so the next read queries the table again.
         */
        private var totalCount = -1

        fun getInstance(): RsDB {
            if (mySelf == null) {
                mySelf = RsDB()
            }
            return mySelf!!
        }
    }

    /**
     * Constructing the instance opens the database at once, so App.getInstance() must already
     * return non-null before the first getInstance call, or the !! throws.
     */
    init {
        dbHelper = RsDBHelper(App.getInstance()!!)
        OpenDB()
    }

    fun getVersionString(): String {
        XLog.d(TAG, "getVersionString")
        // Only the second column of the row with idx 0 is read; with no such row the method
        // returns "none".
        val sql = "select * from version where idx=0"
        val c = db!!.rawQuery(sql, null)
        return try {
            if (c.moveToNext()) {
                c.getString(1)
            } else {
                "none"
            }
        } finally {
            c.close()
        }
    }

    val stationCount: Int get() {
        XLog.d(TAG, "stationCount")
        // The count is queried only once. For example, a first call on a table of 1200 rows stores
        // 1200, and later calls return it without touching the database until CloseDB.
        if (totalCount < 0) {
            val sql = "select count(*) as count from station"
            val c = db!!.rawQuery(sql, null)
            try {
                totalCount = if (c.moveToNext()) {
                    // count(*) is read as text and parsed, and the result is 0 when the cursor has
                    // no row.
                    c.getString(0).toInt()
                } else {
                    0
                }
            } finally {
                c.close()
            }
        }
        return totalCount
    }

    fun OpenDB() {
        // Guarded so that repeated calls reuse the open handle instead of opening a second one.
        if (db == null) {
            db = dbHelper!!.readableDatabase
        }
    }

    fun CloseDB() {
        if (db != null) {
            XLog.d(TAG, "CloseDB!!")
            db!!.close()
            db = null
            totalCount = -1
        }
    }

    fun getRegion(data: MutableList<LocationData>) {
        XLog.d(TAG, "getRegion")
        data.clear()
        // The column name comes from one of two fixed literals, so formatting it into the SQL only
        // yields one of two statements. The list is cleared first so it holds just the regions,
        // keyed by rno in rno order.
        val selectName = if (App.isJapanese) "name" else "kanaRoman"
        val sql = String.format("SELECT rno,%s FROM region ORDER BY rno", selectName)
        val c = db!!.rawQuery(sql, null)
        try {
            while (c.moveToNext()) {
                val item = LocationData()
                item.key = c.getString(0)
                item.value = c.getString(1)
                data.add(item)
            }
        } finally {
            c.close()
        }
    }

    fun getState(rno: String, data: MutableList<LocationData>) {
        XLog.d(TAG, "getState rno=$rno")
        data.clear()
        val selectName = if (App.isJapanese) "name" else "kanaRoman"
        val sql = String.format("SELECT sno,%s FROM state WHERE rno=? ORDER BY sno", selectName)
        // rno is bound as a parameter; an unknown rno leaves data empty.
        val c = db!!.rawQuery(sql, arrayOf(rno))
        try {
            while (c.moveToNext()) {
                val item = LocationData()
                item.key = c.getString(0)
                item.value = c.getString(1)
                data.add(item)
            }
        } finally {
            c.close()
        }
    }

    fun getStationName(sno: String, data: MutableList<LocationData>) {
        XLog.d(TAG, "getStationName sno=$sno")
        data.clear()
        val selectName = "SELECT sno,name,lat,lon,kana,kanaRoman,ROWID FROM station WHERE sno=? order by %s"
        // Sorting uses the reading column that matches the display language, so the order follows
        // the names the user sees.
        val sql = String.format(selectName, if (App.isJapanese) "kana" else "kanaRoman")
        val c = db!!.rawQuery(sql, arrayOf(sno))
        try {
            while (c.moveToNext()) {
                val item = LocationData()
                item.key = c.getString(0)
                val value = if (App.isJapanese) {
                    c.getString(1)
                } else {
                    // For non-Japanese users the display text is the converted romanization, while
                    // kanaRoman below keeps the raw column value.
                    changeKanaRoman(c.getString(5))
                }
                item.value = value
                // Coordinates are stored as text and parsed here; a non-numeric value throws
                // NumberFormatException, which is not caught in this method.
                item.lat = c.getString(2).toDouble()
                item.lon = c.getString(3).toDouble()
                item.kana = c.getString(4)
                item.kanaRoman = c.getString(5)
                item.rowId = c.getInt(6)
                data.add(item)
            }
        } finally {
            c.close()
        }
    }

    fun getStationNameNearby(location: LatLng, kiloMetre: Int, data: MutableList<LocationData>) {
        XLog.d(TAG, String.format("getStationNameNearby LatLon: %.6f - %.6f", location.latitude, location.longitude))
        data.clear()
        // There is no WHERE clause, so every station is read and its distance computed in Kotlin.
        // Results come back in table order, not sorted by distance.
        val sql = "SELECT sno,name,lat,lon,kana,kanaRoman,ROWID FROM station"
        val c = db!!.rawQuery(sql, null)
        try {
            while (c.moveToNext()) {
                val lat = c.getString(2).toDouble()
                val lon = c.getString(3).toDouble()
                val metre = hubenyCalc(location.latitude, location.longitude, lat, lon)
                // kiloMetre is in kilometres and is scaled to metres here. A station exactly on
                // the radius is included.
                if (metre <= kiloMetre * 1000) {
                    val item = LocationData()
                    item.key = c.getString(0)
                    val value = if (App.isJapanese) {
                        c.getString(1)
                    } else {
                        changeKanaRoman(c.getString(5))
                    }
                    item.value = value
                    item.lat = lat
                    item.lon = lon
                    item.kana = c.getString(4)
                    item.kanaRoman = c.getString(5)
                    item.rowId = c.getInt(6)
                    data.add(item)
                }
            }
        } finally {
            c.close()
        }
    }

    fun getStationNameByFilter(parameter: FilterParameter, data: MutableList<LocationData>) {
        XLog.d(TAG, String.format("getStationNameByFilter count: %d", parameter.data.size))
        data.clear()
        // One query runs per requested ROWID, so the output order follows parameter.data. A ROWID
        // with no row is skipped, and a repeated ROWID yields repeated entries.
        for (it in parameter.data) {
            // %d requires each element to be an integer type; any other type makes String.format
            // throw.
            val sql = String.format("SELECT sno,name,lat,lon,kana,kanaRoman,ROWID FROM station where ROWID=%d", it)
            val c = db!!.rawQuery(sql, null)
            try {
                if (c.moveToNext()) {
                    val item = LocationData()
                    item.key = c.getString(0)
                    val value = if (App.isJapanese) {
                        c.getString(1)
                    } else {
                        changeKanaRoman(c.getString(5))
                    }
                    item.value = value
                    item.lat = c.getString(2).toDouble()
                    item.lon = c.getString(3).toDouble()
                    item.kana = c.getString(4)
                    item.kanaRoman = c.getString(5)
                    item.rowId = c.getInt(6)
                    data.add(item)
                }
            } finally {
                c.close()
            }
        }
    }

    fun getAllStationRowIdList(data: MutableList<LocationData>) {
        XLog.d(TAG, "getAllStationRowIdList")
        data.clear()
        // Despite the name, this builds a full LocationData for every station, in the same shape
        // as getStationName, in table order.
        val sql = "SELECT sno,name,lat,lon,kana,kanaRoman,ROWID FROM station"
        val c = db!!.rawQuery(sql, null)
        try {
            while (c.moveToNext()) {
                val item = LocationData()
                item.key = c.getString(0)
                val value = if (App.isJapanese) {
                    c.getString(1)
                } else {
                    changeKanaRoman(c.getString(5))
                }
                item.value = value
                item.lat = c.getString(2).toDouble()
                item.lon = c.getString(3).toDouble()
                item.kana = c.getString(4)
                item.kanaRoman = c.getString(5)
                item.rowId = c.getInt(6)
                data.add(item)
            }
        } finally {
            c.close()
        }
    }

    fun getStationNameByRowId(rowId: Int): LocationData? {
        // Reuses the full-row lookup and returns null when the ROWID has no station.
        val item = getStationDataByRowID(rowId) ?: return null
        val data = LocationData()
        data.key = item.sno.toString()
        // item.kanaRoman has already passed through changeKanaRoman, so here both value and
        // kanaRoman hold the converted form. In the cursor-based methods, kanaRoman stays raw. The
        // !! throws if the chosen column was null.
        data.value = if (App.isJapanese) item.name!! else item.kanaRoman!!
        data.lat = item.lat
        data.lon = item.lon
        data.kana = item.kana
        data.kanaRoman = item.kanaRoman
        data.rowId = rowId
        return data
    }

    fun getRegionName(rno: Int): String {
        XLog.d(TAG, "getRegionName rno=$rno")
        val selectName = if (App.isJapanese) "name" else "kanaRoman"
        // rno is formatted into the SQL as an integer. The loop keeps the last matching row, and
        // an unknown rno returns an empty string.
        val sql = String.format("SELECT rno,%s FROM region WHERE rno=%d", selectName, rno)
        val c = db!!.rawQuery(sql, null)
        return try {
            var value = ""
            while (c.moveToNext()) {
                value = c.getString(1)
            }
            value
        } finally {
            c.close()
        }
    }

    fun getStateName(sno: Int): String {
        XLog.d(TAG, "getStateName sno=$sno")
        val selectName = if (App.isJapanese) "name" else "kanaRoman"
        // Same pattern as getRegionName, but sno is bound as a parameter; no match returns an
        // empty string.
        val sql = String.format("SELECT sno,%s FROM state WHERE sno=?", selectName)
        val c = db!!.rawQuery(sql, arrayOf(sno.toString()))
        return try {
            var value = ""
            while (c.moveToNext()) {
                value = c.getString(1)
            }
            value
        } finally {
            c.close()
        }
    }

    /**
     * whereSql is pasted verbatim between the table name and "order by", so it must be empty or a
     * complete clause such as a WHERE condition. The return value is data.size.
     */
    fun getStationRowIdList(whereSql: String, isMemo: Boolean, isStamped: Boolean, data: MutableList<Int>): Int {
        XLog.d(TAG, String.format("getStationRowIdList %s", whereSql))
        var memoItems: ArrayList<Int>? = null
        var stampItems: ArrayList<Int>? = null
        // The memo and stamp ROWID lists are fetched only when asked for; a null list means that
        // filter is off.
        if (isMemo || isStamped) {
            val mydb = RsMyDB.instance
            if (isMemo) {
                memoItems = mydb.getAllRowIdListByMemo()
            }
            if (isStamped) {
                stampItems = mydb.getAllRowIdListByStamp()
            }
        }
        data.clear()
        val sql = String.format("SELECT ROWID FROM station %s order by %s", whereSql, if (App.isJapanese) "kana" else "kanaRoman")
        val c = db!!.rawQuery(sql, null)
        try {
            while (c.moveToNext()) {
                val rowId = c.getInt(0)
                // With both flags set, a row must appear in both lists. For example, rows 1, 2, 3
                // with memo [2,3] and stamp [3] give data [3] and a result of 1. Each contains
                // call scans its list linearly for every row.
                if (memoItems != null && !memoItems.contains(rowId)) {
                    continue
                } else if (stampItems != null && !stampItems.contains(rowId)) {
                    continue
                }
                data.add(rowId)
            }
        } finally {
            c.close()
        }
        return data.size
    }

    fun getStationDataByRowID(rowId: Int): StationData? {
        XLog.d(TAG, "getStationDataByRowID rowId=" + rowId.toString())
        var sql = ""
        var item: StationData? = null
        var cursor: Cursor? = null
        // Builds ",f1,...,f19" so the 19 flag columns follow the 19 fixed columns in the select
        // list.
        for (i in 1..19) {
            val s = String.format(",f%d", i)
            sql += s
        }
        try {
            val selectName = "SELECT rno,sno,name,lat,lon,kana,kanaRoman,mapCode,state,telNo,businessHour,url1,url2,notOpen,large,normal,handicap,zipNo,address%s FROM station WHERE ROWID=?"
            sql = String.format(selectName, sql)
            cursor = db!!.rawQuery(sql, arrayOf(rowId.toString()))
            if (cursor.moveToNext()) {
                item = StationData()
                item.rno = cursor.getInt(0)
                item.sno = cursor.getInt(1)
                item.name = cursor.getString(2)
                item.lat = cursor.getString(3).toDouble()
                item.lon = cursor.getString(4).toDouble()
                item.kana = cursor.getString(5)
                item.kanaRoman = changeKanaRoman(cursor.getString(6))
                item.mapCode = cursor.getString(7)
                item.state = cursor.getString(8)
                item.telNo = cursor.getString(9)
                item.businessHour = cursor.getString(10)
                item.url1 = cursor.getString(11)
                item.url2 = cursor.getString(12)
                item.notOpen = cursor.getInt(13)
                // The large, normal and handicap columns land in p1, p2 and p3, in that order.
                item.p1 = cursor.getInt(14)
                item.p2 = cursor.getInt(15)
                item.p3 = cursor.getInt(16)
                item.zipNo = cursor.getString(17)
                item.address = cursor.getString(18)
                // Flag columns start at cursor index 19 (i=1 gives 19, i=19 gives 37), so flgs
                // receives f1 to f19 in order.
                for (i in 1..19) {
                    item.flgs.add(cursor.getInt(i + 18))
                }
            }
        } catch (e: Exception) {
            // Errors are logged here rather than thrown, and a ROWID with no row leaves item null.
            XLog.d("RsDB getStationDataByRowID error", e.toString())
        } finally {
            cursor?.close()
        }
        return item
    }

    fun getPlaceID(name: String?): String? {
        var placeId: String? = null
        // A null name skips the query and returns null. Otherwise only the first matching place_id
        // is used; query errors are not caught here, though the cursor is still closed.
        if (name != null) {
            XLog.d(TAG, "getPlaceID name=$name")
            val sql = "SELECT place_id FROM google WHERE name=?"
            var cursor: Cursor? = null
            try {
                cursor = db!!.rawQuery(sql, arrayOf(name))
                if (cursor.moveToNext()) {
                    placeId = cursor.getString(0)
                }
            } finally {
                cursor?.close()
            }
        }
        return placeId
    }

    fun isNotOpen(rowId: Int): Boolean {
        XLog.d(TAG, "isNotOpen rowId=" + rowId.toString())
        var isSuccess = false
        var cursor: Cursor? = null
        try {
            cursor = db!!.rawQuery("SELECT notOpen FROM station WHERE ROWID=?", arrayOf(rowId.toString()))
            if (cursor.moveToNext()) {
                val notOpen = cursor.getInt(0)
                // Only the value 1 counts as not open; a missing row, any other value or a logged
                // exception all give false.
                if (notOpen == 1) isSuccess = true
            }
        } catch (e: Exception) {
            XLog.d("RsDB isNotOpen error", e.toString())
        } finally {
            cursor?.close()
        }
        return isSuccess
    }

    fun getNotOpenRowIdList(): ArrayList<Int> {
        val items = ArrayList<Int>()
        XLog.d(TAG, "getNotOpenRowIdList")
        var cursor: Cursor? = null
        try {
            // On an exception, the ROWIDs collected so far are still returned, possibly none.
            cursor = db!!.rawQuery("select ROWID from station WHERE notOpen=1", null)
            while (cursor.moveToNext()) {
                items.add(cursor.getInt(0))
            }
        } catch (e: Exception) {
            XLog.d("RsDB getNotOpenRowIdList error", e.toString())
        } finally {
            cursor?.close()
        }
        return items
    }

    /**
     * Inserts at index 0 without clearing, so it belongs after one of the fill methods, which
     * clear the list. The heading is marked by an empty key, and existing entries shift down by
     * one.
     */
    fun setTitleItem(data: MutableList<LocationData>, title: String) {
        val item = LocationData()
        item.key = ""
        item.value = title
        data.add(0, item)
    }

    // Distance in metres between two points by Hubeny's formula (Bessel ellipsoid)
    fun hubenyCalc(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Converts degrees to radians; for example, 35 degrees gives about 0.6109.
        val radLat = lat1 * PI / 180
        val radLng = lon1 * PI / 180
        val radLat2 = lat2 * PI / 180
        val radLng2 = lon2 * PI / 180
        // W, M and N depend only on the mean latitude of the two points. x is the north-south arc
        // and y the east-west arc. Argument order does not matter because both are squared, and
        // identical points give 0.
        val avgLat = (radLat + radLat2) / 2
        val sinLat = Math.sin(avgLat)
        val W = 1 - sinLat * sinLat * 0.006674
        val M = 6334834 / Math.sqrt(W * W * W)
        val N = 6377397 / Math.sqrt(W)
        val x = M * (radLat - radLat2)
        val y = N * Math.cos(avgLat) * (radLng - radLng2)
        return Math.sqrt(x * x + y * y)
    }

    // Capitalizes and turns "x-" long vowel marks into circumflexed vowels
    fun changeKanaRoman(str: String): String {
        // capitalize changes only the first character, and it runs before the replacements, which
        // are case-sensitive. For example, "to-kyo-" becomes "Tôkyô", while "a-ki" becomes "A-ki"
        // and its leading mark is left unchanged.
        val s = str.capitalize()
        return s.replace("a-", "\u00e2")
                .replace("i-", "\u00ee")
                .replace("u-", "\u00fb")
                .replace("e-", "\u00ea")
                .replace("o-", "\u00f4")
    }
}
