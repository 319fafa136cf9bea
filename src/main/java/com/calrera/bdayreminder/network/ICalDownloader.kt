package com.calrera.bdayreminder.network

import java.net.URL

/**
 * Downloads an iCalendar feed (the Facebook birthday calendar) as text; a failed download throws.
 */
class ICalDownloader(private val url: String) {

    fun fetch(): String = URL(url).readText()
}
