/*
 * Combines two Boolean flags, yielding true only when both are true.
 */
package com.garletia.android.rs_station

import io.reactivex.functions.BiFunction

internal object CanGetCurrentLocationCombiner : BiFunction<Boolean, Boolean, Boolean> {
    // 両方OKのとき、現在地の取得が開始できる
    override fun apply(v1: Boolean, v2: Boolean) = v1 && v2
}
