/*
 * Plain mutable holder for one station record, from contact details and position (lat, lon) to
 * flgs and counters. Numbers default to 0 and strings to null.
 */
package com.garletia.android.rs_station

class StationData
{
	var state: String? = null
	var rno = 0
	var sno = 0
	var name: String? = null
	var telNo: String? = null
	var zipNo: String? = null
	var mapCode: String? = null
	var address: String? = null
	var kana: String? = null
	var kanaRoman: String? = null
	var lat = 0.0
	var lon = 0.0
	var businessHour: String? = null
	var flgs = ArrayList<Int>()
	var url1: String? = null
	var url2: String? = null
	var p1 = 0
	var p2 = 0
	var p3 = 0
	var notOpen = 0
}
