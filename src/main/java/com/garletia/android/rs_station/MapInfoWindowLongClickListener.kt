/*
 * Info window long-click listener for the Google map that only writes the tapped marker's title to
 * the debug log.
 */
package com.garletia.android.rs_station

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * Google Map InfoWindow LongClickリスナ
 */
internal object MapInfoWindowLongClickListener : GoogleMap.OnInfoWindowLongClickListener {
    override fun onInfoWindowLongClick(marker: Marker) {
        XLog.d("ActivityMain", "setOnInfoWindowLongClickListener [%s]".format(marker.title))
    }
}
