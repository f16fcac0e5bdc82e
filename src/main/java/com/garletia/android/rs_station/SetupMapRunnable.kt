/*
 * Binds the MapView, forwards the saved state to its onCreate, and once the GoogleMap is ready
 * stores it, enables zoom controls, runs the activity's initial map setup and emits the
 * auto-search setting to the presenter.
 */
package com.garletia.android.rs_station

import android.os.Bundle
import com.google.android.gms.maps.MapView

internal class SetupMapRunnable(private val main: ActivityMain,
                                private val savedInstanceState: Bundle?) : Runnable {
    override fun run() {
        main.mapView = main.findViewById<MapView>(R.id.main_map)
        if (main.mapView == null) {
            XLog.d("ActivityMain", "mapView is null !!!")
        }
        main.mapView!!.onCreate(savedInstanceState)
        main.mapView!!.getMapAsync { googleMap ->
            main.map = googleMap
            val ui = googleMap.uiSettings
            ui.isZoomControlsEnabled = true
            main.mapInitialSetup(googleMap)

            // 現在地取得するかどうかのイベントを発行
            main.presenter.changeAutoSearch.onNext(App.isAutoSearch)
        }

    }
}
