/*
 * Loads the station list under the saved filter. applyListData reads the stored conditions into
 * parameter and publishes the matching WHERE clause on registerWhereSql. The subscriber hands that
 * clause back to handleFilterQuery, which queries RsDB with the same parameter's memo, stamp and
 * data. It then publishes whether any condition is active, which decides the colour of the filter
 * button.
 */
package com.garletia.android.rs_station

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * 駅リスト: 保存された絞り込み条件で駅を読み込む
 */
class PresenterList {
    private val parameter = FilterParameter()
    private val changeFilterMode: PublishSubject<Boolean> = PublishSubject.create()
    private val selectedCount: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    // 購読が別スレッドで後から始まるので、最新の条件を保持する
    private val registerWhereSql: BehaviorSubject<String> = BehaviorSubject.create()

    /**
     * The getters hand out the private subjects and parameter themselves, so callers can subscribe
     * and emit on them.
     */
    fun getParameter(): FilterParameter = parameter
    fun getChangeFilterMode(): PublishSubject<Boolean> = changeFilterMode
    fun getSelectedCount(): BehaviorSubject<Int> = selectedCount
    fun getRegisterWhereSql(): BehaviorSubject<String> = registerWhereSql

    // 保存された条件を読み込み、WHERE句を発行する
    fun applyListData() {
        parameter.load()
        val where = parameter.getWhereStr()
        registerWhereSql.onNext(if (where.isEmpty()) "" else "WHERE $where")
    }

    // 条件に合う駅を読み込み、条件の有無(フィルターボタンの色)を通知する
    fun handleFilterQuery(whereSql: String, rsTotal: Int) {
        // Relies on applyListData having loaded parameter first; otherwise memo, stamp and data
        // come from a fresh FilterParameter. The count is only logged here.
        val count = RsDB.getInstance().getStationRowIdList(whereSql, parameter.memo, parameter.stamp, parameter.data)
        XLog.d("PresenterList", "filtered $count / $rsTotal")
        // true when there is a WHERE clause or the memo or stamp flag is set; with no saved
        // condition the clause is "" and the flag is false.
        changeFilterMode.onNext(whereSql.isNotEmpty() || parameter.memo || parameter.stamp)
    }
}
