/*
 * Shows a web page inside the app. onCreate reads the URL from the launching intent, warns when
 * App.networkConnection is negative, configures the WebView, wires the header buttons, and then
 * loads the URL if URLUtil accepts it. The WebViewClient callbacks drive a red progress bar and
 * enable or grey out the back and forward arrows as each page starts and finishes. The
 * WebChromeClient feeds the load percentage into the same bar. setWebView must run before
 * setupObservers and doLoading, because both use the lateinit webView.
 */
package com.garletia.android.rs_station

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.jakewharton.rxbinding2.view.RxView

/**
 * Webブラウザ起動
 */
class ActivityWeb : CommonActivity() {
    companion object {
        const val TAG = "ActivityWeb"
    }

    private lateinit var webView: WebView
    /**
     * This is replaced only when the intent carries extras.
     */
    private var url: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // Extraデータを取得
        intent.extras?.let {
            // The !! throws if extras exist but hold no GOOGLE_URL string.
            url = it.getString("GOOGLE_URL")!!
        }

        // The toast is only a warning, so setup and loading still continue without a connection.
        if (App.networkConnection < 0) {
            // ネットワーク未接続の場合、メッセージを表示
            val mes: String = resources.getString(R.string.info_034)
            Toast.makeText(this, mes, Toast.LENGTH_LONG).show()
        }
        // アクティビティ表示
        setWebView()

        // オブザーバの構築と起動
        setupObservers()

        // ロードの実行
        doLoading()
    }

    /**
     * アクティビティのFinish処理で、アニメーションをする
     */
    override fun finish() {
        super.finish()
        // アニメーション（下へ退出）
        overridePendingTransition(R.anim.none, R.anim.bottom_out)
    }

    /**
     * WebViewの初期化
     */
    private fun setWebView() {
        val progressLine = findViewById<ProgressBar>(R.id.web_progress)
        // プログレスカラーを設定
        progressLine.progressDrawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)

        // This assignment initialises the lateinit field that the click handlers and doLoading
        // rely on.
        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // DOMストレージ有効化
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // View.VISIBLE（表示） / View.INVISIBLE（非表示） / View.GONE（非表示）
                super.onPageStarted(view, url, favicon)
                progressLine.visibility = View.VISIBLE
                progressLine.progress = 0
                // Both arrows are disabled while a page loads, and onPageFinished re-enables them
                // from the WebView history.
                setAttrGoForward(false)
                setAttrGoBack(false)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressLine.visibility = View.GONE
                // For example, after following one link from the first page, canGoBack is true and
                // canGoForward is false, so only the left arrow turns white.
                setAttrGoForward(webView.canGoForward())
                setAttrGoBack(webView.canGoBack())
            }
        }
        // WebChromeClientを入れるとプログレスが出る
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // newProgress runs from 0 to 100 and continues from the 0 set in onPageStarted.
                progressLine.progress = newProgress
            }
        }
    }

    /**
     * [VS]----- Observers
     */
    private fun setupObservers() {
        // 戻るボタン
        val s1 = RxView.clicks(findViewById<ImageView>(R.id.web_header_back)).subscribe {
            finish()
        }
        // 前ページへ
        val backBtn = findViewById<ImageView>(R.id.web_header_left)
        val s2 = RxView.clicks(backBtn).subscribe {
            webView.goBack()
        }
        // 次ページへ
        val forwardBtn = findViewById<ImageView>(R.id.web_header_right)
        val s3 = RxView.clicks(forwardBtn).subscribe {
            webView.goForward()
        }

        // 前後ボタンは非表示
        backBtn.visibility = View.GONE
        forwardBtn.visibility = View.GONE

        // disposal処理を追加
        disposeBag.addAll(s1, s2, s3)
    }

    /**
     * [VE]----- Observers
     */

    // WEBページ読み込み
    private fun doLoading() {
        XLog.d(TAG, "ローディング:\n$url")
        // With an invalid URL nothing is loaded, and the view stays blank apart from the short
        // toast.
        if (URLUtil.isValidUrl(url)) {
            // URLがvalidの場合
            webView.loadUrl(url)
        } else {
            // URLが不正な場合はメッセージを表示
            Toast.makeText(
                this, resources.getString(R.string.url_incorrect),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // 戻るボタンの制御
    private fun setAttrGoBack(enable: Boolean) {
        val btn = findViewById<ImageView>(R.id.web_header_left)
        btn.isEnabled = enable
        // Light gray marks the arrow as disabled and white as enabled, and SRC_IN repaints the
        // icon's pixels with that colour while keeping its shape.
        var colorId : Int = R.color.colorLightGray
        if (enable) colorId = R.color.colorWhite
        btn.setColorFilter(ContextCompat.getColor(this, colorId), PorterDuff.Mode.SRC_IN)
    }

    // 次のボタンの制御
    private fun setAttrGoForward(enable: Boolean) {
        // This mirrors setAttrGoBack for the right-hand arrow.
        val btn = findViewById<ImageView>(R.id.web_header_right)
        btn.isEnabled = enable
        var colorId : Int = R.color.colorLightGray
        if (enable) colorId = R.color.colorWhite
        btn.setColorFilter(ContextCompat.getColor(this, colorId), PorterDuff.Mode.SRC_IN)
    }
}
