/*
 * Robolectric tests of the settings screen (ActivityInfo) opened from the main header. They cover
 * the counts taken from the station and user databases, and the switches stored in App and shared
 * preferences. They also cover the buttons that start the system's app details, the market and the
 * help page. Further tests check backup and restore of the user database on external storage, the
 * storage-permission gate, App.getPathFromUri on an empty cursor, and a station database update
 * that the server offers. The After hook restarts the server because one test stops it;
 * TestServer.start returns at once while the process is still alive.
 */
package com.garletia.android.rs_station

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Set by openSettings or by a test directly; Screens.close needs it as the parent that
     * receives the settings screen's result.
     */
    private lateinit var main: ActivityController<ActivityMain>

    @Before
    fun prepare() = Screens.prepare()

    @After
    fun serverBack() = TestServer.start()

    private fun openSettings(): ActivityController<ActivityInfo> {
        main = Screens.launchMain()
        Screens.click(main.get(), R.id.main_header_setting)
        return Screens.open(main, ActivityInfo::class.java)
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun settingsShowTheCountsAndStoreTheSwitches() {
        // One stamp for "a" and memos for "a" and "b" give 2 visited stations and 1 stamped
        // station in the counts below.
        RsMyDB.instance.insertStamp("a", 1)
        RsMyDB.instance.insertMemo("a", "memo", 1, 1)
        RsMyDB.instance.insertMemo("b", "memo", 2, 9)
        val settings = openSettings()
        val info = settings.get()
        assertEquals("Roadside Station data: 2020/3/9", text(info, R.id.info_db_version))
        assertEquals("1.0 - R01", text(info, R.id.info_app_version))
        assertEquals("49 stations", text(info, R.id.info_station_point))
        assertEquals("2 stations", text(info, R.id.info_my_visit_point))
        assertEquals("1 stations", text(info, R.id.info_my_stamped_point))

        info.findViewById<Switch>(R.id.info_auto_search_sw).performClick()
        info.findViewById<Switch>(R.id.info_list_tap_mode_sw).performClick()
        // The ad-hide switch only writes the AD_HIDE preference; App.isAdHide stays false, so the
        // banner is still visible after the return below.
        info.findViewById<Switch>(R.id.info_ad_hide_sw).performClick()
        assertTrue(App.isAutoSearch)
        assertTrue(App.isListTapDetail)
        assertTrue(info.getSharedPreferences("AD_HIDE", Context.MODE_PRIVATE).getBoolean("AD_HIDE", false))
        assertFalse(App.isAdHide)

        Screens.click(info, R.id.info_app_version_btn)
        // The version button starts its activity through the application context, so the app's
        // shadow sees it; the help page is started from the activity itself.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(Screens.app).nextStartedActivity.action)
        Screens.click(info, R.id.info_app_eveluate)
        assertEquals("market://details?id=com.garletia.android.rs_station", shadowOf(Screens.app).nextStartedActivity.dataString)
        Screens.click(info, R.id.info_app_help)
        assertEquals("https://app-manual.example/manual/rs_station_en.html", shadowOf(info).nextStartedActivity.dataString)

        Screens.click(info, R.id.info_header_return)
        Screens.close(settings, main)
        val cross = main.get().findViewById<ImageView>(R.id.main_map_cross)
        // After the switches change, the main screen's cross carries a white SRC_IN tint.
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(info, R.color.colorWhite), PorterDuff.Mode.SRC_IN), cross.colorFilter)
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.ad_view_container).visibility)
        // A new settings screen shows auto search still on, so the switch outlives the screen that
        // changed it.
        assertTrue(openSettings().get().findViewById<Switch>(R.id.info_auto_search_sw).isChecked)
    }

    @Test
    fun backupAndRestoreCopyTheMemosAndStamps() {
        val info = openSettings().get()
        // Opens the backup/restore chooser and picks an item: 0 backs up, 1 restores.
        fun choose(item: Int) {
            Screens.click(info, R.id.info_backup_restore)
            shadowOf(Screens.dialog()!!).clickOnItem(item)
            Screens.idle()
        }
        // A restore also asks for confirmation with the back_restore_06 message; the positive
        // button goes ahead.
        fun restore() {
            choose(1)
            val caution = Screens.dialog()!!
            assertEquals(info.getString(R.string.back_restore_06), shadowOf(caution).message)
            caution.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Screens.idle()
        }
        // Removing the backup file first makes the first restore fail with back_restore_05,
        // whatever earlier runs left on storage.
        File(Environment.getExternalStorageDirectory(), "RsStation/MyRS.db").delete()
        restore()
        assertEquals(info.getString(R.string.back_restore_05), Screens.toast())

        RsMyDB.instance.insertStamp("a", 1)
        choose(0)
        assertEquals(info.getString(R.string.back_restore_03), Screens.toast())
        RsMyDB.instance.deleteStamp("a")
        // Refreshes the counts so the deleted stamp shows as 0 before the restore brings it back.
        info.showMyDbInformation()
        assertEquals("0 stations", text(info, R.id.info_my_stamped_point))
        restore()
        assertEquals(info.getString(R.string.back_restore_04), Screens.toast())
        assertEquals("1 stations", text(info, R.id.info_my_stamped_point))
        assertTrue(RsMyDB.instance.existStamp("a"))
    }

    @Test
    fun withoutStoragePermissionBackupIsDisabled() {
        main = Screens.launchMain()
        // Denied after launch but before settings opens, so the backup button is already disabled
        // when the screen is built.
        shadowOf(Screens.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Screens.click(main.get(), R.id.main_header_setting)
        val info = Screens.open(main, ActivityInfo::class.java).get()
        assertFalse(info.findViewById<View>(R.id.info_backup_restore).isEnabled)
    }

    @Test
    fun aUriWithNoRowHasNoPath() {
        // The provider answers every query with an empty cursor with the requested columns, so
        // getPathFromUri finds no row and returns null.
        ShadowContentResolver.registerProviderInternal("media.none", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                    MatrixCursor(projection)
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        assertEquals(null, App.getPathFromUri(Uri.parse("content://media.none/1")))
    }

    @Test
    fun aNewStationDatabaseIsOfferedDownloadedAndApplied() {
        main = Screens.launchMain()
        // Settings is opened only after the launch has shown the info_035 toast.
        Screens.waitFor { Screens.toast() == main.get().getString(R.string.info_035) }
        // Opens settings and waits until the update button is visible.
        fun settingsWithUpdate(): ActivityController<ActivityInfo> {
            Screens.click(main.get(), R.id.main_header_setting)
            val settings = Screens.open(main, ActivityInfo::class.java)
            Screens.waitFor { settings.get().findViewById<View>(R.id.info_db_update_btn).visibility == View.VISIBLE }
            return settings
        }
        var settings = settingsWithUpdate()
        // With the server stopped, the download fails: the test expects the info_037 toast and an
        // unchanged database version.
        TestServer.stop()
        Screens.click(settings.get(), R.id.info_db_update_btn)
        Screens.waitFor { Screens.toast() == settings.get().getString(R.string.info_037) }
        assertEquals("Roadside Station data: 2020/3/9", text(settings.get(), R.id.info_db_version))
        Screens.click(settings.get(), R.id.info_header_return)
        Screens.close(settings, main)

        TestServer.start()
        settings = settingsWithUpdate()
        val info = settings.get()
        Screens.click(info, R.id.info_db_update_btn)
        // The progress bar shows as soon as the button is pressed, before the download ends.
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.info_progress).visibility)
        Screens.waitFor { Screens.toast() == info.getString(R.string.info_036) }
        assertEquals("Roadside Station data: 2020/4/1", text(info, R.id.info_db_version))
        assertEquals("50 stations", text(info, R.id.info_station_point))
        // A successful update hides both the update button and the progress bar, and the station
        // count becomes 50.
        assertEquals(View.INVISIBLE, info.findViewById<View>(R.id.info_db_update_btn).visibility)
        assertEquals(View.INVISIBLE, info.findViewById<View>(R.id.info_progress).visibility)

        Screens.click(info, R.id.info_header_return)
        Screens.close(settings, main)
        Screens.click(main.get(), R.id.main_map_clustering)
        // Clustering on the main screen now counts 50 stations, so the main screen uses the
        // updated database after returning.
        assertEquals("50 stations are clustered.", Screens.toast())
    }
}
