/*
 * Runs the first-launch screen where the user imports contacts from the phone, Facebook or Google
 * before reaching the event list. Each source's button passes network and busy checks, then starts
 * its service or activity. Results come back through onActivityResult, the permission callback and
 * SyncResult events posted on EventBus and handled on the main thread. Each source owns a
 * SyncProgressHolder whose views are indexed by SyncType.code and SyncStatus.code. onResume
 * rebuilds that state from the services' static flags, and leaving for the event list stores a
 * preference so onCreate skips this screen later.
 */
package com.calrera.bdayreminder.ui.login

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.base.Presenter
import com.calrera.bdayreminder.base.RemoveAdsActivity
import com.calrera.bdayreminder.calendar.findViews
import com.calrera.bdayreminder.calendar.getPreferenceByRes
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.hide
import com.calrera.bdayreminder.calendar.hideAll
import com.calrera.bdayreminder.calendar.isHidden
import com.calrera.bdayreminder.calendar.logDebug
import com.calrera.bdayreminder.calendar.logException
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.makeInvisible
import com.calrera.bdayreminder.calendar.setPreferenceByRes
import com.calrera.bdayreminder.calendar.show
import com.calrera.bdayreminder.calendar.showPermissionDialog
import com.calrera.bdayreminder.calendar.showSettingsDialog
import com.calrera.bdayreminder.calendar.showSnackbar
import com.calrera.bdayreminder.calendar.showSnackbarMessage
import com.calrera.bdayreminder.calendar.showSnackbarMessageAlt
import com.calrera.bdayreminder.calendar.showSnackbarMessageWithAction
import com.calrera.bdayreminder.calendar.showSnackbarOther
import com.calrera.bdayreminder.calendar.showSnackbarWithAction
import com.calrera.bdayreminder.contacts.ContactSource
import com.calrera.bdayreminder.helpers.AnalyticsTracker
import com.calrera.bdayreminder.helpers.ContactActions
import com.calrera.bdayreminder.helpers.LoginProvider
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.services.FacebookImportService
import com.calrera.bdayreminder.services.GoogleSyncIntentService
import com.calrera.bdayreminder.services.PhoneSyncIntentService
import com.calrera.bdayreminder.sync.SyncResult
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.ui.event.EventListActivity
import com.calrera.bdayreminder.ui.facebook.FacebookImportActivity
import com.calrera.bdayreminder.widget.CircularProgressBar
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.startService
import permissions.dispatcher.PermissionRequest
import java.util.LinkedList

internal class LoginActivity : RemoveAdsActivity(), GoogleApiClient.OnConnectionFailedListener,
        SyncEventListener.ActivityResultListener {

    private val TAG = LoginActivity::class.java.simpleName

    /**
     * The order phone, Facebook, Google sets each holder's list index, which onEvent and
     * refreshSyncStatus look up by SyncType.code, so this order must match those codes.
     */
    private val layouts: List<View> by lazy {
        mainLogin.findViews(R.id.phone_button, R.id.facebook_button, R.id.google_button)
    }

    /**
     * Empty until initViews runs, so any lookup by SyncType.code before then throws
     * IndexOutOfBoundsException.
     */
    private val syncProgressHolders = LinkedList<SyncProgressHolder>()
    /**
     * Built lazily on the first Google sign-in; enableAutoManage ties the client's connection to
     * this activity's lifecycle and routes failures to onConnectionFailed.
     */
    private val mGoogleApiClient: GoogleApiClient by lazy {
        GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, ContactSource.getSignInOptions())
                .build()
    }

    override fun getPresenter(): Presenter? {
        return null
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_login)
        // Once the first run is done, later launches go straight to the event list.
        if (getPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_signin_complete, false)) {
            finish()
            startActivity<EventListActivity>()
        }
    }

    /**
     * Builds one holder per layout, in the layouts order, and wires each button. The phone button
     * goes through the permission helper rather than straight to the sync.
     */
    override fun initViews() {
        layouts.forEach {
            syncProgressHolders.add(SyncProgressHolder(it))
        }
        btnPhoneSync.setOnClickListener {
            ContactPermissionHelper.requestContactPermission(this@LoginActivity)
        }
        btnFacebookSync.setOnClickListener {
            startFacebookImport()
        }
        btnGoogleSync.setOnClickListener {
            startGoogleSignIn()
        }
        // Skip and Start differ only in the analytics event; both leave through finishToEventList,
        // which refuses while any sync runs.
        btnSkipStart.setOnClickListener {
            AnalyticsTracker.trackActivity(LoginProvider.SKIP, TAG)
            finishToEventList()
        }
        btnStart.setOnClickListener {
            finishToEventList()
        }
        // Replaces the label on the first TextView child of the Google button and aligns it to the
        // start; the loop stops at that first match.
        for (i in 0 until btnGoogleSync.childCount) {
            val v = btnGoogleSync.getChildAt(i)
            if (v is TextView) {
                v.setText(R.string.google_sign_in)
                v.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                break
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop; progress missed while stopped is
        // rebuilt by refreshSyncStatus in onResume.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        refreshSyncStatus()
    }

    override fun onDestroy() {
        (layouts as LinkedList<View>).clear()
        syncProgressHolders.forEach(SyncProgressHolder::clearViews)
        syncProgressHolders.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        logWarning("onActivityResult($requestCode,$resultCode)")
        // 1111 is the Facebook import activity. 9001 is shared by the sign-in intent and the
        // resolution started in onConnectionFailed, so both results arrive there. A cancelled
        // Facebook import stays silent, while any non-OK 9001 result shows an error snackbar.
        when (requestCode) {
            1111 -> {
                if (resultCode == Activity.RESULT_OK && data != null)
                    handleFacebookImportResult(data)
            }
            9001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    handleGoogleSignInResult(data!!)
                } else
                    showSnackbarWithAction(R.string.err_page_error)
            }
        }
    }

    private fun handleFacebookImportResult(intent: Intent) {
        // Any other action, or none, is ignored without a message.
        if (intent.action == "facebookImportSuccess")
            showSnackbar(R.string.facebook_sync_success)
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        logDebug("Google login failed:" + result)
        // With no resolution, Play services shows its own error dialog for the code; otherwise the
        // resolution activity is launched and reports back under 9001.
        if (!result.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, result.errorCode, 0).show()
        } else {
            try {
                result.startResolutionForResult(this, 9001)
            } catch (e: IntentSender.SendIntentException) {
                logException(e, "Exception while starting resolution activity")
            }
        }
    }

    /**
     * Needs a successful result whose sign-in account and Android Account are both present. Only
     * then does it save the user, start GoogleSyncIntentService with the account as the
     * "google_account" extra and log the analytics event; any other case shows sign_in_failed.
     */
    fun handleGoogleSignInResult(data: Intent) {
        val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
        if (result.isSuccess) {
            val signInAccount = result.signInAccount
            val account = signInAccount?.account
            if (signInAccount != null && account != null) {
                SettingsStore.saveGoogleUser(this, signInAccount)
                val intent = Intent(this@LoginActivity, GoogleSyncIntentService::class.java)
                intent.putExtra("google_account", account)
                startService(intent)
                AnalyticsTracker.trackActivity(LoginProvider.GOOGLE, TAG)
            } else {
                showSnackbarWithAction(R.string.sign_in_failed)
            }
        } else {
            showSnackbarWithAction(R.string.sign_in_failed)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result is forwarded; the helper ignores codes other than its own.
        ContactPermissionHelper.onContactPermissionResult(this@LoginActivity, requestCode, grantResults)
    }

    /**
     * Reached only after the contact permission is held, but it still refuses while any sync runs
     * or the phone import is already done.
     */
    fun startPhoneSync() {
        if (!isSyncBlocked(SyncType.PHONE)) {
            startService<PhoneSyncIntentService>()
            AnalyticsTracker.trackActivity(LoginProvider.PHONE, TAG)
        }
    }

    fun showContactRationale(request: PermissionRequest) {
        showPermissionDialog(gotItRes = R.string.permission_rationale_contact, request = request)
    }

    fun showContactSettingsDialog() {
        showSettingsDialog(R.string.never_ask_contact)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onEvent(result: SyncResult) {
        // Both !! throw NullPointerException if a result arrives without a type or status.
        val syncType = result.type!!.code
        val syncStatus = result.status!!.code

        when (result.status) {
            SyncStatus.CONNECTING -> {
                syncProgressHolders[syncType].layoutViews.hideAll()
                syncProgressHolders[syncType].layoutViews[syncStatus].show()
            }
            SyncStatus.CONNECTED -> {
                syncProgressHolders[syncType].layoutViews.hideAll()
                syncProgressHolders[syncType].layoutViews[syncStatus].show()
                // Here progress is taken as the total to download, while DOWNLOADING events carry
                // the running count.
                syncProgressHolders[syncType].progressBar.setMax(result.progress)
            }
            SyncStatus.DOWNLOADING -> {
                if (syncProgressHolders[syncType].progressBar.isHidden)
                    syncProgressHolders[syncType].progressBar.show()
                syncProgressHolders[syncType].progressBar.setProgress(result.progress)
            }
            SyncStatus.SUCCESS -> {
                syncProgressHolders[syncType].layoutViews.hideAll()
                syncProgressHolders[syncType].layoutViews[syncStatus].show()
                showSnackbarMessage("" + result.message)
                // The first success on this screen swaps Skip for Start, so the user can continue
                // with imported data.
                if (btnStart.isHidden) {
                    btnStart.show()
                    btnSkipStart.hide()
                }
            }
            SyncStatus.ERROR -> {
                // Hides every progress view for the source, leaving no connecting, downloading or
                // done indicator shown.
                syncProgressHolders[syncType].layoutViews.hideAll()
                showSnackbarMessageWithAction("" + result.message)
            }
            else -> logInfo("Unknown result received")
        }
    }


    /**
     * The three views are looked up in order connecting, downloading and complete, so the bar sits
     * at index 1 and the icon at index 2; the casts throw ClassCastException if a layout's views
     * differ.
     */
    private class SyncProgressHolder(layout: View) {
        val layoutViews = layout.findViews<View>(R.id.pBarConnecting, R.id.pBarDownloading, R.id.imgSyncComplete)
        val progressBar = layoutViews[1] as CircularProgressBar
        val doneIcon = layoutViews[2] as ImageView

        fun clearViews() {
            (layoutViews as LinkedList<View>).clear()
        }
    }


    private fun startGoogleSignIn() {
        // Each check shows its own snackbar and returns early, so a missing network is reported
        // before any busy or already-done message.
        if (!isNetworkAvailable())
            return
        if (!isSyncBlocked(SyncType.GOOGLE)) {
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), 9001)
        }
    }

    private fun startFacebookImport() {
        if (!isNetworkAvailable())
            return
        if (!isSyncBlocked(SyncType.FACEBOOK)) {
            // Passes "shouldInitBanner" with the value 100 as an extra, and the result returns
            // under 1111.
            startActivityForResult<FacebookImportActivity>(1111, "shouldInitBanner" to 100)
        }
    }

    private fun finishToEventList() {
        // While any sync runs, isSyncInProgress shows the sync_progress snackbar, and the user
        // stays here with the preference unchanged.
        val inProgress = isSyncInProgress()
        if (!inProgress) {
            markSignInComplete()
            finish()
            startActivity<EventListActivity>()
        }
    }

    /**
     * Start shows if any source was ever imported, otherwise Skip. For each source, a running
     * service gives the bar its total as maximum; a finished import shows only the done icon; a
     * source that has neither is left as it is.
     */
    private fun refreshSyncStatus() {
        if (hasAnySyncData()) {
            btnStart.show()
            btnSkipStart.makeInvisible();
        } else {
            btnStart.makeInvisible();
            btnSkipStart.show();
        }

        if (FacebookImportService.isSyncing()) {
            syncProgressHolders[SyncType.FACEBOOK.code].progressBar.setMax(FacebookImportService.getSyncCount())
        } else if (SettingsStore.isFacebookImportEnabled(this)) {
            syncProgressHolders[SyncType.FACEBOOK.code].layoutViews.hideAll()
            syncProgressHolders[SyncType.FACEBOOK.code].doneIcon.show()
        }

        if (GoogleSyncIntentService.syncing) {
            syncProgressHolders[SyncType.GOOGLE.code].progressBar.setMax(GoogleSyncIntentService.syncCount)
        } else if (SettingsStore.isGoogleImportEnabled(this)) {
            syncProgressHolders[SyncType.GOOGLE.code].layoutViews.hideAll()
            syncProgressHolders[SyncType.GOOGLE.code].doneIcon.show()
        }

        if (PhoneSyncIntentService.isSyncing()) {
            syncProgressHolders[SyncType.PHONE.code].progressBar.setMax(PhoneSyncIntentService.getCount())
        } else if (SettingsStore.isPhoneImportEnabled(this)) {
            syncProgressHolders[SyncType.PHONE.code].layoutViews.hideAll()
            syncProgressHolders[SyncType.PHONE.code].doneIcon.show()
        }
    }

    private fun markSignInComplete() {
        setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_signin_complete, true)
    }

    private fun isSyncBlocked(source: SyncType): Boolean {
        // The || short-circuits: when a sync is running, the already-imported check and its
        // snackbar are skipped, so at most one message appears.
        return isSyncInProgress() || checkAndNotifySynced(source)
    }

    private fun hasAnySyncData(): Boolean {
        return SettingsStore.isPhoneImportEnabled(this) ||
                SettingsStore.isFacebookImportEnabled(this) ||
                SettingsStore.isGoogleImportEnabled(this)
    }

    /**
     * True means this source was already imported; the user is told so instead of importing it
     * again.
     */
    private fun checkAndNotifySynced(source: SyncType): Boolean {
        val res = SettingsStore.isContactImportEnabled(this, source)
        if (res)
            showSnackbarMessageAlt(getSyncDoneMessage(source))
        return res
    }

    /**
     * The phone, Facebook and Google services are checked here.
     */
    private fun isSyncInProgress(): Boolean {
        var res = false
        // Any one running source blocks every import button and both exit buttons, not only its
        // own; the snackbar is a side effect of the check.
        if (PhoneSyncIntentService.isSyncing() || FacebookImportService.isSyncing() || GoogleSyncIntentService.syncing) {
            res = true
            showSnackbarOther(R.string.sync_progress)
        }

        return res
    }

    private fun isNetworkAvailable(): Boolean {
        var res = true
        // Returns false after showing err_no_internet; callers just return.
        if (!ContactActions.isNetworkConnected(this)) {
            res = false
            showSnackbarOther(R.string.err_no_internet)
        }
        return res
    }

    private fun getSyncDoneMessage(source: SyncType): String {
        // The when has no else, so it compiles only while it covers every SyncType value.
        return when (source) {
            SyncType.PHONE -> getString(R.string.msg_sync_done, getStringRes(R.string.phone))
            SyncType.FACEBOOK -> getString(R.string.msg_sync_done, getStringRes(R.string.facebook))
            SyncType.GOOGLE -> getString(R.string.msg_sync_done, getStringRes(R.string.google))
        }
    }

}
