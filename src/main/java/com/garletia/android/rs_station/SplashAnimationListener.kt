/*
 * Ends the splash: when its animation ends, it removes and hides the splash, warns if there is no
 * connection, shows the header, resumes the map and checks for a database update, emitting to the
 * presenter when one exists.
 */
package com.garletia.android.rs_station

import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import com.afollestad.materialdialogs.MaterialDialog

class SplashAnimationListener(private val main: ActivityMain,
                              private val splash: LinearLayout) : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        splash.animation = null
        splash.visibility = View.GONE
        // 通信状況表示
        if (App.networkConnection < 0) { // 通信NGのときだけ
            MaterialDialog.Builder(main)
                    .title(main.resources.getString(R.string.notice))
                    .content(main.resources.getString(R.string.info_001))
                    .positiveText("OK")
                    .iconRes(R.mipmap.ic_information_outline).limitIconToDefaultSize()
                    .show()
        }

        val header: LinearLayout = main.findViewById(R.id.main_header) // ヘッド領域
        header.visibility = View.VISIBLE

        // Skipped when mapView has not been set.
        main.mapView?.onResume()

        // アップデートチェック
        PresenterInfo.checkRsDbUpdate { isDbUpdate ->
            // アップデートがあったらupdateイベントを発行
            if (isDbUpdate) {
                // Only a true result emits; nothing is sent when no update exists.
                main.presenter.dbUpdate.onNext(true)
                XLog.d("RsDB_Main", "RsDBアップデーター有り")
            }
        }

    }

    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationStart(animation: Animation) {}
}
