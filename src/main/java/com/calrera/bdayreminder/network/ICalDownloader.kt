package com.calrera.bdayreminder.network

import com.calrera.bdayreminder.ui.facebook.FacebookImportActivity
import java.net.URL

/**
 * Downloads an iCalendar feed (the Facebook birthday calendar) as text; a failed download throws.
 * The import screen hands over the link without its scheme (`www.facebook.com/ical/b.php?...`): such a
 * link is fetched, path and query kept, from the Facebook site's address, the system property
 * "facebook.site.url" that the screen reads. A full URL is fetched as it is.
 */
class ICalDownloader(private val url: String) {

    fun fetch(): String = (if ("://" in url) URL(url) else URL(URL(FacebookImportActivity.siteUrl), "/" + url.substringAfter('/'))).readText()
}
