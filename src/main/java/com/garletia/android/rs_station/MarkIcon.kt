/*
 * Shows an image icon whose tint reflects two states: an enabled flag kept on the inner ImageView,
 * and a check flag kept in checkMark. setCheck and setEnable both recompute the tint from these
 * two states and the stored color resource IDs. setCheck also shows or hides the check-mark view.
 * When disabled, a fixed disable tint wins. The check flag is still recorded while disabled, so
 * re-enabling restores the checked look.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

class MarkIcon(context: Context?) : RelativeLayout(context) {
    private val layout: View
    private val image: ImageView
    /**
     * These hold color resource IDs, not resolved colors; they are resolved through ContextCompat
     * each time a tint is applied.
     */
    private var colorResourceID = R.color.colorDarkGray
    private var checkColorResourceID = R.color.checkColorMarkIcon
    private var checkMark = false

    fun setImage(resourceId: Int) {
        image.setImageDrawable(context.getDrawable(resourceId))
    }

    fun changeBackground(resourceId: Int) {
        image.background = context.getDrawable(resourceId)
    }

    fun setColor(colorID: Int) {
        // The new color is stored and applied at once, whatever the check or enable state. Later
        // it is used only when the icon is enabled and unchecked.
        colorResourceID = colorID
        image.setColorFilter(
            ContextCompat.getColor(context, colorID),
            PorterDuff.Mode.SRC_IN
        )
    }

    val isEnable: Boolean
        get() = image.isEnabled

    fun setEnable(enableFlg: Boolean) {
        image.isEnabled = enableFlg
        if (enableFlg) {
            // Replaying the saved flag restores the check-mark visibility and tint that were
            // hidden while disabled.
            setCheck(checkMark)
            image.setColorFilter(
                ContextCompat.getColor(
                    context,
                    if (isCheck) checkColorResourceID else colorResourceID
                ), PorterDuff.Mode.SRC_IN
            )
        } else {
            image.setColorFilter(
                ContextCompat.getColor(context, R.color.colorDisable),
                PorterDuff.Mode.SRC_IN
            )
            val checkView = layout.findViewById<ImageView>(R.id.mark_icon_check)
            // Only the check view is hidden here; checkMark keeps its value for the next enable.
            checkView.visibility = GONE
        }
    }

    fun setCheck(checkFlg: Boolean) {
        checkMark = checkFlg
        // While disabled, only the flag is stored, so the disable tint and hidden mark stay until
        // setEnable(true).
        if (image.isEnabled) {
            val checkView = layout.findViewById<ImageView>(R.id.mark_icon_check)
            checkView.visibility = if (checkFlg) VISIBLE else GONE
            image.setColorFilter(
                ContextCompat.getColor(
                    context,
                    if (checkFlg) checkColorResourceID else colorResourceID
                ), PorterDuff.Mode.SRC_IN
            )
        }
    }

    val isCheck: Boolean
        get() = checkMark

    val color: Int
        get() = colorResourceID

    init {
        // With a non-null root, inflate attaches the layout to this view and returns that root, so
        // lookups search the inflated children.
        layout = LayoutInflater.from(context).inflate(R.layout.mark_icon, this)
        image = layout.findViewById(R.id.mark_icon)
    }
}
