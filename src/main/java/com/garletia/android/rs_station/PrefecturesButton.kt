/*
 * Text button with a check state. setCheck shows or hides the check image and switches the text
 * between two colors. The colors are resolved once at construction from the given context, which
 * must be non-null.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

class PrefecturesButton constructor(context: Context?) : RelativeLayout(context) {
    private var layout: View
    private var textView: TextView
    private var checkMark = false

    /**
     * These are resolved color values, not resource IDs, so later theme or resource changes are
     * not picked up.
     */
    private var defaultColorNum = ContextCompat.getColor(context!!, R.color.colorMarkIcon)
    private var checkColorNum = ContextCompat.getColor(context!!, R.color.checkColorMarkIcon)

    fun setText(text: String) {
        textView.text = text
    }

    fun setSize(fontSize: Float) {
        textView.textSize = fontSize
    }

    fun setCheck(checkFlg: Boolean) {
        checkMark = checkFlg
        val checkView = layout.findViewById<ImageView>(R.id.prefectures_btn_check)
        checkView.visibility = if (checkFlg) VISIBLE else GONE
        textView.setTextColor(
            if (checkFlg) checkColorNum else defaultColorNum
        )
    }

    val isCheck: Boolean
        get() = checkMark

    init {
        layout = LayoutInflater.from(context).inflate(R.layout.prefectures_btn, this)
        textView = layout.findViewById(R.id.prefectures_text)
    }
}
