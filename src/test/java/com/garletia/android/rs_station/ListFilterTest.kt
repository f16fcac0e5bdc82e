/*
 * Robolectric tests for the station list and the filter screen, run against a fixture of 49
 * stations. They cover reading order and row contents, the empty view under a saved filter, and
 * row taps that pin a station on the map or open its detail. Selected rows go to the map together,
 * and the filter count follows each condition. Leaving a changed filter asks whether to apply it.
 */
package com.garletia.android.rs_station

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ListFilterTest {
    private lateinit var main: ActivityController<ActivityMain>

    @Before
    fun prepare() {
        Screens.prepare()
    }

    private fun openList(): ActivityController<ActivityList> {
        main = Screens.launchMain()
        return Screens.openList(main)
    }

    private fun stations(activity: Activity) = activity.findViewById<ListView>(R.id.list_view)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * True when the header icon carries an SRC_IN tint of the given colour; used to tell whether a
     * filter is active.
     */
    private fun tinted(activity: Activity, id: Int, color: Int) =
            activity.findViewById<ImageView>(id).colorFilter == PorterDuffColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.SRC_IN)

    @Test
    fun listShowsEveryStationInReadingOrderWithItsDetails() {
        // Motegi is stamped before the list opens, so its row must come out red.
        RsMyDB.instance.insertStamp("\u9053\u306e\u99c5 \u3082\u3066\u304e", 2)
        val activity = openList().get()
        val list = stations(activity)
        assertEquals(49, list.adapter.count)
        assertEquals("0 selected / 49 stations", text(activity, R.id.list_view_info))
        fun name(position: Int) = list.adapter.getView(position, null, list).findViewById<TextView>(R.id.list_item_name)
        // Rows are sorted by reading, and the first three names confirm the order.
        assertEquals(listOf("Arai", "Asahikawa", "Ashigara kintar\u00f4 no furusato"), (0..2).map { name(it).text.toString() })

        // searchPosition maps a row ID to its adapter position, since rows are sorted and IDs do
        // not follow positions.
        val motegi = list.adapter.getView((list.adapter as ListAdapter).searchPosition(2), null, list)
        assertEquals("Motegi", motegi.findViewById<TextView>(R.id.list_item_name).text)
        assertEquals(ContextCompat.getColor(activity, R.color.list_text_red), motegi.findViewById<TextView>(R.id.list_item_name).currentTextColor)
        assertEquals("\u3082\u3066\u304e", motegi.findViewById<TextView>(R.id.list_item_kana).text)
        assertEquals("Tochigi", motegi.findViewById<TextView>(R.id.list_item_state).text)
        assertEquals("134 516 226*11", motegi.findViewById<TextView>(R.id.list_item_map_code).text)
        assertEquals("Large 20 / Normal 311 / Handicap 6", motegi.findViewById<TextView>(R.id.list_item_parking).text)
        val marks = App.markList.map { motegi.findViewById<MarkIcon>(it).isEnable }
        assertEquals(listOf(2, 3, 4, 8, 15, 16, 17, 18), marks.withIndex().filter { it.value }.map { it.index + 1 })
        // An unstamped row keeps the normal list_text colour.
        assertEquals(ContextCompat.getColor(activity, R.color.list_text), name(0).currentTextColor)

        // After scrolling down, tapping the header title brings the list back to the top.
        list.setSelection(30)
        Screens.idle(100)
        assertTrue(list.firstVisiblePosition > 0)
        Screens.click(activity, R.id.list_header_title)
        assertEquals(0, list.firstVisiblePosition)
    }

    @Test
    fun noDataViewWhenTheSavedFilterKeepsNothing() {
        // A saved search text that matches nothing leaves the list empty, shows the no-data view
        // and turns the filter button red.
        FilterParameter().apply { searchText = "no such station" }.save()
        val activity = openList().get()
        assertEquals(0, stations(activity).adapter.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.list_view_na).visibility)
        assertTrue(tinted(activity, R.id.list_header_filter, R.color.header_red_btn))
    }

    @Test
    fun tappingARowPinsItOnTheMapOrOpensItsDetail() {
        var list = openList()
        // With the default setting, a row tap closes the list and shows that one station as a
        // marker with its info window.
        Screens.tapRow(stations(list.get()), (stations(list.get()).adapter as ListAdapter).searchPosition(4))
        Screens.close(list, main)
        val map = main.get().map!!
        assertEquals(listOf("Tomiura"), map.markers.map { it.title })
        assertEquals("Tomiura", map.infoWindow!!.findViewById<TextView>(R.id.annotation_title).text)

        // With list-tap-detail on, the same tap starts ActivityDetail for a result with ROW_ID 4.
        App.isListTapDetail = true
        list = Screens.openList(main)
        Screens.tapRow(stations(list.get()), (stations(list.get()).adapter as ListAdapter).searchPosition(4))
        val detail = shadowOf(list.get()).nextStartedActivityForResult.intent
        assertEquals(ActivityDetail::class.java.name, detail.component!!.className)
        assertEquals(4, detail.getIntExtra("ROW_ID", -1))
    }

    @Test
    fun selectedRowsGoToTheMapTogether() {
        val list = openList()
        val view = stations(list.get())
        val adapter = view.adapter as ListAdapter
        // The row button toggles selection: two rows give "2 selected", and a second tap on row 10
        // takes it out again.
        Screens.tapRow(view, adapter.searchPosition(1), R.id.list_item_button)
        Screens.tapRow(view, adapter.searchPosition(10), R.id.list_item_button)
        assertEquals("2 selected / 49 stations", text(list.get(), R.id.list_view_info))
        assertEquals(View.VISIBLE, list.get().findViewById<View>(R.id.list_view_to_map_frame).visibility)
        Screens.tapRow(view, adapter.searchPosition(10), R.id.list_item_button)
        assertEquals("1 selected / 49 stations", text(list.get(), R.id.list_view_info))
        Screens.tapRow(view, adapter.searchPosition(9), R.id.list_item_button)

        // The selected rows 1 and 9 reach the map together as two markers.
        Screens.click(list.get(), R.id.list_view_to_map)
        Screens.close(list, main)
        assertEquals(setOf("Asahikawa", "Uzushio"), main.get().map!!.markers.map { it.title }.toSet())

        Screens.click(main.get(), R.id.main_header_to_list)
        val request = shadowOf(main.get()).nextStartedActivityForResult.intent
        // A list result of "1,999" shows only the Asahikawa marker; ID 999 adds no marker.
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("ROWLIST", "1,999"))
        assertEquals(listOf("Asahikawa"), main.get().map!!.markers.map { it.title })
    }

    @Test
    fun filterCountFollowsEachConditionAndAFilterThatKeepsNothingIsDropped() {
        val list = openList()
        Screens.click(list.get(), R.id.list_header_filter)
        val filter = Screens.open(list, ActivityFilter::class.java).get()
        // The count is polled because the recount arrives through requestMakeFilterQuery from
        // another thread.
        fun count(expected: Int) = Screens.waitFor(message = { text(filter, R.id.filter_info) }) { text(filter, R.id.filter_info) == "$expected of 49 stations match" }
        count(49)
        // With no condition all 49 match and the frame for going to the list stays hidden; a
        // narrower filter shows it.
        assertEquals(View.GONE, filter.findViewById<View>(R.id.filter_info_to_list_frame).visibility)

        filter.findViewById<SearchView>(R.id.filter_search_text).setQuery("motegi", false)
        count(1)
        assertEquals(View.VISIBLE, filter.findViewById<View>(R.id.filter_info_to_list_frame).visibility)
        // The eraser clears every condition, so the count returns to 49.
        Screens.click(filter, R.id.filter_header_eraser)
        count(49)
        // Toggling the charging icon on gives 1 match; the second click turns it off again before
        // the prefecture checks.
        Screens.click(filter, R.drawable.ic_12_car_charging)
        count(1)
        Screens.click(filter, R.drawable.ic_12_car_charging)
        // Chiba gives 3, and adding the Hokkaido block widens the result to 4.
        Screens.click(filter, R.id.prefecture_12)       // Chiba
        count(3)
        Screens.click(filter, R.id.prefecture_48)       // the Hokkaido block
        count(4)
        // The large-parking switch narrows the result to 3, the handicap switch keeps 3, and the
        // memo switch gives 0 because no memo exists.
        filter.findViewById<Switch>(R.id.filter_large_p_sw).isChecked = true
        count(3)
        filter.findViewById<Switch>(R.id.filter_handicap_p_sw).isChecked = true
        count(3)
        filter.findViewById<Switch>(R.id.filter_memo_sw).isChecked = true
        count(0)

        // Returning while nothing matches drops the filter: info_030 toast, the screen finishes,
        // and the result is RESULT_CANCELED.
        Screens.click(filter, R.id.filter_header_return)
        assertEquals(filter.getString(R.string.info_030), Screens.toast())
        assertTrue(filter.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).resultCode)
    }

    @Test
    fun leavingTheFilterWithChangesAsksToApplyIt() {
        val list = openList()
        // Edits the search text to one match, returns, and answers the info_029 dialog with the
        // given button.
        fun editFilter(answer: Int) {
            Screens.click(list.get(), R.id.list_header_filter)
            val filter = Screens.open(list, ActivityFilter::class.java)
            filter.get().findViewById<SearchView>(R.id.filter_search_text).setQuery("motegi", false)
            Screens.waitFor(message = { text(filter.get(), R.id.filter_info) }) { text(filter.get(), R.id.filter_info).startsWith("1 of") }
            Screens.click(filter.get(), R.id.filter_header_return)
            val confirm = Screens.dialog()!!
            assertEquals(filter.get().getString(R.string.info_029), shadowOf(confirm).message)
            confirm.getButton(answer).performClick()
            Screens.idle()
            Screens.close(filter, list)
        }
        // The negative answer discards the edit, so all 49 stations stay and the filter button is
        // not red.
        editFilter(AlertDialog.BUTTON_NEGATIVE)
        Screens.waitFor { stations(list.get()).adapter.count == 49 }
        assertFalse(tinted(list.get(), R.id.list_header_filter, R.color.header_red_btn))

        // The positive answer applies the edit: one station, a red filter button and the info line
        // counting one.
        editFilter(AlertDialog.BUTTON_POSITIVE)
        Screens.waitFor { stations(list.get()).adapter.count == 1 }
        assertTrue(tinted(list.get(), R.id.list_header_filter, R.color.header_red_btn))
        assertEquals("0 selected / 1 stations", text(list.get(), R.id.list_view_info))
    }
}
