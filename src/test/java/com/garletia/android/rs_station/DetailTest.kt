/*
 * Robolectric tests for the station detail screen. Each test sets up the app through the Screens
 * helper, makes a list tap open a detail, and opens the list from the main screen. Detail screens
 * are then opened by row ID. The tests cover the shown fields and mark icons, which link frames
 * appear, stamp toggling, the memo counter, visit line and saving, the apps started for phone,
 * links and maps, the Google place page and the pull past the bottom, and refusing a bad page
 * address.
 */
package com.garletia.android.rs_station

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private lateinit var list: ActivityController<ActivityList>

    @Before
    fun prepare() {
        Screens.prepare()
        // Set before the list opens, so tapping a row starts the detail screen instead of pinning
        // the station on the map.
        App.isListTapDetail = true
        list = Screens.openList(Screens.launchMain())
    }

    private fun rows() = Screens.rows(list)

    private fun openDetail(rowId: Int) = Screens.openDetail(list, rowId)

    private fun text(activity: ActivityDetail, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Only VISIBLE counts as shown; GONE and INVISIBLE both read as hidden.
     */
    private fun shown(activity: ActivityDetail, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun detailShowsTheStationAndOnlyTheLinksItHas() {
        val controller = openDetail(2)
        val motegi = controller.get()
        assertEquals("Motegi", text(motegi, R.id.detail_header_title))
        assertEquals("\u9053\u306e\u99c5 \u3082\u3066\u304e", text(motegi, R.id.list_item_name))
        assertEquals("Tochigi", text(motegi, R.id.list_item_state))
        assertEquals("134 516 226*11", text(motegi, R.id.list_item_map_code))
        // The three parking counts, in the order large, normal, handicap used by the list row.
        assertEquals(listOf("20", "311", "6"), listOf(R.id.detail_pa1, R.id.detail_pa2, R.id.detail_pa3).map { text(motegi, it) })
        assertEquals("0285-63-5671", text(motegi, R.id.detail_info_01))
        assertEquals("9:00-18:00", text(motegi, R.id.detail_info_02))
        assertEquals("321-3531\n\u82b3\u8cc0\u90e1\u8302\u6728\u753a\u5927\u5b57\u8302\u67281090-1", text(motegi, R.id.detail_info_04))
        val marks = App.markList.map { motegi.findViewById<MarkIcon>(it).isEnable }
        // Enabled icons are turned into 1-based positions in App.markList order, so the expected
        // list names which marks this station has.
        assertEquals(listOf(2, 3, 4, 8, 15, 16, 17, 18), marks.withIndex().filter { it.value }.map { it.index + 1 })
        // Row 2 has a phone number, two web links and a Google place, so all four frames appear.
        assertTrue(listOf(R.id.detail_call_phone_frame, R.id.detail_link1_frame, R.id.detail_link2_frame,
                R.id.detail_google_link_frame).all { shown(motegi, it) })

        Screens.click(motegi, R.id.detail_header_return)
        // Each detail is closed back to the list before the next one is opened, so the list is the
        // current activity again.
        Screens.close(controller, list)
        val narita = openDetail(6).get()
        // Row 6 has no opening hours, so the info_017 string is shown in their place.
        assertEquals(narita.getString(R.string.info_017), text(narita, R.id.detail_info_02))
        assertFalse(listOf(R.id.detail_call_phone_frame, R.id.detail_link1_frame, R.id.detail_link2_frame,
                R.id.detail_google_link_frame).any { shown(narita, it) })
    }

    @Test
    fun stampButtonStampsAndUnstampsAndTheListRowFollows() {
        val detail = openDetail(4)
        val name = "\u9053\u306e\u99c5 \u3068\u307f\u3046\u3089"
        // Three taps stamp, unstamp and stamp again, so the screen is left with the stamp set.
        Screens.click(detail.get(), R.id.detail_header_stamp)
        assertTrue(RsMyDB.instance.existStamp(name))
        Screens.click(detail.get(), R.id.detail_header_stamp)
        assertFalse(RsMyDB.instance.existStamp(name))
        Screens.click(detail.get(), R.id.detail_header_stamp)
        Screens.click(detail.get(), R.id.detail_header_return)
        Screens.close(detail, list)
        val row = rows().adapter.getView((rows().adapter as ListAdapter).searchPosition(4), null, rows())
        // A stamped station's name is drawn in list_text_red once the list rebuilds the row.
        assertEquals(ContextCompat.getColor(list.get(), R.color.list_text_red), row.findViewById<TextView>(R.id.list_item_name).currentTextColor)
        assertEquals(-1, App.changedStampStatusList)
    }

    @Test
    fun memoIsCountedStampedWithTheVisitAndStoredOnClose() {
        val name = "\u9053\u306e\u99c5 \u3068\u307f\u3046\u3089"
        var detail = openDetail(4)
        val note = detail.get().findViewById<EditText>(R.id.detail_note)
        note.setText("Soft cream")
        // The counter shows length/500, and "Soft cream" is 10 characters.
        Screens.waitFor { text(detail.get(), R.id.detail_note_counter) == "10/500" }
        note.requestFocus()
        Screens.idle()
        // Focusing the note shows the frame that adds a visit line.
        assertTrue(shown(detail.get(), R.id.detail_timestamp_frame))
        Screens.click(detail.get(), R.id.detail_timestamp_frame)
        // The visit line is appended straight after the existing text, and the frame hides once it
        // has been used.
        assertTrue(note.text.startsWith("Soft creamVisited: "))
        assertFalse(shown(detail.get(), R.id.detail_timestamp_frame))
        note.clearFocus()
        // Focusing again does not bring the frame back after a visit line has been added.
        note.requestFocus()
        Screens.idle()
        assertFalse(shown(detail.get(), R.id.detail_timestamp_frame))
        // Waits until the memo is saved or the counter has caught up with the full text, whichever
        // comes first.
        Screens.waitFor { RsMyDB.instance.existMemo(name) || text(detail.get(), R.id.detail_note_counter) == "${note.text.length}/500" }
        Screens.click(detail.get(), R.id.detail_header_return)
        Screens.close(detail, list)
        val saved = RsMyDB.instance.getMemo(name)
        // The saved memo keeps the visit line and ends with its newline.
        assertTrue(saved.startsWith("Soft creamVisited: ") && saved.endsWith("\n"))

        detail = openDetail(4)
        assertEquals(saved, detail.get().findViewById<EditText>(R.id.detail_note).text.toString())
        detail.get().findViewById<EditText>(R.id.detail_note).setText("Closed on Tuesdays")
        Screens.waitFor { text(detail.get(), R.id.detail_note_counter) == "18/500" }
        Screens.click(detail.get(), R.id.detail_header_return)
        Screens.close(detail, list)
        // Replaced text is stored as typed, with no newline added.
        assertEquals("Closed on Tuesdays", RsMyDB.instance.getMemo(name))

        detail = openDetail(4)
        // Clearing the note removes the memo instead of storing an empty one, so the memo count
        // drops to 0.
        detail.get().findViewById<EditText>(R.id.detail_note).setText("")
        Screens.waitFor { text(detail.get(), R.id.detail_note_counter) == "0/500" }
        Screens.click(detail.get(), R.id.detail_header_return)
        Screens.close(detail, list)
        assertFalse(RsMyDB.instance.existMemo(name))
        assertEquals(0, RsMyDB.instance.getMemoCount())
    }

    @Test
    fun visitLineIsCutAtTheMemoLimitAndTheLastEditIsSavedWithoutATypingPause() {
        val detail = openDetail(4)
        val note = detail.get().findViewById<EditText>(R.id.detail_note)
        // 490 characters leave room for 10, so the visit line is cut to fill exactly 500 with the
        // cursor at the end.
        note.setText("a".repeat(490))
        note.requestFocus()
        Screens.click(detail.get(), R.id.detail_timestamp_frame)
        assertEquals(500, note.text.length)
        assertEquals(500, note.selectionStart)

        note.setText("Closed on Tuesdays")
        // Return is clicked straight after setText, with no idle step in between, so the last edit
        // must be saved even without a pause in typing.
        detail.get().findViewById<View>(R.id.detail_header_return).performClick()
        Screens.close(detail, list)
        assertEquals("Closed on Tuesdays", RsMyDB.instance.getMemo("\u9053\u306e\u99c5 \u3068\u307f\u3046\u3089"))
    }

    @Test
    fun phoneLinksAndMapsOpenTheirApps() {
        val detail = openDetail(2).get()
        Screens.click(detail, R.id.detail_call_phone_frame)
        // nextStartedActivity takes the started intents one at a time in order, so each check
        // reads the intent of the click just made.
        val dial = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0285-63-5671", dial.dataString)
        Screens.click(detail, R.id.detail_link1_frame)
        assertEquals("https://www.michinoeki-motegi.com/", shadowOf(detail).nextStartedActivity.dataString)
        Screens.click(detail, R.id.detail_link2_frame)
        assertEquals("https://www.town.motegi.tochigi.jp/", shadowOf(detail).nextStartedActivity.dataString)

        fun confirmMap() {
            // The map button first asks for confirmation with place_pic_02; the positive button
            // goes ahead.
            Screens.click(detail, R.id.list_item_button)
            val confirm = Screens.dialog()!!
            assertEquals(detail.getString(R.string.place_pic_02), shadowOf(confirm).message)
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Screens.idle()
        }
        confirmMap()
        // With no maps app installed, the first attempt only shows the info_010 toast.
        assertEquals(detail.getString(R.string.info_010), Screens.toast())

        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        // Registers a maps activity for VIEW intents with the geo scheme, so the second attempt
        // has a target.
        shadowOf(detail.packageManager).addActivityIfNotPresent(maps)
        shadowOf(detail.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("geo")
        })
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)   // a decimal comma must not reach the geo address
        try {
            confirmMap()
        } finally {
            // The default locale is restored in finally, so later tests do not run under German
            // number formatting.
            Locale.setDefault(locale)
        }
        val map = shadowOf(detail).nextStartedActivity
        assertEquals("com.google.android.apps.maps", map.`package`)
        // Coordinates use a dot and six decimals even under the German locale, followed by the
        // label in parentheses.
        assertTrue(map.dataString!!.startsWith("geo:0,0?q=36.533900,140.185000("))
    }

    @Test
    fun googleFrameAndAPullPastTheBottomOpenThePlacePage() {
        val detail = openDetail(2)
        Screens.click(detail.get(), R.id.detail_google_link_frame)
        // The Google frame opens ActivityWeb, which loads the place URL built from the station's
        // place ID.
        val page = Screens.open(detail, ActivityWeb::class.java)
        val url = "https://www.google.com/maps/search/?api=1&query=Google&query_place_id=ChIJ-motegi-place"
        assertEquals(url, shadowOf(page.get().findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl)
        Screens.click(page.get(), R.id.web_header_back)
        Screens.close(page, detail)
        // The detail screen is resumed after the web page closes, so it handles touches and
        // results again.
        detail.resume()

        val scroll = detail.get().findViewById<VerticalOverScrollView>(R.id.detail_content_scroll)
        // Scrolled to the bottom so the view cannot scroll down any further, and an upward drag
        // counts as a pull past the bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) {
            // All events share the same down time and x = 100, so only y changes between them.
            scroll.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, 100f, y, 0))
            Screens.idle()
        }
        touch(MotionEvent.ACTION_DOWN, 400f)
        // 70 px of upward drag past the bottom is enough to show the over-bottom indicator.
        touch(MotionEvent.ACTION_MOVE, 330f)
        assertTrue(shown(detail.get(), R.id.detail_over_bottom))
        touch(MotionEvent.ACTION_MOVE, 300f)
        // Releasing 100 px past the edge is over TRIGGER_DP after conversion here, so the place
        // page is started for a result.
        touch(MotionEvent.ACTION_UP, 300f)
        val pulled = shadowOf(detail.get()).nextStartedActivityForResult.intent
        assertEquals(url, pulled.getStringExtra("GOOGLE_URL"))
    }

    @Test
    fun aBadPageAddressIsRefused() {
        // The extra is not a URL, so the page shows the url_incorrect toast and loads nothing.
        val intent = Intent(Screens.app, ActivityWeb::class.java).putExtra("GOOGLE_URL", "not an address")
        val page = Robolectric.buildActivity(ActivityWeb::class.java, intent).setup().get()
        assertEquals(page.getString(R.string.url_incorrect), Screens.toast())
        assertEquals(null, shadowOf(page.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
