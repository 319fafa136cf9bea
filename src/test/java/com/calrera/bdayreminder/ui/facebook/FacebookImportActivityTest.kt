/*
 * Drives the Facebook import screen under Robolectric against a loopback HTTP server that serves
 * one birthday calendar. Before each activity is built, system properties point the activity's
 * site and graph URLs at that server, so the order of steps in setUp matters; tearDown clears the
 * properties and stops the server. Tests fake the WebView page lifecycle through the client the
 * activity installed. They then call the JavaScript-interface callbacks onPageDetected and
 * onCalendarUrlFound directly, and check which one of five layouts is visible after each step. The
 * import test also runs the started service with runService from ImportServiceTest and reads back
 * the stored friend with persons.
 */
package com.calrera.bdayreminder.ui.facebook

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.services.FacebookImportService
import com.calrera.bdayreminder.services.ImportServiceTest
import com.calrera.bdayreminder.sync.SyncResult
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FacebookImportActivityTest : ImportServiceTest() {
    // Facebook's site on loopback: the birthday calendar is served at the link that the page gives.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Only the exact query uid=100042&key=abc gets the calendar, so the feed link must match
        // it character for character; any other query gets a 404 with no body.
        createContext("/ical/b.php") { exchange ->
            val body = if (exchange.requestURI.query != "uid=100042&key=abc") null else listOf("BEGIN:VCALENDAR", "BEGIN:VEVENT",
                    "DTSTART:20190315", "SUMMARY:Ann Lee", "UID:b1001@facebook.com", "END:VEVENT", "END:VCALENDAR").joinToString("\r\n").toByteArray()
            // A length of -1 tells HttpServer that no body follows, which is used for the 404;
            // otherwise the byte count is sent as the fixed content length.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // use closes the response stream, which ends the exchange even when nothing is
            // written.
            exchange.responseBody.use { body?.let(it::write) }
        }
        // Port 0 lets the OS choose a free port, and the server starts during construction so that
        // site can read the bound port.
        start()
    }
    /**
     * The trailing slash matters: tests compare lastUrl with site exactly and with site +
     * "events/".
     */
    private val site = "http://127.0.0.1:${server.address.port}/"
    /**
     * The link keeps the public host and has no scheme; the stored Ann Lee in the import test
     * shows that the download still reaches the loopback server.
     */
    private val feed = "www.facebook.com/ical/b.php?uid=100042&key=abc"
    /**
     * JUnit makes a new test instance for each test, so each test gets its own controller; setUp
     * later runs it through create, start and resume.
     */
    private val controller = Robolectric.buildActivity(FacebookImportActivity::class.java)
    private lateinit var activity: FacebookImportActivity

    @Before
    fun setUp() {
        // These are set before setup so the activity sees them when it is created.
        System.setProperty("facebook.site.url", site)
        System.setProperty("facebook.graph.url", site)
        activity = controller.setup().get()
        // Runs the work posted to the main looper, so the first page load has been requested
        // before any assertion.
        shadowOf(getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        // Ends the activity's lifecycle before the properties are cleared for the next test.
        controller.pause().stop().destroy()
        System.clearProperty("facebook.site.url")
        System.clearProperty("facebook.graph.url")
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0)
    }

    private val browser get() = activity.findViewById<WebView>(R.id.browser)!!
    private val lastUrl get() = shadowOf(browser).lastLoadedUrl

    /**
     * single fails unless exactly one of the five layouts is visible, so each check also proves
     * the other four are hidden.
     */
    private fun shown(): Int = listOf(R.id.browserLayout, R.id.retryLayout, R.id.syncConfirmLayout, R.id.loginLayout, R.id.progressLayout)
            .single { activity.findViewById<View>(it)!!.visibility == View.VISIBLE }

    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()

    /** The WebView reports the last requested page as loaded. */
    private fun pageLoads() {
        val url = lastUrl
        // Robolectric's WebView loads nothing, so the start and finish callbacks are called by
        // hand on the client the activity set.
        shadowOf(browser).webViewClient.onPageStarted(browser, url, null)
        shadowOf(browser).webViewClient.onPageFinished(browser, url)
    }

    /** The page loads and the detection script reports, as a logged-in page would. */
    private fun askToSync() {
        pageLoads()
        // The pair (true, false) is the one that leads to the sync confirmation layout.
        activity.onPageDetected(true, false)
    }

    @Test
    fun loadsTheSiteAndShowsLoginThenTheBrowser() {
        // The first load goes to site exactly, and the activity registers itself as the JavaScript
        // interface named Android.
        assertEquals(site, lastUrl)
        assertSame(activity, shadowOf(browser).getJavascriptInterface("Android"))
        pageLoads()
        // After the page finishes, the activity injects a javascript: URL that calls back through
        // Android.onPageDetected.
        assertTrue(lastUrl.startsWith("javascript:") && "Android.onPageDetected" in lastUrl)

        // The pair (false, false) shows the login layout, and the login button then reveals the
        // browser.
        activity.onPageDetected(false, false)
        assertEquals(R.id.loginLayout, shown())
        click(R.id.btnLogin)
        assertEquals(R.id.browserLayout, shown())
    }

    @Test
    fun importLoadsTheEventsPageAndAValidFeedStartsTheService() {
        askToSync()
        assertEquals(R.id.syncConfirmLayout, shown())

        click(R.id.btnImport)
        // Import sends the WebView to events/ under the site and shows progress while the calendar
        // link is found.
        assertEquals(site + "events/", lastUrl)
        assertEquals(R.id.progressLayout, shown())
        activity.onPageDetected(true, true)
        // The pair (true, true) after that navigation makes the activity inject the script that
        // reports the feed link.
        assertTrue("Android.onCalendarUrlFound" in lastUrl)

        activity.onCalendarUrlFound(feed)
        // A link whose query matches the server's starts FacebookImportService, and the progress
        // layout stays up.
        val service = shadowOf(activity.application).nextStartedService
        assertEquals(FacebookImportService::class.java.name, service.component!!.className)
        assertEquals(R.id.progressLayout, shown())
        // The service, run as Android would, downloads the calendar from the site and stores the friend.
        runService(FacebookImportService::class.java, service)
        assertEquals(listOf("Ann Lee"), persons().map { it.name })
    }

    @Test
    fun showsTheServiceProgressAndReturnsSuccess() {
        val bus = EventBus.getDefault()
        val bar = activity.findViewById<ProgressBar>(R.id.fbProgressBar)!!
        // Results go through the default EventBus. CONNECTED's progress sets the bar's max (12)
        // and DOWNLOADING's sets its progress (5).
        bus.post(SyncResult(status = SyncStatus.CONNECTING, type = SyncType.FACEBOOK))
        bus.post(SyncResult(status = SyncStatus.CONNECTED, type = SyncType.FACEBOOK, progress = 12))
        bus.post(SyncResult(status = SyncStatus.DOWNLOADING, type = SyncType.FACEBOOK, progress = 5))
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(listOf(12, 5), listOf(bar.max, bar.progress))

        // SUCCESS finishes the screen with RESULT_OK and an intent with the action
        // facebookImportSuccess, which the login screen turns into a snackbar.
        bus.post(SyncResult(status = SyncStatus.SUCCESS, type = SyncType.FACEBOOK))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("facebookImportSuccess", shadowOf(activity).resultIntent.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anErrorOffersRetryWhichFindsTheCalendarAgain() {
        askToSync()
        click(R.id.btnImport)
        activity.onPageDetected(true, true)
        activity.onCalendarUrlFound(feed)

        // An ERROR result swaps progress for the retry layout; retry reloads events/, and
        // detection starts again from the page-finished callback.
        EventBus.getDefault().post(SyncResult(status = SyncStatus.ERROR, type = SyncType.FACEBOOK))
        assertEquals(R.id.retryLayout, shown())
        click(R.id.btnRetry)
        assertEquals(site + "events/", lastUrl)
        pageLoads()
        assertTrue("Android.onPageDetected" in lastUrl)
    }

    @Test
    fun anInvalidFeedUrlShowsTheErrorAndCloses() {
        // This link is refused: the activity shows err_page_error, finishes and starts no service.
        activity.onCalendarUrlFound("www.example.com/ical/b.php?uid=1")
        assertEquals(activity.getString(R.string.err_page_error), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun aPageErrorShowsTheErrorAndCloses() {
        // A host-lookup error reported for the site follows the same toast-and-finish path as a
        // refused link.
        @Suppress("DEPRECATION")
        shadowOf(browser).webViewClient.onReceivedError(browser, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", site)
        assertEquals(activity.getString(R.string.err_page_error), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signOutClearsTheCookiesAndShowsLogin() {
        // The cookie on the site must be gone after sign-out, and the site is reloaded with the
        // login layout shown.
        CookieManager.getInstance().setCookie(site, "c_user=100042")
        askToSync()
        click(R.id.btnSignOut)
        assertNull(CookieManager.getInstance().getCookie(site))
        assertEquals(site, lastUrl)
        assertEquals(R.id.loginLayout, shown())
    }
}
