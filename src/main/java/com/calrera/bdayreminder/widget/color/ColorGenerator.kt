/*
 * Hands out a random colour from a fixed palette of fourteen values, drawn anew on every get.
 */
package com.calrera.bdayreminder.widget.color

import java.util.Random

/**
 * Picks background colours for letter icons from a fixed palette.
 */
class ColorGenerator private constructor(private val colors: List<Int>) {
    private val random = Random()

    fun get(): Int = colors[random.nextInt(colors.size)]

    companion object {
        /**
         * The literals exceed Int, so Kotlin types them as Long; toInt keeps their bit pattern.
         */
        val MATERIAL = ColorGenerator(listOf(
                0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6, 0xff4fc3f7,
                0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65, 0xffa1887f, 0xff90a4ae
        ).map { it.toInt() })
    }
}
