/*
 * Base activity that supplies shared helpers for the app's screens: it reports whether night mode
 * is active, loads eight slide animations in onCreate for subclasses to use, and disposes every Rx
 * subscription in disposeBag when the activity is destroyed. It also plays a fixed transition when
 * the activity finishes and can show or hide the soft keyboard for a given view.
 */
package com.garletia.android.rs_station

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import io.reactivex.disposables.CompositeDisposable

open class CommonActivity: Activity() {

    companion object {
        const val TAG = "CommonActivity"
    }

    fun isDark(): Boolean {
        // Only an explicit night-mode setting returns true; an undefined night mode counts as
        // light.
        return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> true
            Configuration.UI_MODE_NIGHT_NO -> false
            else -> false
        }
    }

    // アニメーションの準備
    internal var animLeftIn: Animation? = null
    /**
     * These stay null until onCreate has run, so subclasses should only use them after
     * super.onCreate.
     */
    internal var animRightOut: Animation? = null
    internal var animRightIn: Animation? = null
    internal var animLeftOut: Animation? = null
    internal var animTopIn: Animation? = null
    internal var animTopOut: Animation? = null
    internal var animBottomIn: Animation? = null
    internal var animBottomOut: Animation? = null

    // Rx のメモリリークを防ぐ
    internal var disposeBag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The animations load after the base setup, since loading them needs a working Context.
        super.onCreate(savedInstanceState)

        animLeftIn = AnimationUtils.loadAnimation(this, R.anim.left_in)
        animRightOut = AnimationUtils.loadAnimation(this, R.anim.right_out)
        animRightIn = AnimationUtils.loadAnimation(this, R.anim.right_in)
        animLeftOut = AnimationUtils.loadAnimation(this, R.anim.left_out)
        animTopIn = AnimationUtils.loadAnimation(this, R.anim.top_in)
        animTopOut = AnimationUtils.loadAnimation(this, R.anim.top_out)
        animBottomIn = AnimationUtils.loadAnimation(this, R.anim.bottom_in)
        animBottomOut = AnimationUtils.loadAnimation(this, R.anim.bottom_out)

    }

    override fun onDestroy() {
        super.onDestroy()
        XLog.d(TAG, "onDestroy()")
        // A CompositeDisposable disposed here also disposes anything added to it later, so
        // subscriptions added after onDestroy end at once.
        disposeBag.dispose()
    }

    override fun finish() {
        // overridePendingTransition must follow finish so it replaces the default exit animation.
        super.finish()
        // 閉じるときは右へ抜けるアニメーション
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    fun showKeyboard(v: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(v, 0)
    }

    fun hideKeyboard(v: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open.
        imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

}
