package com.garletia.android.rs_station

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

class PresenterDetail() {
    /**
     * New subscribers receive the latest memo. isStamped starts false.
     */
    var memo: Subject<String> = BehaviorSubject.create<String>()
    var isStamped: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    var memoText = ""
}
