/*
 * Waits for a layout pass that gives the view a nonzero measured size, then unregisters itself and
 * asks ActivityMain to show the help popup, so it shows once.
 */
package com.garletia.android.rs_station

import android.view.View
import android.view.ViewTreeObserver

/**
 * ヘルプアイコンタップ説明
 */
class AfterMeasuredShowHelpListener(private val view: View, private val main: ActivityMain) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // レイアウトが終わったら消す
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            XLog.d("ActivityMain", "afterMeasured !!!")
            main.showHelpPopup()
        }
    }
}
