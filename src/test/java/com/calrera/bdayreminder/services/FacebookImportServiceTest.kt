/*
 * Runs FacebookImportService against a local HttpServer that serves a birthday calendar and
 * profile photos. The facebook.graph.url and facebook.site.url system properties point the service
 * at this server. runService, results, persons, assertProgress and widgetRows come from
 * ImportServiceTest. The first test checks the stored friends, their photos, the user's own
 * profile taken from the feed, and that the friends show up in EventLoader and DetailActivity. The
 * second checks that an unknown key or a missing link ends in ERROR with nothing stored. The
 * server starts before and stops after each test, and the properties are cleared afterwards.
 */
package com.calrera.bdayreminder.services

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.ui.detail.DetailActivity
import com.calrera.bdayreminder.ui.event.EventListActivityTest.Companion.waitFor
import com.calrera.bdayreminder.ui.event.EventLoader
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FacebookImportServiceTest : ImportServiceTest() {

    // Facebook's birthday calendar and profile photos, served on loopback.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * Three VEVENTs joined with CRLF. The one whose UID holds 1000 matches the uid in the import
     * link and is the signed-in user.
     */
    private val feed = listOf("BEGIN:VCALENDAR", "VERSION:2.0",
            "BEGIN:VEVENT", "DTSTART:20190315", "SUMMARY:Ann Lee", "UID:b1001@facebook.com", "END:VEVENT",
            "BEGIN:VEVENT", "DTSTART:20191224", "SUMMARY:Bob Ray", "UID:b1002@facebook.com", "END:VEVENT",
            "BEGIN:VEVENT", "DTSTART:20190704", "SUMMARY:Me Myself", "UID:b1000@facebook.com", "END:VEVENT",
            "END:VCALENDAR").joinToString("\r\n")

    @Before
    fun startServer() {
        // An 8x8 JPEG encoded once and served for any path that ends in "/picture".
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        server.createContext("/") { exchange ->
            val body = when {
                // Only the exact calendar path with key k1 returns the feed; any other key gets a
                // 404.
                exchange.requestURI.toString() == "/ical/b.php?uid=1000&key=k1" -> feed.toByteArray()
                exchange.requestURI.path.endsWith("/picture") -> photo
                else -> null
            }
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // Closing the body ends the exchange, for a 404 as well.
            exchange.responseBody.use { body?.let(it::write) }
        }
        server.start()
        System.setProperty("facebook.graph.url", base)
        // The graph URL has no trailing slash, while the site URL has one.
        System.setProperty("facebook.site.url", "$base/")
    }

    @After
    fun stopServer() {
        server.stop(0)
        System.clearProperty("facebook.graph.url")
        System.clearProperty("facebook.site.url")
    }

    /** The service gets the calendar link as the import screen hands it over: without its scheme. */
    private fun import(url: String?) = runService(FacebookImportService::class.java,
            Intent(app, FacebookImportService::class.java).putExtra("facebook_sync_calendar_url", url))

    @Test
    fun importsTheBirthdaysOfTheFeedWithTheirPhotos() {
        import("www.facebook.com/ical/b.php?uid=1000&key=k1")

        assertProgress(SyncType.FACEBOOK, 3, SyncStatus.SUCCESS, "Facebook events imported")
        // persons() is read again below to compare the names.
        val (ann, bob) = persons()
        // Summaries without greeting words are names already, and are kept as they are.
        assertEquals(listOf("Ann Lee", "Bob Ray"), persons().map(Person2::name))
        // The id is the digits from the UID.
        assertEquals(listOf("1001", SyncType.FACEBOOK.code, true), listOf(ann.id, ann.source_id, ann.fromFacebook))
        // The birthday field holds the file URI of the downloaded photo, and that file must exist.
        assertTrue(File(URI(ann.birthday!!)).isFile)
        // DTSTART 20190315 is stored as "15 March" without its year, and the event does not
        // repeat.
        assertEquals(listOf("15 March/Birthday/Ann Lee/false"), ann.events!!.map { "${it.date}/${it.name}/${it.personName}/${it.repeating}" })
        assertEquals(listOf("24 December"), bob.events!!.map { it.date })
        // The signed-in user's own entry is the user profile, not a contact.
        assertEquals("Me Myself", SettingsStore.getUserInfo(app)[Person2.nameField])
        assertEquals("04 July", SettingsStore.getUserInfo(app)[Person2.birthdayField])
        assertTrue(SettingsStore.isFacebookImportEnabled(app))
        // The widget shows one row per friend, leaving out the user.
        assertEquals(2, widgetRows())

        // The friends, stored without phones or e-mails, load into the event list and the detail screen.
        assertEquals(listOf("Ann Lee", "Bob Ray"), EventLoader(app).loadInBackground().map { it.personName }.sortedBy { it })
        // The detail screen is opened for Ann's first event and loads asynchronously, so the test
        // waits for the progress bar to go.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, Intent().putExtra("newEventId", ann.events!![0].id)).setup().get()
        waitFor { detail.requireViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(listOf("Ann Lee", "15 March"), listOf(R.id.appBarPersonName, R.id.tab1).map { detail.requireViewById<TextView>(it).text.toString() })
    }

    @Test
    fun aFeedThatCannotBeDownloadedOrIsMissingEndsInError() {
        import("www.facebook.com/ical/b.php?uid=1000&key=expired")
        // The download is attempted and then fails on the 404.
        assertEquals(listOf(SyncStatus.CONNECTING, SyncStatus.ERROR), results.map { it.status })
        assertEquals("Facebook import failed", results.last().message)
        // Clearing the results lets the next run be checked on its own.
        results.clear()

        import(null)
        // With no link the service reports ERROR without ever connecting.
        assertEquals(listOf(SyncStatus.ERROR to SyncType.FACEBOOK), results.map { it.status to it.type })
        assertEquals(emptyList<Person2>(), persons())
    }
}
