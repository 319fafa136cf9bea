/*
 * Drives an in-app browser through the site's login and events pages to find the birthday
 * calendar's ICAL link, then hands that link to FacebookImportService and shows its progress. Each
 * page that finishes loading gets a detection script, whose answer comes back through the
 * "Android" JavaScript bridge. A calendar hit triggers a second script that returns the link,
 * which is checked against a pattern before the service starts. The service reports through
 * EventBus SyncResult events, which move a progress bar and end either in success (activity result
 * OK, then finish) or on the retry screen. mState selects which of five container views is
 * visible, while syncInProgress, pendingCalendarSync and the exit dialog coordinate leaving the
 * screen while a sync is being started.
 */
package com.calrera.bdayreminder.ui.facebook

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.appodeal.ads.Appodeal
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.findViews
import com.calrera.bdayreminder.calendar.logDebug
import com.calrera.bdayreminder.calendar.logError
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.makeInvisible
import com.calrera.bdayreminder.calendar.isHidden
import com.calrera.bdayreminder.calendar.show
import com.calrera.bdayreminder.calendar.showOnly
import com.calrera.bdayreminder.calendar.showWarningToast
import com.calrera.bdayreminder.helpers.AdsHelper
import com.calrera.bdayreminder.helpers.AnalyticsTracker
import com.calrera.bdayreminder.helpers.ContactActions
import com.calrera.bdayreminder.helpers.LoginProvider
import com.calrera.bdayreminder.services.FacebookImportService
import com.calrera.bdayreminder.sync.SyncResult
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.widget.snackbar.SnackbarBuilder
import com.calrera.bdayreminder.widget.web.AdvancedWebView
import java.util.LinkedList
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.android.synthetic.main.activity_facebook.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startService

class FacebookImportActivity : AppCompatActivity(), AdvancedWebView.WebViewListener {

    /**
     * Both scripts report back only by calling methods on the object registered as "Android" in
     * setupBrowser, so the names they call must match onPageDetected and onCalendarUrlFound.
     */
    companion object {
        /** Reports whether the page shows a logged in account and whether it links to the calendar  */
        private const val pageDetectionScript = "(function () { var loggedIn = (document.body.innerHTML.indexOf(' id=\"fbRequestsJewel\" ') !== -1) || (document.body.innerHTML.indexOf(' id=\"fbNotificationsJewel\" ') !== -1); var calendarPage = (document.body.innerHTML.indexOf('webcal://') !== -1); Android.onPageDetected(loggedIn, calendarPage); })();"

        /** Extracts the ICAL link of the birthday calendar from the page  */
        private const val facebookPageParsingScript = "(function () { var matches = /\"webcal:\\/\\/((?:www\\.)?facebook\\.com\\/ical\\/b\\.php[^\"]+)\"/.exec(document.body.innerHTML); var icalUrl; if (matches === null) { icalUrl = null; } else { icalUrl = matches[1]; } Android.onCalendarUrlFound(icalUrl); })();"

        /** The site's address; a run points it elsewhere (a stand-in on loopback) with the system property "facebook.site.url" */
        val siteUrl: String get() = System.getProperty("facebook.site.url", "https://www.facebook.com/")
    }

    /**
     * UI states of the activity, each mapped to the index of the container view shown for it.
     */
    enum class ActivityState(val code: Int) {
        /**
         * Codes index mContainer in the order browser 0, retry 1, sync confirm 2, login 3,
         * progress 4. LOADING and DOWNLOADING share code 4, so both show the progress layout.
         */
        LOADING(4),
        LOGIN(3),
        ASK_SYNC(2),
        RETRY(1),
        BROWSER(0),
        DOWNLOADING(4)
    }

    /** Current activity UI state  */
    private var mState: ActivityState by StateProperty(ActivityState.LOGIN, this)
    private class StateProperty(initialValue: ActivityState, private val activity: FacebookImportActivity): ObservableProperty<ActivityState>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: ActivityState, newValue: ActivityState) {
            activity.logWarning("*** OldState:$oldValue,newState:$newValue ***")
            // Every assignment is logged, but the view switches only when the state differs.
            // LOADING to DOWNLOADING still switches, although both show index 4.
            if (oldValue != newValue) {
                // States are also assigned from JavaScript bridge callbacks, which WebView invokes
                // off the main thread, so the view change is posted to the UI thread.
                activity.runOnUiThread {
                    activity.mContainer.showOnly(newValue.code)
                }
            }
        }
    }

    /**
     * Every assignment runs afterChange, so each set to true runs the parsing script again. Once
     * true, onPageFinished stops running the detection script until startSync resets it.
     */
    private var isCalendarFound: Boolean by CalendarFoundProperty(false, this)
    private class CalendarFoundProperty(initialValue: Boolean, private val activity: FacebookImportActivity): ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            // Setting false, as startSync does, only rearms detection and runs no script.
            if (newValue) {
                // Calendar link found, try to extract ICAL link from page.
                activity.runJavascript(facebookPageParsingScript)
            }
        }
    }

    /** Store container views for used for displaying different states of UI  */
    private val mContainer: List<View> by lazy { mainFacebook.findViews(
            R.id.browserLayout, R.id.retryLayout, R.id.syncConfirmLayout,
            R.id.loginLayout, R.id.progressLayout) }

    /** Displayed while events are being imported  */
    private val mSnackMessage: Snackbar by lazy {
        // Built on first use; onDestroy's dismiss call creates it even if it was never shown.
        SnackbarBuilder.get().with(this@FacebookImportActivity).text(R.string.facebook_import_msg).duration(Snackbar.LENGTH_INDEFINITE).build();
        }

    /** Show confirmation when user tries to exit while importing  */
    private val mExitDialog: MaterialDialog by lazy {
        // The dialog is neither cancelable nor auto-dismissing, so only the two button callbacks
        // below close it.
        MaterialDialog.Builder(this@FacebookImportActivity)
                .content(R.string.facebook_sync_message)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(object: MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                        // The activity finishes even if the service was already started; nothing
                        // here stops the service.
                        syncInProgress = false
                        dialog.dismiss()
                        finish()
                    }})
                .onNegative(object: MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                        dialog.dismiss()
                        // A calendar link that arrived while this dialog was open was held by
                        // onCalendarUrlFound; staying starts it now with the stored calendarUrl.
                        if (pendingCalendarSync) {
                            startSyncService(calendarUrl)
                        }
                    }})
                .cancelable(false)
                .autoDismiss(false)
                .build()
    }

    /** Stops the connection attempt after a timeout  */
    private var timeoutHandler: Handler? = null

    /** Ask for confirmation before exiting while the sync is being started  */
    private var syncInProgress = false

    /** Calendar URL found while the exit dialog was showing, sync starts if the user stays  */
    private var pendingCalendarSync = false

    /**
     * True between onPageStarted and onPageFinished. The timeout reads it, and so does
     * onPageDetected, which uses it to avoid showing the login screen while a newer page is
     * loading.
     */
    private var pageLoading = false

    /**
     * Last accepted ICAL link, kept so that a sync held by the exit dialog can start later. It
     * stays empty until onCalendarUrlFound accepts a link.
     */
    private var calendarUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook)

        // Premium users get no ad setup. The interstitial is initialised only when the starting
        // intent carries a non-zero shouldInitBanner extra.
        if (!AdsHelper.isPremium(this@FacebookImportActivity)) {
            AdsHelper.initMrecAds(this@FacebookImportActivity)
            if (intent.getIntExtra("shouldInitBanner", 0)!=0) {
                AdsHelper.initInterstitialAds(this@FacebookImportActivity)
            }
        }

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        setupBrowser()

        // Import and retry both run startSync. Login only reveals the browser so the user can sign
        // in on the page already loaded.
        btnImport.setOnClickListener { startSync() }
        btnRetry.setOnClickListener { startSync() }
        btnLogin.setOnClickListener { mState = ActivityState.BROWSER }
        btnSignOut.setOnClickListener { signOut() }
    }

    /**
     * Registers this activity both as the listener for page events and as the object the page
     * scripts reach as Android. It also sends a fixed Windows Chrome user agent string in place of
     * the WebView default.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun setupBrowser() {
        browser.setListener(this, this)
        browser.setMixedContentAllowed(true)

        browser.addJavascriptInterface(this, "Android")
        val userAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36"
        browser.settings.userAgentString = userAgent
    }

    override fun onBackPressed() {
        // syncInProgress is true from startSync until the first DOWNLOADING event, so only that
        // window asks before leaving.
        if (syncInProgress) {
            mExitDialog.show()
        } else {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        browser.onResume()
        // When the service is already syncing, the progress view is restored from the service's
        // counters instead of loading the site again. Otherwise every resume reloads the start
        // page.
        if (FacebookImportService.isSyncing()) {
            mState = ActivityState.DOWNLOADING
            fbConnectingProgressBar.makeInvisible()
            fbProgressBar.max = FacebookImportService.getSyncCount()
            mSnackMessage.show()
            showMrecAd()
        } else {
            showBannerAd()
            loadUrl(siteUrl)
        }
    }

    override fun onPause() {
        browser.onPause()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // The activity is registered only while started, so SyncResult events sent while it is
        // stopped are missed. onResume compensates by reading the service state directly.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        browser.onDestroy()
        (mContainer as LinkedList<View>).clear()
        // Cancelling the timeout here keeps its delayed callback from calling finish on a
        // destroyed activity.
        mExitDialog.dismiss()
        mSnackMessage.dismiss()
        cancelTimeout()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up button goes through onBackPressed, so the exit confirmation applies to it
            // too. Every item is reported as handled.
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        browser.onActivityResult(requestCode, resultCode, data)
    }

    /** Use WebView events for detecting what was loaded and setting screen state  */
    override fun onPageStarted(url: String, favicon: Bitmap?) {
        // Each new page, including redirects, shows the progress view and restarts the load
        // timeout.
        logError("Started loading URL:" + url)
        pageLoading = true
        mState = ActivityState.LOADING
        startTimeout()
    }

    override fun onPageFinished(url: String) {
        logError("Finished loading URL:" + url)

        if (!isCalendarFound) {
            checkLoginState()
        }

        pageLoading = false
        cancelTimeout()
    }

    override fun onReceivedError(errorCode: Int, description: String, failingUrl: String) {
        logDebug("$failingUrl failed to load:$description")

        // Any load error ends the import with a toast instead of offering a retry.
        showErrorAndFinish(R.string.err_page_error)
    }

    override fun onDownloadRequested(url: String, suggestedFilename: String, mimeType: String, contentLength: Long, contentDisposition: String, userAgent: String) {
        //doNothing
    }

    override fun onUrlLoading(url: String) {
        //doNothing
    }

    /** Load parsed information from web page  */
    @JavascriptInterface
    fun onPageDetected(isLogin: Boolean, isCalendarFound: Boolean) {
        // Checks run in priority order. A calendar link wins over login state. A logged-in page
        // asks to sync unless a sync was already requested. A logged-out page shows login only
        // when no newer page is loading, so a redirect in progress keeps the loading view.
        logError("Page detected[isLogin:$isLogin isCalendarFound:$isCalendarFound ]")

        if (isCalendarFound) {
            this.isCalendarFound = true
        } else if (isLogin) {
            if (!syncInProgress) mState = ActivityState.ASK_SYNC
        } else if (!pageLoading) {
            mState = ActivityState.LOGIN
        }
    }

    @JavascriptInterface
    fun onCalendarUrlFound(url: String?) {
        logError("Calendar URL found:$url")
        // The link must be non-empty and match isFacebookCalendarUrl. Anything else, including the
        // null the script sends when it finds no webcal link, closes the activity with an error.
        if (!url.isNullOrEmpty() && isFacebookCalendarUrl(url!!)) {
            mState = ActivityState.DOWNLOADING
            calendarUrl = url!!
            // While the exit dialog is open, the sync is held in pendingCalendarSync and started
            // by the dialog's No button.
            if (!mExitDialog.isShowing) {
                startSyncService(calendarUrl)
            } else {
                logWarning("Hold sync for now, exit dialog showing")
                pendingCalendarSync = true
            }
        } else {
            showErrorAndFinish(R.string.err_page_error)
            pendingCalendarSync = false
        }
    }

    /** Accepts only the ICAL link form that the page parsing script extracts  */
    private fun isFacebookCalendarUrl(url: String): Boolean =
            Regex("^(?:www\\.)?facebook\\.com/ical/b\\.php[^\"]+$").matches(url)

    private fun startSyncService(url: String) {
        // Only one service run happens at a time. A request made while isSyncing is true is logged
        // and dropped, and pendingCalendarSync keeps its value.
        if (!FacebookImportService.isSyncing()) {
            logWarning("Start service to sync events")
            pendingCalendarSync = false
            startService<FacebookImportService>("facebook_sync_calendar_url" to url)
            AnalyticsTracker.trackActivity(
                    LoginProvider.FACEBOOK, "FacebookImportActivity")
            showMrecAd()
        } else {
            logInfo("Service already running.")
        }
    }

    /** Show error if something goes wrong and close activity after that  */
    private fun showErrorAndFinish(message: Int) {
        // The timeout is cancelled first so its delayed callback cannot run this again after
        // finish.
        cancelTimeout()
        showWarningToast(message)
        finish()
    }

    /** Update progress bar for current sync count of facebook events  */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(result: SyncResult) {
        // Events arrive on the main thread. CONNECTED carries the total item count in progress,
        // which becomes the bar maximum. DOWNLOADING carries the count done so far: with max 40, a
        // progress of 10 fills a quarter of the bar.
        when (result.status) {
            SyncStatus.CONNECTING -> {
                progressLayout.show()
            }
            SyncStatus.CONNECTED -> {
                fbConnectingProgressBar.makeInvisible()
                fbProgressBar.show()
                fbProgressBar.max = result.progress
                fbProgressBar.progress = 0
                mSnackMessage.show()
            }
            SyncStatus.DOWNLOADING -> {
                // The first progress event ends the window in which back asks for confirmation.
                syncInProgress = false
                if (fbProgressBar.isHidden) {
                    fbProgressBar.show()
                }
                fbProgressBar.progress = result.progress
            }
            SyncStatus.SUCCESS -> {
                mSnackMessage.dismiss()
                // The caller receives RESULT_OK with an intent whose action is
                // facebookImportSuccess.
                setResult(Activity.RESULT_OK, Intent("facebookImportSuccess"))
                finish()
            }
            SyncStatus.ERROR -> {
                mSnackMessage.dismiss()
                // ERROR keeps the activity open on the retry screen, whose button runs startSync
                // again.
                mState = ActivityState.RETRY
            }
            else -> {
                logError("Unknown result type received")
            }
        }
    }

    private fun checkLoginState() {
        logWarning("Trying to sign into Facebook account.")
        // The answer comes back asynchronously through onPageDetected.
        runJavascript(pageDetectionScript)
    }

    private fun signOut() {
        logInfo("Sign out Facebook account.")
        // Cookies are cleared before the reload, and the login screen is shown directly rather
        // than waiting for detection.
        ContactActions.clearCookies()
        loadUrl(siteUrl)
        mState = ActivityState.LOGIN
    }

    private fun startSync() {
        logWarning("Sync Facebook events...")
        syncInProgress = true
        // A retry looks for the calendar link again on the page it loads.
        isCalendarFound = false
        mState = ActivityState.LOADING
        // The events page is where the detection script looks for the webcal link.
        loadUrl(siteUrl + "events/")
    }

    private fun loadUrl(url: String) {
        // WebView must be driven from the UI thread, and these helpers are also called from
        // JavaScript bridge callbacks.
        runOnUiThread { browser.loadUrl(url) }
    }

    private fun runJavascript(script: String) {
        // A javascript: URL runs the script in the currently loaded page without navigating away.
        runOnUiThread { browser.loadUrl("javascript:" + script) }
    }

    /** Handle stop of WebView connection after given amount of time  */
    private fun startTimeout() {
        // At most one timeout is pending at a time. After 480000 ms (eight minutes), the error
        // path runs only if the page is still loading. Handler() binds to the looper of the
        // calling thread.
        cancelTimeout()
        logWarning("Starting connection timeout...")
        timeoutHandler = Handler()
        timeoutHandler!!.postDelayed({
            if (pageLoading) {
                showErrorAndFinish(R.string.err_page_error)
            }
        }, 480000L)
    }

    private fun cancelTimeout() {
        if (timeoutHandler != null) {
            logInfo("Resetting connection timeout...")
            // Passing null removes every callback and message queued on this handler.
            timeoutHandler!!.removeCallbacksAndMessages(null)
            timeoutHandler = null
        }
    }

    /** Show banner ad for this activity  */
    private fun showBannerAd() {
        if (!AdsHelper.isPremium(this@FacebookImportActivity)) {
            Appodeal.show(this@FacebookImportActivity, Appodeal.BANNER_BOTTOM)
        }
    }

    private fun showMrecAd() {
        if (!AdsHelper.isPremium(this@FacebookImportActivity)) {
            logWarning("Show MREC ad view")
            // Showing the MREC hides the bottom banner, so only one of the two ad placements is
            // visible.
            Appodeal.show(this@FacebookImportActivity, Appodeal.MREC)
            Appodeal.hide(this@FacebookImportActivity, Appodeal.BANNER_BOTTOM)
        }
    }
}
