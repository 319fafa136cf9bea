/*
 * Strips all whitespace, e.g. " 555 12 34" becomes "5551234".
 */
package com.calrera.bdayreminder.calendar

fun String.removeWhitespace() = replace("\\s".toRegex(), "")
