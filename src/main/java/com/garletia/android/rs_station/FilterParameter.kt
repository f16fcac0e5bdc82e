/*
 * Holds the user's filter choices: free text, two parking options, 19 feature flags and 56 region
 * switches. getWhereStr turns them into a SQL where clause, and load and save keep them in
 * SharedPreferences as a single Gson JSON string. Flags and regions are 1-based in setFlg and
 * setState but stored 0-based in the lists. For example, text "ab", largeP, flag 3 and regions 13
 * and 50 give "(name like '%ab%' or kana like ... address like '%ab%') and large>0 and f3=1 and
 * (sno=13 or bno=50)". With nothing set, the result is an empty string.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

// 絞り込み条件を作ったり
// 絞り込み条件SQLはgetWhereStr()が作るので適切なリクエストに適用すること
class FilterParameter {

    companion object {
        const val FILTER_PREF = "FILTER_PREF"
        const val TAG = "FilterParameter"
    }

    // クリア
    fun clear() {
        searchText = ""
        largeP = false
        handicapP = false
        memo = false
        stamp = false
        var i = 0
        // Entries are reset by index rather than removed, so both lists keep their 19 and 56
        // slots.
        for (o in flgs) {
            flgs[i++] = false
        }
        i = 0
        for (o in states) {
            states[i++] = false
        }
        data.clear()
    }

    // 設定

    var searchText: String = ""
    var largeP: Boolean = false
    var handicapP: Boolean = false
    var memo: Boolean = false
    var stamp: Boolean = false

    /**
     * Index i holds flag f(i+1).
     */
    val flgs = ArrayList<Boolean>()
    /**
     * Indexes 0 to 46 map to sno 1 to 47 and indexes 47 to 55 map to bno 48 to 56.
     */
    val states = ArrayList<Boolean>()

    val data = ArrayList<Int>()

    init {
        for (i in 1..19) {
            flgs.add(false)
        }
        for (i in 1..56) {
            states.add(false)
        }
    }

    // 「(name like '%Mx%' or ...)」のようなSQLを作る
    // データを引っ張ってくる箇所ではこれを条件に指定して
    fun getWhereStr(): String {
        var s1: String = ""
        // s1 collects conditions joined with and, while s2 collects region matches joined with or.
        var s2: String = ""

        // テキスト
        if(searchText.length > 0) {
            if(s1.length > 0) {
                s1 += " and "
            }
            // 単一引用符はSQLリテラル用にエスケープする
            val cmp = "%${searchText.replace("'", "''")}%"
            s1 += String.format("(name like '%s' or kana like '%s' or kanaRoman like '%s' or address like '%s')", cmp, cmp, cmp, cmp)
        }
        // 大駐車場
        if(largeP) {
            if(s1.length > 0) {
                s1 += " and "
            }
            s1 += "large>0"
        }
        // 障害者用駐車場
        if(handicapP) {
            if(s1.length > 0) {
                s1 += " and "
            }
            s1 += "handicap>0"
        }

        // f1-f19
        for (i in 1..19) {
            if (flgs[i - 1]) {
                if (s1.length > 0) {
                    s1 += " and "
                }
                s1 += String.format("f%s=1", i)
            }
        }

        // 都道府県(sno 1-47)＋地区(bno 48-56)
        for (i in 1..47) {
            if (states[i - 1]) {
                if (s2.length > 0) {
                    s2 += " or "
                }
                s2 += String.format("sno=%s", i)
            }
        }
        for (i in 48..56) {
            if (states[i - 1]) {
                if (s2.length > 0) {
                    s2 += " or "
                }
                s2 += String.format("bno=%s", i)
            }
        }
        if (s2.length > 0) {
            if (s1.length > 0) {
                s1 += " and "
            }
            // The parentheses keep the or-group from binding to the earlier and terms.
            s1 += String.format("(%s)", s2)
        }

        return s1
    }

    // ロード＆セーブ
    fun load() {
        val pref: SharedPreferences = App.getInstance()!!.getSharedPreferences(FILTER_PREF, Context.MODE_PRIVATE)
        // The stored JSON string is the preference key's own name. A missing value gives an empty
        // string, which leaves the current settings untouched.
        val json: String = pref.getString(FILTER_PREF, "")!!
        if(!json.isBlank()) {
            val params: FilterParameter = Gson().fromJson(json, FilterParameter::class.java)
            searchText = params.searchText
            largeP = params.largeP
            handicapP = params.handicapP
            memo = params.memo
            stamp = params.stamp
            // The lists are copied from the stored JSON, so their lengths follow what was saved
            // rather than the 19 and 56 made by init.
            flgs.clear()
            for(f in params.flgs) {
                flgs.add(f)
            }
            states.clear()
            for(s in params.states) {
                states.add(s)
            }
            data.clear()
            for(d in params.data) {
                data.add(d)
            }
            XLog.d(TAG, String.format("loaded such as '%s' data is [%s]", searchText, data.size))
        }
    }

    fun save() {
        // Gson serializes the whole object, including all three lists, and load reads back the
        // same shape.
        val json: String = Gson().toJson(this)
        val edit = App.getInstance()!!.getSharedPreferences(FILTER_PREF, Context.MODE_PRIVATE).edit()
        edit.putString(FILTER_PREF, json)
        // apply writes in the background, so a load issued right after still reads the in-memory
        // preference values.
        edit.apply()
        XLog.d(TAG, String.format("saved such as '%s' data is [%s]", searchText, data.size))
    }

    // 設定
    fun setFlg(flgNo: Int, on: Boolean) {
        // Numbers outside 1 to 19 are silently ignored.
        if(flgNo < 1 || flgNo > 19) {
            return
        }
        flgs[flgNo - 1] = on
    }

    fun setState(sno: Int, on: Boolean) {
        // Numbers outside 1 to 56 are silently ignored.
        if(sno < 1 || sno > 56) {
            return
        }
        states[sno - 1] = on
    }

}
