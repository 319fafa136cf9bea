/*
 * Draws a drawable into a new ARGB_8888 bitmap of the given size. It returns null if creating the
 * bitmap or drawing throws.
 */
package com.calrera.bdayreminder.calendar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

fun Drawable.drawableToBitmap(width: Int, height: Int): Bitmap? {
    var bitmap: Bitmap? = null

    try {
        bitmap = Bitmap.createBitmap((width), (height), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The drawable keeps these new bounds after the call returns.
        setBounds(0, 0, width, height)
        draw(canvas)
    } catch (e: Exception) {
        bitmap = null
    }
    return bitmap
}
