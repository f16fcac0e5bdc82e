/*
 * Holds detail-screen state: a memo stream that replays its latest value, a stamped flag starting
 * false, and a separate plain memo string.
 */
package com.garletia.android.rs_station

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

class PresenterDetail() {
    /**
     * A BehaviorSubject hands its latest memo to each new subscriber. It is not linked to
     * memoText.
     */
    var memo: Subject<String> = BehaviorSubject.create<String>()
    private val stamped: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private var memoText = ""

    fun isStamped(): BehaviorSubject<Boolean> = stamped
    fun getMemoText(): String = memoText
    fun setMemoText(text: String) {
        memoText = text
    }
}
