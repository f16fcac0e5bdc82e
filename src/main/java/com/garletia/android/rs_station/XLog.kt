/*
 * Sends debug messages to android.util.Log; one overload takes the caller's tag and the other uses
 * the fixed tag "RsStation".
 */
package com.garletia.android.rs_station

import android.util.Log

/**
 * アプリ共通のログ出力 (android.util.Log へ書き出す)
 */
object XLog {
    private const val TAG = "RsStation"

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }
}
