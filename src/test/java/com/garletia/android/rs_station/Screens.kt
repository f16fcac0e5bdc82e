package com.garletia.android.rs_station

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.app.AlertDialog
import android.view.View
import android.widget.ListView
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Drives the app as a user and the host would: permissions, network, the main screen's launch,
 * the screens that an activity starts and the results that it gets back.
 */
object Screens {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun prepare(online: Boolean = true) {
        TestServer.start()
        // The app's singletons outlive a test; each test starts from a fresh install.
        ReflectionHelpers.getStaticField<RsDB?>(RsDB::class.java, "mySelf")?.CloseDB()
        ReflectionHelpers.getStaticField<RsMyDB?>(RsMyDB::class.java, "mySelf")?.CloseDB()
        ReflectionHelpers.setStaticField(RsDB::class.java, "mySelf", null)
        ReflectionHelpers.setStaticField(RsMyDB::class.java, "mySelf", null)
        ReflectionHelpers.setStaticField(RsDB::class.java, "totalCount", -1)
        // The host creates the content providers of the manifest; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        App.changedStampStatus = false
        App.changedStampStatusList = -1
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED)
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI")
        shadowOf(cm).setActiveNetworkInfo(if (online) wifi else null)
    }

    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Lets background work (the server, debounced queries) finish until the check holds. */
    fun waitFor(seconds: Int = 10, message: (() -> String)? = null, check: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < until) {
            idle(50)    // the looper clock moves with real time, for the delayed work of other threads' loopers
            if (check()) return
            Thread.sleep(50)
        }
        idle()
        check(check()) { "condition not met in $seconds s" + (message?.invoke() ?: "") }
    }

    /** The main screen after its splash: the map prepared, the ad banner placed. */
    fun launchMain(): ActivityController<ActivityMain> {
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup().windowFocusChanged(true)
        idle(3000)
        return controller
    }

    /** The screen that [from] started, shown while [from] waits behind it. */
    fun <T : Activity> open(from: ActivityController<out Activity>, type: Class<T>): ActivityController<T> {
        val started = shadowOf(from.get()).nextStartedActivityForResult
        check(started.intent.component!!.className == type.name) { "started ${started.intent.component}" }
        from.pause()
        val controller = Robolectric.buildActivity(type, started.intent).setup().windowFocusChanged(true)
        Thread.sleep(400)   // a person looks before typing: debounced inputs see their first value settle
        idle(500)
        requests[controller] = started.intent
        return controller
    }

    private val requests = HashMap<ActivityController<out Activity>, android.content.Intent>()

    /** Closes [child], which must be finishing, and hands its result back to [parent]. */
    fun close(child: ActivityController<out Activity>, parent: ActivityController<out Activity>) {
        val shadow = shadowOf(child.get())
        check(child.get().isFinishing) { "the screen did not close" }
        child.pause().stop().destroy()
        shadowOf(parent.get()).receiveResult(requests.remove(child), shadow.resultCode, shadow.resultIntent)
        parent.resume()
        idle(500)
    }

    /** Taps row [position] of a list as the list shows it. */
    fun tapRow(list: ListView, position: Int, id: Int = 0) {
        val row = list.adapter.getView(position, null, list)
        (if (id == 0) row else row.findViewById<View>(id)).performClick()
        idle(500)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    /** The station list opened from the main screen's list button, its rows loaded. */
    fun openList(main: ActivityController<ActivityMain>): ActivityController<ActivityList> {
        click(main.get(), R.id.main_header_to_list)
        val list = open(main, ActivityList::class.java)
        waitFor { rows(list).adapter.count > 0 || list.get().findViewById<View>(R.id.list_view_na).visibility == View.VISIBLE }
        return list
    }

    fun rows(list: ActivityController<ActivityList>): ListView = list.get().findViewById(R.id.list_view)

    /** The detail of station [rowId], opened by its row of the list (with list-tap-detail on). */
    fun openDetail(list: ActivityController<ActivityList>, rowId: Int): ActivityController<ActivityDetail> {
        tapRow(rows(list), (rows(list).adapter as ListAdapter).searchPosition(rowId))
        return open(list, ActivityDetail::class.java)
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle(100)
    }
}
