/*
 * Consumer of Boolean values that ignores every value it receives.
 */
package com.garletia.android.rs_station

import io.reactivex.functions.Consumer

internal object AllowGpsChangeConsumer : Consumer<Boolean> {
    override fun accept(b: Boolean) {
        // 何もしない
    }
}
