/*
 * A ScrollView that reports how far the finger has pulled past the top or bottom edge, without
 * taking any touches away from normal scrolling. ACTION_DOWN records the start position and
 * whether an edge is reached. Each MOVE emits the distance past the edge. UP emits the final
 * distance with trigger set when it is large enough, then a reset to 0. CANCEL emits only the
 * reset. Every event is still passed to the ScrollView.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView
import io.reactivex.subjects.PublishSubject

/**
 * 上下端を越えて引っ張った量(dp)を通知する ScrollView
 * deltaDp is positive past the bottom and negative past the top; trigger is set when the finger
 * is lifted more than TRIGGER_DP past the edge.
 */
class VerticalOverScrollView : ScrollView {
    class OverScrollStatus(val deltaDp: Int, val trigger: Boolean)

    val overScrollObservable: PublishSubject<OverScrollStatus> = PublishSubject.create()

    // 端から引っ張り始めたときだけオーバーアクション可能
    var canOverAction = false
        private set

    private var startY = 0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startY = ev.y
                // true when either end is reached at finger down; it is only exposed to observers,
                // and overDp does not check it.
                canOverAction = !canScrollVertically(1) || !canScrollVertically(-1)
            }
            MotionEvent.ACTION_MOVE -> overScrollObservable.onNext(OverScrollStatus(overDp(ev.y), false))
            MotionEvent.ACTION_UP -> {
                val delta = overDp(ev.y)
                // The trigger needs more than TRIGGER_DP, so a pull of exactly 46 dp does not
                // fire.
                overScrollObservable.onNext(OverScrollStatus(delta, Math.abs(delta) > TRIGGER_DP))
                // The zero status after release lets observers put any pull indicator back to
                // rest.
                overScrollObservable.onNext(OverScrollStatus(0, false))
            }
            MotionEvent.ACTION_CANCEL -> overScrollObservable.onNext(OverScrollStatus(0, false))
        }
        return super.dispatchTouchEvent(ev)
    }

    // 指の移動量のうち、端を越えた分(dp)
    private fun overDp(y: Float): Int {
        // Positive when the finger moves up (pulling past the bottom); for example, from 400 to
        // 300 is 100 px, converted to dp by App.Px2Dp and rounded.
        val delta = Math.round(App.Px2Dp((startY - y).toInt()))
        return when {
            // Distance is reported only where the content cannot scroll further that way; moving
            // up while more content lies below gives 0.
            delta > 0 && !canScrollVertically(1) -> delta
            delta < 0 && !canScrollVertically(-1) -> delta
            else -> 0
        }
    }

    fun toTop() {
        smoothScrollTo(0, 0)
    }

    companion object {
        const val TRIGGER_DP = 46
    }
}
