/*
 * Predicate that passes only true values, dropping every false emission.
 */
package com.garletia.android.rs_station

import io.reactivex.functions.Predicate

internal object AllowedStorageFilter : Predicate<Boolean> {
    override fun test(on: Boolean) = on
}
