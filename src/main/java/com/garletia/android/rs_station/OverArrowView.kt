/*
 * Draws a filled circle centered in the view, with an optional arrow icon on top. setR sets the
 * radius in dp and whether the icon shows, then requests a redraw. isTop picks the down icon when
 * true and the up icon otherwise. setTop only stores the flag, so the change appears at the next
 * draw.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

class OverArrowView : View {
    private var isTop = false
    private var rDp = 0
    private var showIcon = false

    fun isTop(): Boolean {
        return isTop
    }

    fun setTop(top: Boolean) {
        isTop = top
    }

    fun setR(rDp: Int, showIcon: Boolean) {
        this.rDp = rDp
        this.showIcon = showIcon
        // Invalidating makes the new radius and icon flag take effect immediately.
        invalidate()
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val aPaint = Paint()
        aPaint.isFilterBitmap = true
        aPaint.color = ContextCompat.getColor(context, R.color.colorArrowIcon)
        aPaint.style = Paint.Style.FILL
        val w = width / 2
        val h = height / 2
        // The radius is given in dp and converted to pixels; a radius of 0 draws nothing visible.
        canvas.drawCircle(w.toFloat(), h.toFloat(), App.Dp2Px(rDp.toFloat()), aPaint)
        if (showIcon) {
            val img = BitmapFactory.decodeResource(
                context.resources,
                if (isTop) R.drawable.ic_down_button else R.drawable.ic_up_button
            )
            // decodeResource returns null when the resource cannot be decoded, so the icon is
            // skipped then.
            if (img != null) {
                val matrix = Matrix().apply {
                    val size = App.Dp2Px(16f)
                    // Scaling by size / width makes the icon size dp wide. For example, if 16dp is
                    // 48 px and the bitmap is 96 px wide, the scale is 0.5. The translate then
                    // puts its top-left at (w-24, h-24), centering it.
                    val scale = size / img.width
                    postScale(scale, scale)
                    val halfPos = size / 2
                    postTranslate(w - halfPos, h - halfPos)
                }
                canvas.drawBitmap(img, matrix, aPaint)
            }
        }
    }

    init {
        // This makes sure onDraw is invoked for this view.
        setWillNotDraw(false)
        // The init block runs after the field initializer, so a new view starts with isTop true
        // and shows the down icon.
        isTop = true
    }
}
