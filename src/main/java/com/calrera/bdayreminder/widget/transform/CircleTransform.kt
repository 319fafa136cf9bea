/*
 * Picasso transformation that centre-crops a picture to a square and paints it through a circular
 * mask.
 */
package com.calrera.bdayreminder.widget.transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops a loaded picture to the largest centred circle.
 */
class CircleTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // Centre crop: a 400×300 picture gives size 300 and offsets 50 and 0.
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        // createBitmap can return the source itself when the crop covers all of it, and recycling
        // it then would ruin the square before it is drawn.
        if (square != source) {
            source.recycle()
        }
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        square.recycle()
        return result
    }

    override fun key() = "circle"
}
