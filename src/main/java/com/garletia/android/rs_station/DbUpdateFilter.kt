/*
 * Predicate that lets only true values through, so false is dropped.
 */
package com.garletia.android.rs_station

import io.reactivex.functions.Predicate

internal object DbUpdateFilter : Predicate<Boolean> {
    override fun test(on: Boolean) = on
}
