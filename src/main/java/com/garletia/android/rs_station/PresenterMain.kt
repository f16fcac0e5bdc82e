/*
 * Holds the main screen's state as Rx subjects; the methods are thin setters. The three permission
 * subjects start empty, so subscribers get nothing until the first allow call. preparedMap,
 * changeFindMode and clusteringMode start at false. becameIdle and dbUpdate are fire-once events
 * without replay, while newsFeedUpdate keeps its latest value.
 */
package com.garletia.android.rs_station

import com.google.android.gms.maps.model.CameraPosition
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * メイン画面の状態 (権限、地図の準備、検索モード、クラスタリング、更新通知)
 */
class PresenterMain {
    val allowedGps: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val allowedStorage: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val allowedBgLocation: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val preparedMap: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    // true: 地域リスト表示中
    val changeFindMode: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val changeAutoSearch: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val clusteringMode: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val becameIdle: PublishSubject<CameraPosition> = PublishSubject.create()
    val dbUpdate: PublishSubject<Boolean> = PublishSubject.create()
    // 画面の購読より先に届くことがあるので、最新の状態を保持する
    val newsFeedUpdate: BehaviorSubject<Boolean> = BehaviorSubject.create()

    fun allowGps(on: Boolean) {
        allowedGps.onNext(on)
    }

    // セットアップは一度だけ: 同じ値は再通知しない
    fun allowStorage(on: Boolean) {
        // value is null before the first call, so the first call always emits, true or false;
        // later calls with the same value are dropped.
        if (allowedStorage.value != on) allowedStorage.onNext(on)
    }

    fun allowBgLocation(on: Boolean) {
        allowedBgLocation.onNext(on)
    }

    fun prepareMap(on: Boolean) {
        preparedMap.onNext(on)
    }

    fun tapFind() {
        // The subject is created with false, so value is set here; each call flips the place-list
        // mode.
        changeFindMode.onNext(!changeFindMode.value!!)
    }

    /**
     * Always sets false, whatever the current mode is.
     */
    fun hidePlaceList() {
        changeFindMode.onNext(false)
    }
}
