package com.garletia.android.rs_station

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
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
    fun waitFor(seconds: Int = 10, check: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < until) {
            idle()
            if (check()) return
            Thread.sleep(50)
        }
        idle()
        check(check()) { "condition not met in $seconds s" }
    }

    /** The main screen after its splash: the map prepared, the ad banner placed. */
    fun launchMain(): ActivityController<ActivityMain> {
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup().windowFocusChanged(true)
        idle(3000)
        return controller
    }

    /** The screen that [from] started, created and shown. */
    fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        val started = shadowOf(from).nextStartedActivityForResult
        check(started.intent.component!!.className == type.name) { "started ${started.intent.component}" }
        val controller = Robolectric.buildActivity(type, started.intent).setup().windowFocusChanged(true)
        idle(500)
        return controller
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    fun <T : Activity> back(child: ActivityController<T>, parent: Activity, requestCode: Int) {
        val shadow = shadowOf(child.get())
        check(child.get().isFinishing) { "the screen did not close" }
        child.pause().stop().destroy()
        shadowOf(parent).receiveResult(shadowOf(parent).nextStartedActivityForResult?.intent ?: android.content.Intent(),
                shadow.resultCode, shadow.resultIntent)
        idle(500)
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle(100)
    }
}
