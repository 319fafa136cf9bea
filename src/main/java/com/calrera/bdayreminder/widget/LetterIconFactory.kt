package com.calrera.bdayreminder.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

/**
 * A round icon in one colour with a person's initial letters drawn in white on it.
 */
class LetterIconFactory private constructor(private val text: String, color: Int) : ShapeDrawable(OvalShape()) {
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    init {
        // The oval's fill comes from the shape's own paint. The letter uses textPaint.
        paint.color = color
    }

    // No size of its own: an ImageView stretches it to its bounds (with 0, it would draw nothing).
    override fun getIntrinsicWidth() = -1

    override fun getIntrinsicHeight() = -1

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val r = bounds
        // The text is half the shorter side, e.g. 96×96 bounds give 48px letters.
        textPaint.textSize = Math.min(r.width(), r.height()) / 2f
        // ascent is negative, so shifting by -(descent+ascent)/2 centres the glyphs vertically.
        canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    class Builder {
        /**
         * Only the first character is drawn, and empty text draws no letter.
         */
        fun build(text: String, color: Int) = LetterIconFactory(text.take(1), color)
    }

    companion object {
        fun builder() = Builder()
    }
}
