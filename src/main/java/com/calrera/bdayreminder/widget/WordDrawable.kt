package com.calrera.bdayreminder.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A button's word, drawn in dark bold letters on the middle of its bounds (a word wider than them
 * runs over their sides), for a button whose art is a placeholder.
 */
class WordDrawable(private val word: String) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF212121.toInt()
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    override fun draw(canvas: Canvas) {
        // Size follows height alone, e.g. 100px tall gives 40px text. Width plays no part.
        paint.textSize = bounds.height() / 2.5f
        canvas.drawText(word, bounds.exactCenterX(), bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint)
    }

    /**
     * Alpha and the colour filter act on the text paint, the only thing drawn.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Only the letters are painted, so the rest stays see-through.
     */
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
