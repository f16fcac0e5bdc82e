/*
 * Robolectric tests of the main screen, each starting from the fresh install that Screens.prepare
 * sets up and from an ActivityMain launched through Screens. The tests act as a user would, using
 * Screens' clicks and row taps, looper idling and waitFor polling. They then check the region,
 * prefecture and station list, the map's markers, camera and info window, the toasts, clustering,
 * and the pin colours that a stamp set on the detail screen changes. Expected names and counts are
 * those of the station data the tests run against.
 */
package com.garletia.android.rs_station

import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun prepare() = Screens.prepare()

    /**
     * Maps every adapter row to its LocationData.value, so that a whole list can be compared in
     * one assertion.
     */
    private fun values(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as LocationData).value }

    /**
     * Row 2 of the region list is Kanto, the third region in the order launchOpens asserts. Row 5
     * of Kanto's list is Chiba, as the back-navigation check below confirms. Each tapRow idles 500
     * ms, so the next adapter is in place before the next tap.
     */
    private fun browseToChiba(main: ActivityMain): ListView {
        Screens.click(main, R.id.main_header_find)
        val list = main.findViewById<ListView>(R.id.main_list)
        Screens.tapRow(list, 2)     // Kanto
        Screens.tapRow(list, 5)     // Chiba
        return list
    }

    @Test
    fun launchOpensTheDatabaseAndShowsTheMap() {
        val main = Screens.launchMain().get()
        // rsDBVersion is filled in at launch, so this shows the station database was opened.
        assertEquals("Roadside Station data: 2020/3/9", App.rsDBVersion)
        assertEquals(View.GONE, main.findViewById<View>(R.id.topSplash).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_header).visibility)
        // The !! fails the test with an exception if preparedMap never got a value.
        assertTrue(main.presenter.preparedMap.value!!)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_map_cross).visibility)
        assertEquals(listOf("Hokkaido", "Tohoku", "Kanto", "Chubu", "Kinki", "Chugoku", "Shikoku", "Kyushu Okinawa"),
                values(main.findViewById(R.id.main_list)))
        val ad = main.findViewById<ViewGroup>(R.id.ad_view_container)
        assertEquals(View.VISIBLE, ad.visibility)
        assertTrue(ad.getChildAt(0) is AdView)
    }

    @Test
    fun browseByPlacePinsAPrefectureAndFocusesAStation() {
        val main = Screens.launchMain().get()
        val list = browseToChiba(main)
        // Row 0 of a prefecture's list is the back row (to_state), followed by its stations, so
        // Tomiura sits at row 3.
        assertEquals(listOf(main.getString(R.string.to_state), "Hota sh\u00f4gakk\u00f4", "Narita", "Tomiura"), values(list))
        val map = main.map!!
        assertEquals(setOf("Hota sh\u00f4gakk\u00f4", "Narita", "Tomiura"), map.markers.map { it.title }.toSet())
        // Every pin lies inside the visible bounds, which shows the camera was fitted to the
        // pinned stations.
        val shown = map.projection.visibleRegion.latLngBounds
        assertTrue(map.markers.all { shown.contains(it.position) })

        Screens.tapRow(list, 3)
        val window = map.infoWindow!!
        assertEquals("Tomiura", window.findViewById<TextView>(R.id.annotation_title).text.toString())
        assertEquals("\u3068\u307f\u3046\u3089", window.findViewById<TextView>(R.id.annotation_snippet).text.trim())
        assertNotNull(window.findViewById<ImageView>(R.id.annotation_image).drawable)

        // The back row returns to Kanto's prefectures, where Chiba is again at index 5.
        Screens.tapRow(list, 0)     // back to Kanto's prefectures
        assertEquals("Chiba", values(list)[5])
        map.performMarkerClick(map.markers.first())
        // Hiding the list is delayed work, so the looper is run for a second before the check.
        Screens.idle(1000)
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun crossHairsPinTheStationsWithin50Km() {
        val main = Screens.launchMain().get()
        Screens.click(main, R.id.main_map_cross)
        // The search around the cross ends off the main thread, so the test polls until four
        // markers are present.
        Screens.waitFor { main.map!!.markers.size == 4 }
        assertEquals(setOf("Narita", "Hachi\u00f4ji takiyama", "J\u00f4s\u00f4", "Kawaguchi angy\u00f4"),
                main.map!!.markers.map { it.title }.toSet())
        assertEquals("There are 4 roadside stations within 50 km.", Screens.toast())
    }

    @Test
    fun myLocationTakesOneFixAndSearchesAroundIt() {
        // Set before launch so the new screen reads it; with it on, the screen shows the
        // help_msg_04 popup.
        App.isAutoSearch = true
        val main = Screens.launchMain().get()
        assertEquals(main.getString(R.string.help_msg_04), (shadowOf(Screens.app).latestPopupWindow.contentView as TextView).text)
        val map = main.map!!
        val locations = shadowOf(main.getSystemService(LocationManager::class.java))
        // Feeds one GPS location to the shadow LocationManager, as the device would.
        fun fix(lat: Double, lon: Double) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
        })

        map.myLocationButton!!.performClick()
        assertEquals("Searching for current location...", main.findViewById<TextView>(R.id.main_map_info).text)
        // A fix with no station nearby gives the info_002 toast, a camera centred on latitude 30.0
        // (to within 1e-9) and no markers.
        fix(30.0, 136.0)    // at sea
        Screens.waitFor { Screens.toast() == main.getString(R.string.info_002) }
        assertEquals(30.0, map.cameraPosition.target.latitude, 1e-9)
        assertTrue(map.markers.isEmpty())

        map.myLocationButton!!.performClick()
        fix(35.05, 139.85)  // by Tomiura
        Screens.waitFor { map.markers.any { it.title == "Tomiura" } }
        val pins = map.markers.size
        // This fix comes without a new button press, so the marker count must stay what the
        // previous fix gave; each press takes a single fix.
        fix(43.77, 142.36)  // a later fix is not taken
        Screens.idle(1000)
        assertEquals(pins, map.markers.size)
    }

    @Test
    fun clusteringGroupsAllStationsAndTurnsOff() {
        val main = Screens.launchMain().get()
        val map = main.map!!
        val cross = main.findViewById<View>(R.id.main_map_cross)
        Screens.click(main, R.id.main_map_clustering)
        assertEquals("49 stations are clustered.", Screens.toast())
        // The cluster marker is the one without a title; clicking it opens no info window and
        // hides the cross.
        val mark = map.markers.first { it.title == null }
        map.performMarkerClick(mark)
        assertNull(map.infoWindow)
        assertEquals(View.INVISIBLE, cross.visibility)

        // A second click turns clustering off again, which clears every marker and shows the cross
        // again.
        Screens.click(main, R.id.main_map_clustering)
        assertTrue(map.markers.isEmpty())
        assertEquals(View.VISIBLE, cross.visibility)
    }

    @Test
    fun pinColoursFollowStampsAndTheInfoWindowOpensTheDetail() {
        val controller = Screens.launchMain()
        val main = controller.get()
        val list = browseToChiba(main)
        val map = main.map!!
        // Compares the marker icon's hue with the bdf, bdf_noOpen and bdf_stamp values that
        // ActivityMain holds.
        fun hue(title: String) = map.markers.first { it.title == title }.icon.hue
        assertEquals(main.bdf_noOpen, hue("Narita"))
        assertEquals(main.bdf, hue("Tomiura"))

        Screens.tapRow(list, 3)
        map.infoWindow!!.performClick()
        // Screens.open checks that the info window started ActivityDetail, then runs it while main
        // waits behind it.
        val detail = Screens.open(controller, ActivityDetail::class.java)
        assertEquals("\u9053\u306e\u99c5 \u3068\u307f\u3046\u3089", detail.get().findViewById<TextView>(R.id.list_item_name).text)
        Screens.click(detail.get(), R.id.detail_header_stamp)
        Screens.click(detail.get(), R.id.detail_header_return)
        Screens.close(detail, controller)
        // After the stamp is set and the result is handed back, only Tomiura's pin changes to the
        // stamp hue; Hota shôgakkô keeps bdf.
        assertEquals(main.bdf_stamp, hue("Tomiura"))
        assertEquals(main.bdf, hue("Hota sh\u00f4gakk\u00f4"))
    }
}
