/*
 * Shows the user's events in a RecyclerView fed by an EventLoader, and serves as the hub from
 * which syncs, sorting, search, rating prompts and per-event actions start. Loaded data goes
 * straight into the adapter, while sorting, deletion and merging go through the presenter, which
 * answers through showEvents, onEventRemoved and onEventsUpdated. Sync services report progress as
 * EventBus SyncResult posts, received only between onStart and onStop, and one indefinite snackbar
 * tracks the running sync. Child activities are launched with request codes that onActivityResult
 * maps back to a loader restart, the Facebook success path or Google sign-in handling. initViews
 * installs the adapter before the presenter and loader exist, because loader callbacks, search and
 * sorting all cast eventList.adapter.
 */
package com.calrera.bdayreminder.ui.event

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.util.DiffUtil
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.appodeal.ads.NativeAd
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.*
import com.calrera.bdayreminder.contacts.ContactSource
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.services.FacebookImportService
import com.calrera.bdayreminder.services.GoogleSyncIntentService
import com.calrera.bdayreminder.services.PhoneSyncIntentService
import com.calrera.bdayreminder.sync.SyncResult
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.ui.calendar.CalendarActivity
import com.calrera.bdayreminder.ui.detail.DetailActivity
import com.calrera.bdayreminder.ui.facebook.FacebookImportActivity
import com.calrera.bdayreminder.ui.merge.MergeContactPicker
import com.calrera.bdayreminder.ui.newevent.CreateEventActivity
import com.calrera.bdayreminder.ui.settings.AlfredSettingsActivity
import com.calrera.bdayreminder.ui.settings.reminderHour
import com.calrera.bdayreminder.ui.settings.reminderMinute
import com.calrera.bdayreminder.ui.settings.sortBy
import com.calrera.bdayreminder.ui.widget.AlfredAppWidgetProvider
import com.calrera.bdayreminder.helpers.AdsHelper
import com.calrera.bdayreminder.helpers.AlarmScheduler
import com.calrera.bdayreminder.helpers.AnalyticsTracker
import com.calrera.bdayreminder.helpers.ContactActions
import com.calrera.bdayreminder.helpers.LoginProvider
import com.calrera.bdayreminder.helpers.RatingAction
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.widget.dialog.AppRatingDialog
import com.calrera.bdayreminder.widget.dialog.HigherRatingDialog
import com.calrera.bdayreminder.widget.dialog.LowerRatingDialog
import com.calrera.bdayreminder.widget.dialog.RatingPrompt
import com.calrera.bdayreminder.widget.snackbar.SnackbarBuilder
import com.calrera.events.adapter.EventListAdapter
import kotlinx.android.synthetic.main.activity_event_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.email
import org.jetbrains.anko.toast
import permissions.dispatcher.PermissionRequest
import kotlin.properties.Delegates

/**
 * Implements the loader, Google connection, merge picker, context menu, view contract, drawer host
 * and rating dialog callbacks, so each of those components reports back to this one activity.
 */
class EventListActivity : BaseEventActivity(),
        LoaderManager.LoaderCallbacks<List<EventEntry>>,
        GoogleApiClient.OnConnectionFailedListener,
        MergeContactPicker.Callback,
        EventContextMenuDialog.Callback,
        EventListContract.EventListView,
        NavigationDrawerHost,
        RatingPrompt.Callback, AppRatingDialog.AppRatingCallback, HigherRatingDialog.HigherRatingCallback, LowerRatingDialog.LowerRatingCallback {

    companion object {
        /**
         * Passed as the screen label when a phone or Google sync start is tracked.
         */
        private val TAG = EventListActivity::class.java.simpleName
    }

    /**
     * Built on first use, which is when startGoogleSync asks for the sign-in intent.
     * enableAutoManage ties connecting and disconnecting to this activity and sends unresolved
     * failures to onConnectionFailed.
     */
    private val mGoogleApiClient by lazy {
        GoogleApiClient.Builder(this).enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, ContactSource.getSignInOptions())
                .build()
    }

    /**
     * The sync status snackbar. Null means none is shown, which onEvent checks so repeated
     * DOWNLOADING or CONNECTED posts don't stack snackbars. dismissSyncSnackbar puts it back to
     * null.
     */
    private var snackbar: Snackbar? = null

    /**
     * Every assignment runs this block. An empty term restores the full list and hides the
     * no-match view. Otherwise it filters only when events are loaded and the term differs
     * ignoring case, so "Ann" to "ann" does nothing while "Ann" to "Anna" filters again.
     */
    private var mSearchTerm: String by Delegates.observable("") { prop, oldValue, newValue ->
        if (newValue.isEmpty()) {
            getEventAdapter().onEventsCleared()
            noMatchFound.hide()
        } else if (getEventAdapter().events.isNotEmpty() && !oldValue.equals(newValue, true)) {
            getEventAdapter().filter.filter(newValue)
        }
    }

    /**
     * Reading it before initViews assigns it throws IllegalStateException. Sort menu items and
     * confirmDelete both read it.
     */
    private var mPresenter: EventListContract.EventListPresenter by Delegates.notNull()

    // Views
    private val navDrawer by lazy { findViewById(R.id.drawer_layout) as DrawerLayout }
    private val navView by lazy { findViewById(R.id.nav_view) as NavigationView }
    private val progressBar by lazy { findViewById(R.id.progressBarLayout) as FrameLayout }

    /**
     * These overrides hand the lazily found views to the drawer host and base activity, which set
     * up the drawer and loading overlay from them.
     */
    override val drawerLayout: DrawerLayout get() = navDrawer

    override val navigationView: NavigationView get() = navView

    override fun getProgressContainer(): FrameLayout = progressBar

    override fun getPresenter(): EventListContract.EventListPresenter = mPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_list)
        // A launch carrying this action cancels the two notifications with these fixed ids.
        if (intent.action == "intent::ACTION_NOTIFICATION") {
            getNotificationManager().cancel(654321)
            getNotificationManager().cancel(123456)
        }
        // The flag makes this schedule run once, so reminderHour and reminderMinute are read here
        // only on the first launch that finds no alarm set.
        if (!SettingsStore.isAlarmSet(this)) {
            AlarmScheduler.scheduleDailyReminder(this, reminderHour, reminderMinute)
            SettingsStore.setAlarmSet(this, true)
        }
        // attach rating prompt
        RatingPrompt.attach(this, this)
    }

    override fun initViews() {
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.let {
            setSupportActionBar(it)
            supportActionBar?.setTitle(R.string.title_activity_event_list)
            // Drawer item clicks are routed to onNavigationItemSelected.
            setupDrawer(this, it) { itemId -> onNavigationItemSelected(itemId) }
            bindNavHeader(this)
        }

        // Events Recycler View
        eventList.apply {
            setHasFixedSize(false)
            itemAnimator = DefaultItemAnimator()
            // Adds and removals animate over 500 ms, which is visible when a deleted item leaves
            // the list.
            itemAnimator?.addDuration = 500L
            itemAnimator?.removeDuration = 500L
            // The adapter type depends on premium status and is fixed for this activity's
            // lifetime.
            adapter = buildAdapter()
        }
        // Created after the adapter, since presenter callbacks such as showEvents go straight to
        // it.
        mPresenter = EventListPresenter(this, this)

        // Events Loader
        supportLoaderManager.initLoader(getLoaderId(), null, this)

        // FAB
        fabAddEvent.setOnClickListener { startActivityForResult(Intent(this, CreateEventActivity::class.java).putExtra("event_create_type", 2002), 5555) }
    }

    override fun onResume() {
        super.onResume()
        navView.setCheckedItem(R.id.nav_event)
        // isSyncing toasts when a sync runs. When none runs, a snackbar left from a sync whose
        // result arrived while stopped is removed.
        if (!isSyncing()) {
            dismissSyncSnackbar()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so onEvent never touches views of a stopped activity and
        // non-sticky posts sent meanwhile are not received here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Runs before super so native ads are cleared while the adapter is still attached.
        releaseAdapter()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and only then leaves the activity.
        if (navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * RatingPrompt's call when the rating prompt is due: the rating dialog is offered.
     */
    override fun onRatingPromptDue() {
        // prompt the user for rating
        AppRatingDialog.show(this)
    }

    /**
     * Each rating choice is tracked before the follow-up dialog or action opens.
     */
    override fun onHighRating() {
        AnalyticsTracker.trackRating(RatingAction.HIGH)
        HigherRatingDialog.show(this)
    }

    override fun onLowRating() {
        AnalyticsTracker.trackRating(RatingAction.LOW)
        LowerRatingDialog.show(this)
    }

    override fun onWriteReview() {
        AnalyticsTracker.trackRating(RatingAction.REVIEW)
        // Opens an email compose with the device description as its body.
        email("feedback@mail.example", "Alfred Feedback", ContactActions.describeDevice())
    }

    override fun onRateStore() {
        AnalyticsTracker.trackRating(RatingAction.STORE)
        openAppInStore()
    }

    /**
     * Ads are handed on only when the adapter is the native-ad kind, so premium users' lists never
     * get them.
     */
    override fun onNativeAdsLoaded(ads: List<NativeAd>) {
        logInfo("${ads.size} native ads loaded.")
        addNativeAds(ads)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant results go to the shared permission handler after the framework call.
        handlePermissionResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 1111 is the Facebook import, handled only on RESULT_OK.
            1111 -> if (resultCode == Activity.RESULT_OK) {
                onFacebookSyncDone()
            }
            // Calendar (2222), settings (3333), detail (4444) and create or edit (5555) reload the
            // list only if something set shouldUpdateList, which restartLoader clears.
            2222,
            3333,
            4444,
            5555 -> if (SettingsStore.shouldUpdateList) restartLoader()
            // 9001 comes back both from the sign-in intent and from a connection resolution, and
            // both are read as sign-in results.
            9001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    handleGoogleSignIn(data!!)
                } else {
                    showErrorToast(R.string.err_page_error)
                }
            }
        }
    }

    /**
     * Needs both the signed-in account and its Account object. The user is saved, then
     * GoogleSyncIntentService receives the Account as an extra, and its progress comes back
     * through onEvent.
     */
    private fun handleGoogleSignIn(data: Intent) {
        val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
        if (result.isSuccess) {
            val acct = result.signInAccount
            val account: Account? = acct?.account
            if (acct != null && account != null) {
                SettingsStore.saveGoogleUser(this, acct)
                val googleSyncIntent = Intent(this, GoogleSyncIntentService::class.java)
                googleSyncIntent.putExtra("google_account", account)
                startService(googleSyncIntent)
                AnalyticsTracker.trackActivity(LoginProvider.GOOGLE, TAG)
            } else {
                showErrorToast(R.string.sign_in_failed)
            }
        } else {
            showErrorToast(R.string.sign_in_failed)
        }
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        logDebug("Google login failed:$result")
        // With no resolution, Play services shows its error dialog. Otherwise the resolution
        // activity runs and its result returns through the 9001 branch.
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

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_event_list_menu, menu)
        //search menu item
        setupSearch(this, menu, { onSearchQuery(it) }, { clearSearch(it) })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_calendar -> startActivityForResult(Intent(this, CalendarActivity::class.java), 2222)
            // Only the displayed, possibly filtered, events are sorted. The presenter answers
            // through showEvents with a DiffResult.
            R.id.action_sort_name -> mPresenter.onEventsSorted(getEventAdapter().displayedEvents, SortOrder.NAME)
            R.id.action_sort_birthday -> mPresenter.onEventsSorted(getEventAdapter().displayedEvents, SortOrder.BIRTHDAY)
            R.id.action_sort_dayleft -> mPresenter.onEventsSorted(getEventAdapter().displayedEvents, SortOrder.DAYS_LEFT)
        }
        return true
    }

    private fun onNavigationItemSelected(itemId: Int): Boolean {
        when (itemId) {
            R.id.btnRemoveAds -> purchaseRemoveAds()
            R.id.nav_calendar -> startActivityForResult(Intent(this, CalendarActivity::class.java), 2222)
            R.id.nav_settings -> startActivityForResult(Intent(this, AlfredSettingsActivity::class.java), 3333)
            // The phone sync starts only after the contacts permission check.
            R.id.nav_phone -> requestContactsPermission()
            R.id.nav_facebook -> startFacebookImport()
            R.id.nav_google -> startGoogleSync()
            // The same rating dialog the prompt shows can also be opened by hand from the drawer.
            R.id.nav_rate -> AppRatingDialog.show(this)
        }
        return true
    }

    private fun onSearchQuery(query: String): Boolean {
        // Assigning triggers the mSearchTerm observer, which filters or resets the adapter.
        mSearchTerm = query
        return true
    }

    private fun clearSearch(item: MenuItem): Boolean {
        // Assigns only when a term is set, so closing an empty search doesn't reset the adapter.
        if (mSearchTerm.isNotEmpty())
            mSearchTerm = ""
        return true
    }

    private fun onFacebookSyncDone() {
        restartLoader()
        showSuccessToast(R.string.facebook_sync_success)
        // The nav header is rebound after the Facebook import finishes.
        bindNavHeader(this)
    }

    override fun showEvents(sortedEvents: List<EventEntry>, diff: DiffUtil.DiffResult) {
        getEventAdapter().onEventsDiffed(sortedEvents, diff)
        // Jumps to the top so the new first item is visible after a re-sort.
        eventList.scrollToPosition(0)
    }

    private fun getEventAdapter(): AbstractEventAdapter<RecyclerView.ViewHolder> {
        // Works because buildAdapter installs an AbstractEventAdapter subclass in both branches.
        return eventList.adapter as AbstractEventAdapter<RecyclerView.ViewHolder>
    }

    private fun addNativeAds(nativeAds: List<NativeAd>) {
        val adapter = getEventAdapter()
        if (adapter is NativeAdEventAdapter) {
            adapter.addNativeAds(nativeAds)
        }
    }

    private fun buildAdapter(): AbstractEventAdapter<out RecyclerView.ViewHolder> {
        // Both adapters get the same callbacks: a click opens details, a long press opens the
        // context menu, deletions update the empty view and search results update the no-match
        // view.
        return if (!AdsHelper.isPremium(this)) {
            NativeAdEventAdapter(
                    this,
                    itemClick = {eventId, view ->
                        openDetail(eventId, view)
                    },
                    itemLongClick = { event: EventEntry, position: Int ->
                        showEventMenu(event, position)
                    },
                    onDeleteEvent = { updateEmptyState(it) },
                    onSearchEvent = { updateNoMatchState(it) }
            )
        } else {
            EventListAdapter(
                    this,
                    itemClick = {eventId, view ->
                        openDetail(eventId, view)
                    },
                    itemLongClick = { event: EventEntry, position: Int ->
                        showEventMenu(event, position)
                    },
                    onDeleteEvent = { updateEmptyState(it) },
                    onSearchEvent = { updateNoMatchState(it) }
            )
        }
    }

    private fun openDetail(eventId: String, view: View) {
        // Request code 4444 lets a return from details reload the list when flagged.
        startActivityForResult(Intent(this, DetailActivity::class.java).putExtra("newEventId", eventId),
                4444)
    }

    private fun showEventMenu(event: EventEntry, position: Int) {
        // The position is carried through the menu so a delete can remove that exact row.
        EventContextMenuDialog.show(this, event.id!!, position)
    }

    private fun updateEmptyState(data: List<EventEntry>) = if (data.isEmpty()) noEvents.show() else noEvents.hide()

    private fun updateNoMatchState(data: List<EventEntry>) = if (data.isEmpty()) noMatchFound.show() else noMatchFound.hide()

    private fun showStatus(type: SyncType): Snackbar {
        // Stored so later posts and dismissSyncSnackbar can find it. The caller must call show,
        // since building doesn't display it.
        snackbar = SnackbarBuilder.get().with(this).text(getStatusMessage(type))
                .duration(Snackbar.LENGTH_INDEFINITE).build()
        return snackbar as Snackbar
    }

    private fun getStatusMessage(type: SyncType): String {
        with(this) {
            // The when covers every SyncType, so it needs no else.
            return when (type) {
                SyncType.PHONE -> getStringRes(R.string.sync_message_phone)
                SyncType.FACEBOOK -> getStringRes(R.string.sync_message_facebook)
                SyncType.GOOGLE -> getStringRes(R.string.sync_message_google)
            }
        }
    }

    /**
     * Delivered on the main thread, so views and the snackbar can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onEvent(result: SyncResult) {
        when (result.status) {
            SyncStatus.DOWNLOADING,
            SyncStatus.CONNECTED -> if (result.type != null && snackbar == null) showStatus(result.type).show()
            SyncStatus.SUCCESS -> {
                // The status snackbar is removed before the success toast, then the list reloads
                // to show synced events.
                dismissSyncSnackbar()
                showSuccessToast(R.string.msg_sync_completed)
                restartLoader()
            }
            SyncStatus.ERROR -> {
                dismissSyncSnackbar()
                // An error without a message only removes the snackbar.
                val message = result.message
                if (message != null) {
                    showSnackbarMessage(message)
                }
            }
            else -> {
                // Any other status is logged and clears the snackbar, so none is left behind.
                logError("Unknown status received")
                dismissSyncSnackbar()
            }
        }
    }

    /**
     * Each sort setting has its own loader id, for example sortBy "1" gives 3001 and any value
     * besides "0" or "1" gives 1001.
     */
    private fun getLoaderId(): Int = when (sortBy) {
        "0" -> 2001
        "1" -> 3001
        else -> 1001
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<EventEntry>> {
        // The overlay shown here is hidden in onLoadFinished.
        showLoading()
        return EventLoader(this)
    }

    override fun onLoadFinished(loader: Loader<List<EventEntry>>, data: List<EventEntry>?) {
        // A null or empty result shows the empty view and leaves the adapter's current events in
        // place.
        if (data != null && data.isNotEmpty()) {
            noEvents.hide()
            getEventAdapter().onEventsUpdated(data)
        } else {
            noEvents.show()
        }
        hideLoading()
    }

    override fun onRangeChanged(resId: Int, type: Int) {
        // Types 4, 6 and 7 pick the info, error and success toast styles. Any other type gets a
        // plain toast.
        when (type) {
            4 -> showInfoToast(resId)
            6 -> showErrorToast(resId)
            7 -> showSuccessToast(resId)
            else -> toast(resId)
        }
    }

    override fun onEventRemoved(position: Int) {
        // Removes the presenter-confirmed row, then refreshes home screen widgets so they drop the
        // event too.
        getEventAdapter().onItemRemoved(position)
        // update all widget views
        AlfredAppWidgetProvider.update(this)
    }

    /**
     * Nothing to release, since the adapter keeps its own copy of the events.
     */
    override fun onLoaderReset(loader: Loader<List<EventEntry>>) {

    }

    /**
     * Called by the presenter after events change, for example after a merge. Widgets refresh, the
     * flag is cleared and the list reloads.
     */
    override fun onEventsUpdated() {
        AlfredAppWidgetProvider.update(this)
        SettingsStore.shouldUpdateList = false
        supportLoaderManager.restartLoader(getLoaderId(), null, this)
    }

    fun startPhoneSync() {
        // Starts the phone sync service only when no sync of any kind is running.
        if (!isSyncing()) {
            startService(Intent(this, PhoneSyncIntentService::class.java))
            AnalyticsTracker.trackActivity(LoginProvider.PHONE, TAG)
        }
    }

    fun requestContactsPermission(request: PermissionRequest) {
        // Shows the contacts rationale. The request then proceeds or is cancelled from that
        // dialog.
        showPermissionDialog(gotItRes = R.string.permission_rationale_contact, request = request)
    }

    fun onContactPermissionDeniedInternal() {
        // Points the user to app settings when the contacts permission is denied permanently.
        showSettingsDialog(R.string.never_ask_contact)
    }

    private fun startFacebookImport() {
        if (!isSyncing()) {
            startActivityForResult(Intent(this, FacebookImportActivity::class.java), 1111)
        }
    }

    private fun startGoogleSync() {
        // Needs both a network and no running sync, and each failed check shows its own toast.
        if (hasInternet() && !isSyncing()) {
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), 9001)
        }
    }

    private fun isSyncing(): Boolean {
        // Checks all three sync services. The toast is a side effect, so every caller, onResume
        // included, shows it when a sync runs.
        if (PhoneSyncIntentService.isSyncing() || FacebookImportService.isSyncing() || GoogleSyncIntentService.syncing) {
            toast(R.string.sync_progress)
            return true
        }
        return false
    }

    private fun hasInternet(): Boolean {
        // Returns false after a warning toast when no network is connected.
        return if (!ContactActions.isNetworkConnected(this)) {
            showWarningToast(R.string.err_no_internet)
            false
        } else true
    }

    private fun dismissSyncSnackbar() {
        // Nulling afterwards lets the next DOWNLOADING or CONNECTED post show a fresh snackbar.
        snackbar?.dismiss()
        snackbar = null
    }

    /**
     * Called by the long-press context menu with the event, its contact and the list position.
     */
    override fun onAction(eventId: String, contactId: String, action: EventAction, position: Int) {
        when (action) {
            EventAction.DELETE -> {
                confirmDelete(eventId, position)
            }
            EventAction.EDIT -> {
                // Edit reuses the create screen with the contact id and request code 5555, so a
                // saved change reloads the list.
                startActivityForResult(
                        Intent(this, CreateEventActivity::class.java).putExtra("event_create_type", 1001)
                                .putExtra("contactId", contactId),
                        5555
                )
            }
            EventAction.MERGE -> {
                MergeContactPicker.show(this, contactId)
            }
        }
    }

    private fun confirmDelete(id: String, position: Int) {
        // Deletes only on the positive button. The presenter then calls onEventRemoved with the
        // same position.
        MaterialDialog.Builder(this).title(R.string.delete).content(R.string.delete_msg).positiveText(R.string.yes).negativeText(R.string.no).onPositive { dialog, which ->
            mPresenter.deleteEvent(id, position)
        }.cancelable(true).show()
    }

    override fun onContactsMerged(selectedContact: Person2, mergeWithContact: Person2) {
        // The presenter merges the two contacts and then reloads through onEventsUpdated.
        mPresenter.onEventUpdated(selectedContact, mergeWithContact)
    }

    private fun releaseAdapter() {
        val adapter = getEventAdapter()
        if (adapter is NativeAdEventAdapter) {
            // Only the native-ad adapter holds ads to clear.
            adapter.clearNativeAds()
        }

    }

    private fun restartLoader() {
        // Clearing the flag first means later returns from child screens don't reload again until
        // something sets it.
        SettingsStore.shouldUpdateList = false
        supportLoaderManager.restartLoader(getLoaderId(), null, this)
    }
}
