/*
 * Robolectric tests for the dialogs on the main screen. The first checks the help tooltip, the
 * geodata notice that its first close opens exactly once, and the notice's privacy policy button.
 * The second checks that the offline notice appears once the app starts without a connection.
 */
package com.garletia.android.rs_station

import android.app.AlertDialog
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    @Before
    fun prepare() = Screens.prepare()

    @Test
    fun helpTooltipsShowAndTheirFirstCloseOpensTheGeoNoticeOnce() {
        val main = Screens.launchMain().get()
        // The latest popup is the help tooltip showing help_msg_03.
        val tip = shadowOf(Screens.app).latestPopupWindow
        assertTrue(tip.isShowing)
        assertEquals(main.getString(R.string.help_msg_03), (tip.contentView as TextView).text)

        // Tapping the tooltip closes it, marks the geodata notice as shown and opens that notice.
        tip.contentView.performClick()
        Screens.idle()
        assertFalse(tip.isShowing)
        assertTrue(App.isAlreadyShowGeoInfo)
        val notice = Screens.dialog()!!
        assertEquals(main.getString(R.string.info_108), shadowOf(notice).message)
        // The neutral button is Cancel; it closes the notice without starting any activity.
        val cancel = notice.getButton(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(main.getString(R.string.cancel), cancel.text)
        cancel.performClick()
        Screens.idle()
        assertFalse(notice.isShowing)
        assertNull(shadowOf(main).nextStartedActivity)

        // Moves the clock on 11 s, so the remaining tooltips close by time; the notice with that
        // message must still have been shown only once.
        Screens.idle(11_000)    // the other two close by time, and no notice follows
        assertEquals(1, ShadowDialog.getShownDialogs().count { shadowOf(it as AlertDialog).message == shadowOf(notice).message })

        // Opening the notice directly, its negative button opens the privacy policy page in a
        // browser with ACTION_VIEW.
        main.showGeodataTargetingInfo()
        Screens.dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Screens.idle()
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://app-maker.example/app/manual/privacy_policy.html", browser.dataString)
    }

    @Test
    fun offlineNoticeShowsOnceTheSplashEnds() {
        // With no connection, single() requires exactly one dialog titled notice, with the
        // info_001 message and an OK button.
        Screens.prepare(online = false)
        val main = Screens.launchMain().get()
        val notice = ShadowDialog.getShownDialogs().map { it as AlertDialog }
                .single { shadowOf(it).title == main.getString(R.string.notice) }
        assertEquals(main.getString(R.string.info_001), shadowOf(notice).message)
        assertEquals("OK", notice.getButton(AlertDialog.BUTTON_POSITIVE).text)
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertFalse(notice.isShowing)
    }
}
