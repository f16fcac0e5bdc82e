/*
 * When the animation ends, hides the list view and shows the text view; the change is posted to
 * the list view's queue rather than done inside the callback.
 */
package com.garletia.android.rs_station

import android.view.View
import android.view.animation.Animation
import android.widget.ListView
import android.widget.TextView

class ShowStationListAnimationListener(private val lv: ListView,
                                       private val tv: TextView) : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        lv.post {
            lv.visibility = View.GONE
            tv.visibility = View.VISIBLE
        }
    }
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationStart(animation: Animation) {}
}
