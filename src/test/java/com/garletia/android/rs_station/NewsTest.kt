/*
 * Robolectric tests of the news screen and of the main header's news badge, run against the local
 * server. The server's news file is rewritten through feed before the app reads it. prepare writes
 * two items, one dated today and one dated earlier, so the tests can check both date colourings.
 * Each test opens the news screen from the main header and waits until the list has loaded. It
 * then checks the rows, reloading, error handling and the badge colour.
 */
package com.garletia.android.rs_station

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * Uses the same pattern as the feed's dates, so the first item counts as today on whatever day
     * the tests run.
     */
    private val today = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Date())

    @Before
    fun prepare() {
        Screens.prepare()
        feed("""[{"seq": 2, "date": "$today 08:30", "title": "Open today", "link": "https://news.example/today", "image": ""},
                 {"seq": 1, "date": "2020/03/09 10:00", "title": "Database renewed", "link": "https://www.example.org/db", "image": ""}]""")
    }

    /**
     * Overwrites the file the server was started with; the reload checks below expect the next
     * request to return what was written here.
     */
    private fun feed(json: String) {
        TestServer.news.writeText(json)
    }

    /**
     * PorterDuffColorFilter equality compares colour and mode, so this is true only for an SRC_IN
     * tint of exactly that colour resource.
     */
    private fun newsIconIs(main: ActivityMain, color: Int) = main.findViewById<ImageView>(R.id.main_header_news).colorFilter ==
            PorterDuffColorFilter(ContextCompat.getColor(main, color), PorterDuff.Mode.SRC_IN)

    private fun openNews(main: ActivityController<ActivityMain>): ActivityController<ActivityNews> {
        Screens.click(main.get(), R.id.main_header_news)
        val news = Screens.open(main, ActivityNews::class.java)
        // The feed loads in the background; waiting for two rows ensures the items written in
        // prepare have arrived.
        Screens.waitFor { news.get().findViewById<ListView>(R.id.news_list).adapter.count == 2 }
        return news
    }

    @Test
    fun newsScreenShowsTheFeedAndReloads() {
        val news = openNews(Screens.launchMain()).get()
        val list = news.findViewById<ListView>(R.id.news_list)
        assertEquals("2 news items", news.findViewById<TextView>(R.id.news_info).text)
        // Builds every row afresh (no convertView), as the list would show it.
        val rows = (0..1).map { list.adapter.getView(it, null, list) }
        fun TextView.isColor(color: Int) = currentTextColor == ContextCompat.getColor(news, color)
        assertEquals(listOf("Open today", "Database renewed"), rows.map { it.findViewById<TextView>(R.id.news_item_title).text })
        assertEquals(listOf("news.example", "www.example.org"), rows.map { it.findViewById<TextView>(R.id.news_item_domain).text })
        assertEquals("Mon, 9 Mar 2020", rows[1].findViewById<TextView>(R.id.news_item_news_date).text)
        // The item dated today is drawn in colorBlue, and the older one in the normal list_text
        // colour.
        assertTrue(rows[0].findViewById<TextView>(R.id.news_item_news_date).isColor(R.color.colorBlue))
        assertTrue(rows[1].findViewById<TextView>(R.id.news_item_news_date).isColor(R.color.list_text))
        val image = rows[0].findViewById<ImageView>(R.id.news_item_image)
        // The item's image field is empty, yet the row still loads a picture from the server;
        // waiting for a bitmap 120 px wide confirms that picture arrived.
        Screens.waitFor { image.drawable is BitmapDrawable && (image.drawable as BitmapDrawable).bitmap.width == 120 }    // the server's picture

        rows[1].performClick()
        // A row click starts an activity viewing the item's link.
        assertEquals("https://www.example.org/db", shadowOf(news).nextStartedActivity.dataString)

        feed("""[{"seq": 3, "date": "$today 12:00", "title": "Third", "link": "https://news.example/3", "image": ""}]""")
        Screens.click(news, R.id.news_header_reload)
        Screens.waitFor { list.adapter.count == 1 }
        // With the reload button visible again and the progress bar invisible, the loading state
        // has ended.
        assertEquals(View.VISIBLE, news.findViewById<View>(R.id.news_header_reload).visibility)
        assertEquals(View.INVISIBLE, news.findViewById<View>(R.id.news_progress).visibility)
    }

    @Test
    fun aServerErrorKeepsTheListAndNoItemsShowTheNoDataView() {
        val news = openNews(Screens.launchMain()).get()
        val list = news.findViewById<ListView>(R.id.news_list)

        // A body that is not a JSON list gives a status-500 toast, but the two rows already shown
        // stay and the no-data view stays hidden.
        feed("""{"not": "a list"}""")
        Screens.click(news, R.id.news_header_reload)
        Screens.waitFor { Screens.toast() == "Could not load the news (status 500)." }
        assertEquals(2, list.adapter.count)
        assertEquals(View.GONE, news.findViewById<View>(R.id.news_view_na).visibility)

        // An empty list does replace the rows, and it shows news_view_na.
        feed("[]")
        Screens.click(news, R.id.news_header_reload)
        Screens.waitFor { list.adapter.count == 0 }
        assertEquals(View.VISIBLE, news.findViewById<View>(R.id.news_view_na).visibility)
    }

    @Test
    fun newsBadgeTurnsRedOnANewFeedAndWhiteOnceItIsRead() {
        val main = Screens.launchMain()
        // On a fresh install the feed counts as new, so the badge turns red soon after launch.
        Screens.waitFor { newsIconIs(main.get(), R.color.header_red_btn) }
        val news = openNews(main)
        Screens.click(news.get(), R.id.news_header_return)
        Screens.close(news, main)
        Screens.waitFor { newsIconIs(main.get(), R.color.header_white_btn) }

        // Pushes the file's modification time 5 s ahead with its content unchanged; after pause
        // and resume the badge must turn red again, so the check follows the modification time.
        TestServer.news.setLastModified(System.currentTimeMillis() + 5_000)
        main.pause().resume()
        Screens.waitFor { newsIconIs(main.get(), R.color.header_red_btn) }
    }
}
