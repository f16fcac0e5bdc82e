/*
 * Holds one location row; LocationAdapter renders its default empty key as a return row.
 */
package com.garletia.android.rs_station

class LocationData {
	var key      : String = ""
	var value    : String = ""
	var rowId    : Int    = -1
	var kana     : String? = null
	var kanaRoman: String? = null
	var lat      : Double = 0.0
	var lon      : Double = 0.0
}
