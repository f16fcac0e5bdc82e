package com.garletia.android.rs_station

import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun prepare() = Screens.prepare()

    @Test
    fun launchShowsRegions() {
        val main = Screens.launchMain().get()
        val list = main.findViewById<ListView>(R.id.main_list)
        assertEquals(8, list.adapter.count)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_header).visibility)
    }
}
