package com.calrera.bdayreminder.network

import java.net.URL

/**
 * Downloads an iCalendar feed (the Facebook birthday calendar) as text; a failed download throws.
 * The import screen hands over the link without its scheme (`www.facebook.com/ical/b.php?...`): such a
 * link is fetched, path and query kept, from the Facebook site's address, the system property
 * "facebook.site.url" that the screen also reads. A full URL is fetched as it is.
 */
class ICalDownloader(private val url: String) {

    fun fetch(): String = (if ("://" in url) URL(url) else URL(URL(siteUrl), "/" + url.substringAfter('/'))).readText()

    private val siteUrl: String get() = System.getProperty("facebook.site.url", "https://www.facebook.com/")
}
