/*
 * Runs the callback once, on the first layout pass that leaves the view with a nonzero measured
 * width and height; earlier passes are ignored.
 */
package com.garletia.android.rs_station

import android.view.View
import android.view.ViewTreeObserver

/**
 * レイアウト終了後にViewの初期化を開始するためのリスナー
 */
class AfterMeasuredListener(private val view: View, private val f: (View) -> Unit) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // レイアウトが終わったら消す
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            // Unregistered before f runs, so later layouts never call f again.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            f(view)
        }
    }
}
