/*
 * Searches for stations near a position: it queries RsDB on the calling thread, then posts the
 * result handling to the handler, which pins the stations, shows a count toast or a no-results
 * toast, and releases the activity's search semaphore.
 */
package com.garletia.android.rs_station

import android.os.Handler
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng

internal class SetPlaceMarkersRunnable(private val main: ActivityMain,
                                       private val latLng: LatLng,
                                       private val handler: Handler) : Runnable {
    override fun run() {
        val list = ArrayList<LocationData>()
        // The query writes into list, which the posted block then reads; the search radius is
        // main.autoSearchRange.
        RsDB.getInstance().getStationNameNearby(latLng, main.autoSearchRange, list)
        // UIスレッド(ハンドラ渡し)
        handler.post {
            if (list.size > 0) {
                // 現在地周辺の駅を検索し、Mapにピンをぶっさす
                main.setPinsWithFitMap(list)
                var cnt: String? = null
                when {
                    App.isJapanese -> cnt = list.size.toString()
                    // The English wording agrees with the count, e.g. 1 gives "is 1" and 3 gives
                    // "are 3"; Japanese uses the bare number.
                    !App.isJapanese -> cnt = if (list.size > 1) String.format("are %d", list.size) else String.format("is %d", list.size)
                }
                var msg = main.resources.getString(R.string.info_004)
                msg = String.format(msg, cnt, main.autoSearchRange)
                main.toastShow(msg, Toast.LENGTH_LONG)
            } else {
                val msg = main.resources.getString(R.string.info_002)
                main.toastShow(msg, Toast.LENGTH_LONG)
            }
            // Released on both branches, so the next nearby search can proceed whether or not
            // stations were found.
            main.semaphoreSearchNearby.release()
        }
    }
}
