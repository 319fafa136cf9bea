/*
 * Picasso transformation that redraws a picture at its full size with rounded corners.
 */
package com.calrera.bdayreminder.widget.transform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Rounds the corners of a loaded picture; the radius is given in dp.
 */
class RoundedCornersTransformation(context: Context, radiusDp: Int) : Transformation {
    /**
     * Converts dp to pixels: 8 dp at density 2.0 gives a 16 px radius.
     */
    private val radius = radiusDp * context.resources.displayMetrics.density

    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(result).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)
        // Picasso expects the source to be recycled once a new bitmap is returned; the result
        // already holds the drawn pixels.
        source.recycle()
        return result
    }

    /**
     * The radius is part of the key, so cached results of different radii stay apart.
     */
    override fun key() = "rounded(radius=$radius)"
}
