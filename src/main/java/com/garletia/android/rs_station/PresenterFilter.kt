/*
 * Tracks the filter conditions being edited and reports their effects through subjects. Each edit
 * goes through checkValid, which marks the filter dirty, publishes whether any condition is set
 * and asks for a recount. Whoever subscribes to requestMakeFilterQuery then calls
 * handleFilterQuery. That method builds the WHERE clause from the same parameter, counts the
 * matching rows in RsDB and publishes the count on searchedCount.
 */
package com.garletia.android.rs_station

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * 絞り込み条件の編集: 変更のたびに該当件数を数え直す
 */
class PresenterFilter {
    val parameter = FilterParameter()
    /**
     * Set to true only by checkValid and never cleared in this class.
     */
    var isDirty = false
    val searchText: PublishSubject<String> = PublishSubject.create()
    val validFilter: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    // 購読が別スレッドで後から始まるので、最後の要求を保持する
    val requestMakeFilterQuery: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val searchedCount: PublishSubject<Int> = PublishSubject.create()

    // 条件が変わった: 消去ボタンの有効/無効を決め、件数の再計算を求める
    fun checkValid() {
        isDirty = true
        validFilter.onNext(parameter.getWhereStr().isNotEmpty() || parameter.memo || parameter.stamp)
        requestMakeFilterQuery.onNext(true)
    }

    /**
     * Unlike checkValid, this only asks for a recount: isDirty and validFilter stay as they were.
     */
    fun changedMemoOrRatingSwitch() {
        requestMakeFilterQuery.onNext(true)
    }

    fun initParameter() {
        parameter.clear()
    }

    fun handleFilterQuery() {
        val where = parameter.getWhereStr()
        // An empty condition passes "" so the query never gets a bare "WHERE"; memo, stamp and
        // data travel separately from the SQL text.
        val count = RsDB.getInstance().getStationRowIdList(if (where.isEmpty()) "" else "WHERE $where",
                parameter.memo, parameter.stamp, parameter.data)
        searchedCount.onNext(count)
    }
}
