/*
 * Robolectric tests for EventListActivity, the main list of upcoming events. setUp empties Realm
 * and stores three events dated 0, 3 and 10 days from today, each under its own person. Each test
 * calls launch(), which builds the activity and polls until three rows are laid out. The tests
 * cover row content, search, sorting, the long-press menu, the drawer entries, EventBus sync
 * results, permission requests, Google sign-in, the rating dialogs and ad placement. Realm access
 * and Rx work run on the test thread, and the main looper is drained explicitly after each UI
 * action.
 */
package com.calrera.bdayreminder.ui.event

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper.getMainLooper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.helpers.AdsHelper
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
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
import com.calrera.bdayreminder.widget.LetterIconFactory
import com.calrera.bdayreminder.widget.dialog.AppRatingDialog
import com.calrera.bdayreminder.widget.dialog.HigherRatingDialog
import com.calrera.bdayreminder.widget.dialog.LowerRatingDialog
import com.calrera.bdayreminder.widget.rating.SmileRating
import com.calrera.events.adapter.EventListAdapter
import io.realm.Realm
import io.realm.RealmList
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EventListActivityTest {
    /**
     * e1 is today with a year, e2 is in 3 days with no year, and e3 is in 10 days with type 1. e2
     * shows no age because it has no year.
     */
    private val seeded = listOf(event("e1", "1", "Anna Lee", 0, 1990, 3, "Birthday"),
            event("e2", "2", "Carl Berg", 3, null, 3, "Birthday"), event("e3", "3", "Bob Smith", 10, 2010, 1, "Anniversary"))
    /**
     * Set by launch(); the ads test calls launch() twice, and the later calls use the second
     * activity.
     */
    private lateinit var activity: EventListActivity

    @Before
    fun setUp() {
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        // Unlike the detail tests, computation work is also made synchronous, so filtering and
        // sorting done there finish inside idle().
        RxJavaHooks.setOnComputationScheduler { Schedulers.immediate() }
        // Events and persons are deleted directly, so every test starts from exactly the three
        // seeded entries.
        Realm.getDefaultInstance().executeTransaction { r ->
            r.where(EventEntry::class.java).findAll().deleteAllFromRealm()
            r.where(Person2::class.java).findAll().deleteAllFromRealm()
        }
        SettingsStore.shouldUpdateList = false
        // Each seeded event gets its own person, whose id is the event's contactId.
        seeded.forEach { store(it.contactId!!, it) }
    }

    @After
    fun tearDown() = RxJavaHooks.reset()

    private fun launch() {
        activity = Robolectric.buildActivity(EventListActivity::class.java).setup().get()
        // waitFor does not fail on timeout; if fewer than three rows appear, the following
        // assertions fail instead.
        waitFor { rows().size == 3 }
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.eventList)!!
    /**
     * Only laid-out children are seen, and any child without a contactName view is skipped.
     */
    private fun rows() = (0 until list().childCount).map { list().getChildAt(it) }.filter { it.findViewById<View>(R.id.contactName) != null }
    private fun row(name: String) = rows().first { text(it, R.id.contactName) == name }
    /**
     * Reads the adapter's current display list, so it reflects search and sort even for rows not
     * laid out.
     */
    private fun shown() = (list().adapter as AbstractEventAdapter<*>).displayedEvents.map { it.personName }
    private fun shows(id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE
    /**
     * Consumes the next for-result launch and reduces it to its class name and request code.
     */
    private fun next() = shadowOf(activity).nextStartedActivityForResult.let { listOf(it.intent.component!!.className, it.requestCode) }
    private fun menuItem(id: Int) { shadowOf(activity).clickMenuItem(id); idle() }
    private fun nav(id: Int) { activity.navigationView.menu.performIdentifierAction(id, 0); idle() }
    /**
     * Returns null when no snackbar view is attached. The sync test relies on that to see the
     * snackbar gone.
     */
    private fun snackbar() = activity.window.decorView.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()
    /**
     * Finds a shown dialog fragment by class and returns its dialog, or null when no such fragment
     * is attached.
     */
    private fun dialog(type: Class<*>) = (activity.supportFragmentManager.fragments.firstOrNull { type.isInstance(it) } as DialogFragment?)?.dialog
    /**
     * A long press opens EventContextMenuDialog; the given button inside that dialog is then
     * clicked. The looper is drained after each step so the dialog exists before the lookup.
     */
    private fun contextMenu(name: String, button: Int) {
        row(name).performLongClick()
        idle()
        (dialog(EventContextMenuDialog::class.java)!!.findViewById<View>(button)!!).performClick()
        idle()
    }

    @Test
    fun showsEachEventWithNameDateDaysLeftAgeTypeAndLetterIcon() {
        launch()
        val anna = row("Anna Lee")
        // For the event due today, the row shows the stored date, "Today", the visible identifier,
        // the label, and an age text starting with "Turns".
        assertEquals(listOf(seeded[0].date, "Today", View.VISIBLE, "Birthday", "Turns"), listOf(text(anna, R.id.date), text(anna, R.id.daysLeft),
                anna.findViewById<View>(R.id.identifier)!!.visibility, text(anna, R.id.eventType), text(anna, R.id.age).substringBefore(' ')))
        assertEquals(true, anna.findViewById<ImageView>(R.id.avatar)!!.drawable is LetterIconFactory)
        // Without a year there is no age, so the age text is empty and the identifier is hidden.
        assertEquals(listOf("in 3 days", View.GONE, ""), row("Carl Berg").let { listOf(text(it, R.id.daysLeft), it.findViewById<View>(R.id.identifier)!!.visibility, text(it, R.id.age)) })
        assertEquals("Anniversary", text(row("Bob Smith"), R.id.eventType))
    }

    @Test
    fun searchFiltersByNameAndShowsTheNoMatchView() {
        launch()
        val item = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_search)
        item.expandActionView()
        (item.actionView as SearchView).setQuery("BO", false)
        // "BO" matches only "Bob Smith", so the match ignores case.
        waitFor { shown().size == 1 }
        assertEquals(listOf("Bob Smith"), shown())
        (item.actionView as SearchView).setQuery("zz", false)
        waitFor { shows(R.id.noMatchFound) }
        assertEquals(true, shows(R.id.noMatchFound))
        // Collapsing the search view clears the filter: all three events return and the no-match
        // view hides.
        item.collapseActionView()
        assertEquals(listOf(3, false), listOf(shown().size, shows(R.id.noMatchFound)))
    }

    @Test
    fun sortsByNameDateAndDaysLeft() {
        launch()
        menuItem(R.id.action_sort_name)
        assertEquals(listOf("Anna Lee", "Bob Smith", "Carl Berg"), shown())
        menuItem(R.id.action_sort_birthday)
        // The expected order is computed from the seeded dayOfYear values, because offsets that
        // cross New Year reverse it. For example, on 28 December the 10-day event falls on day 7
        // and sorts first.
        assertEquals(seeded.sortedBy { it.dayOfYear }.map { it.personName }, shown())
        menuItem(R.id.action_sort_dayleft)
        // Days left orders by 0, 3, 10, and no loading overlay may remain afterwards.
        assertEquals(listOf(listOf("Anna Lee", "Carl Berg", "Bob Smith"), false), listOf(shown(), shows(R.id.progressBarLayout)))
    }

    @Test
    fun tapOpensTheDetail() {
        launch()
        row("Carl Berg").performClick()
        assertEquals("e2", shadowOf(activity).peekNextStartedActivity().getStringExtra("newEventId"))
        // The detail screen is started for a result with request code 4444.
        assertEquals(listOf(DetailActivity::class.java.name, 4444), next())
    }

    @Test
    fun addButtonOpensTheCreateScreenAndAChangeMadeThereReloads() {
        launch()
        activity.findViewById<View>(R.id.fabAddEvent)!!.performClick()
        val create = shadowOf(activity).nextStartedActivityForResult
        // The test pins the create type to 2002 and the request code to 5555.
        assertEquals(listOf(CreateEventActivity::class.java.name, 2002, 5555), listOf(create.intent.component!!.className, create.intent.getIntExtra("event_create_type", 0), create.requestCode))
        storeDina()
        // A cancelled result must not reload, even though a fourth event is already stored.
        shadowOf(activity).receiveResult(create.intent, RESULT_CANCELED, null)
        idle()
        assertEquals(3, shown().size)
        SettingsStore.shouldUpdateList = true
        // RESULT_OK while shouldUpdateList is true reloads the list (four events) and resets the
        // flag to false.
        shadowOf(activity).receiveResult(create.intent, RESULT_OK, null)
        waitFor { shown().size == 4 }
        assertEquals(listOf(4, false), listOf(shown().size, SettingsStore.shouldUpdateList))
    }

    @Test
    fun longPressMenuDeletesAfterConfirming() {
        launch()
        contextMenu("Bob Smith", R.id.btnDeleteEvent)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        assertEquals(listOf("Anna Lee", "Carl Berg"), shown())
        // Deleting the only event of person 3 also removes that person from Realm.
        assertEquals(listOf(null, null), Realm.getDefaultInstance().let { listOf(it.where(EventEntry::class.java).equalTo("id", "e3").findFirst(), it.where(Person2::class.java).equalTo("id", "3").findFirst()) })
        assertEquals("Event deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressMenuEditsAndMerges() {
        launch()
        contextMenu("Bob Smith", R.id.btnEditEvent)
        // Editing passes create type 1001 and the row's contact id, "3".
        assertEquals(listOf(1001, "3"), shadowOf(activity).peekNextStartedActivity().let { listOf(it.getIntExtra("event_create_type", 0), it.getStringExtra("contactId")) })
        assertEquals(listOf(CreateEventActivity::class.java.name, 5555), next())
        contextMenu("Carl Berg", R.id.btnMergeEvent)
        (dialog(MergeContactPicker::class.java) as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        idle()
        // Which person survives the merge is left open: the test only checks that two persons
        // remain and that the list shows the stored names.
        val stored = Realm.getDefaultInstance().where(EventEntry::class.java).findAll().map { it.personName }.sortedBy { it }
        assertEquals(2, Realm.getDefaultInstance().where(Person2::class.java).findAll().size)
        waitFor { shown().sortedBy { it } == stored && !shows(R.id.progressBarLayout) }
        assertEquals(listOf(stored, false), listOf(shown().sortedBy { it }, shows(R.id.progressBarLayout)))
    }

    @Test
    fun aMergeThatFailsEndsTheLoadingWithItsError() {
        launch()
        contextMenu("Carl Berg", R.id.btnMergeEvent)
        // The other contacts are gone from the store by the time the merge runs.
        Realm.getDefaultInstance().executeTransaction { r -> listOf("1", "3").forEach { r.where(Person2::class.java).equalTo("id", it).findAll().deleteAllFromRealm() } }
        (dialog(MergeContactPicker::class.java) as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        // Persons 1 and 3 were deleted before the pick, so the merge fails. The error toast must
        // appear, the overlay must hide and only person 2 may remain.
        idle()
        assertEquals(listOf("The contacts could not be merged", false), listOf(ShadowToast.getTextOfLatestToast(), shows(R.id.progressBarLayout)))
        assertEquals(listOf("2"), Realm.getDefaultInstance().where(Person2::class.java).findAll().map { it.id })
    }

    @Test
    fun syncProgressShowsInASnackbarAndSuccessReloads() {
        launch()
        // A DOWNLOADING phone result shows a progress snackbar.
        EventBus.getDefault().post(SyncResult(status = SyncStatus.DOWNLOADING, type = SyncType.PHONE, progress = 2))
        idle()
        assertEquals("Importing phone contacts…", snackbar())
        storeDina()
        EventBus.getDefault().post(SyncResult(status = SyncStatus.SUCCESS, type = SyncType.PHONE))
        // The looper is advanced two seconds so delayed work after SUCCESS runs. The snackbar is
        // then gone, a toast reports completion and the newly stored fourth event is listed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { shown().size == 4 }
        assertEquals(listOf(null, "Sync completed", 4), listOf(snackbar(), ShadowToast.getTextOfLatestToast(), shown().size))
        // An ERROR result shows its own message in the snackbar.
        EventBus.getDefault().post(SyncResult(status = SyncStatus.ERROR, message = "No Google events found", type = SyncType.GOOGLE))
        idle()
        assertEquals("No Google events found", snackbar())
    }

    @Test
    fun drawerOpensTheOtherScreensSharesAndMailsFeedback() {
        launch()
        // Registers a mail app for mailto: so the feedback entry has a target; the test expects it
        // to start an intent.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
        nav(R.id.nav_calendar)
        // Drawer screens are started for results: 2222 for the calendar, 3333 for settings, 1111
        // for the import screen.
        assertEquals(listOf(CalendarActivity::class.java.name, 2222), next())
        nav(R.id.nav_settings)
        assertEquals(listOf(AlfredSettingsActivity::class.java.name, 3333), next())
        nav(R.id.nav_facebook)
        assertEquals(listOf(FacebookImportActivity::class.java.name, 1111), next())
        nav(R.id.nav_share)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(true, share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(activity.getString(R.string.app_store_link)))
        nav(R.id.nav_feedback)
        assertEquals(true, shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("[Manufacturer:"))
        nav(R.id.nav_rate)
        assertEquals(true, dialog(AppRatingDialog::class.java)!!.isShowing)
    }

    @Test
    fun phoneSyncAsksForTheContactsPermission() {
        launch()
        nav(R.id.nav_phone)
        assertEquals(READ_CONTACTS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Request code 6 is the one used here for the contacts request. Denial without a rationale
        // shows the never_ask_contact dialog.
        activity.onRequestPermissionsResult(6, arrayOf(READ_CONTACTS), intArrayOf(PERMISSION_DENIED))
        idle()
        assertEquals(activity.getString(R.string.never_ask_contact), (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
        shadowOf(getApplication()).grantPermissions(READ_CONTACTS)
        nav(R.id.nav_phone)
        // Started services are drained until none is left, so the check holds however many
        // services launch() started first.
        assertEquals(true, generateSequence { shadowOf(getApplication()).nextStartedService }.any { it.component?.className == PhoneSyncIntentService::class.java.name })
    }

    @Test
    fun googleSignInRunsTheRealClientAndReportsItsFailure() {
        launch()
        // The Play services client runs in the test; the test expects a dialog saying it runs
        // without Google Play services, and also a sign-in activity started with request code
        // 9001.
        nav(R.id.nav_google)
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(true, shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.contains("without Google Play services"))
        val signIn = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(listOf("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", 9001), next())
        shadowOf(activity).receiveResult(signIn, RESULT_CANCELED, null)
        assertEquals("The page could not be loaded", ShadowToast.getTextOfLatestToast())
        // RESULT_OK carrying a failure Status still reports "Sign-in failed". A cancelled result
        // instead shows the page-load error.
        shadowOf(activity).receiveResult(signIn, RESULT_OK, Intent().putExtra("googleSignInStatus", com.google.android.gms.common.api.Status(12501)))
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ratingPromptLeadsToTheHigherAndLowerRatingDialogs() {
        // These rating preferences are written before launch() so the rating dialog is already
        // shown when rate() looks it up.
        getApplication().getSharedPreferences("com.calrera.bdayreminder:PREFERENCE_RATING", 0).edit().putInt("launches", 4).putLong("since", 1L).commit()
        launch()
        fun rate(smile: Int) = (dialog(AppRatingDialog::class.java) as AlertDialog).run {
            findViewById<SmileRating>(R.id.smileyRatingBar)!!.setSelectedSmile(smile)
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        // -1 selects no smiley, so submitting only shows the "Pick a rating first" snackbar and
        // the dialog stays.
        rate(-1)
        assertEquals("Pick a rating first", snackbar())
        // A rating of 4 opens HigherRatingDialog; its positive button opens the store page. A
        // rating of 1 opens LowerRatingDialog.
        rate(4)
        (dialog(HigherRatingDialog::class.java) as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Uri.parse("market://details?id=com.calrera.bdayreminder"), shadowOf(activity).nextStartedActivity.data)
        nav(R.id.nav_rate)
        rate(1)
        assertEquals(true, dialog(LowerRatingDialog::class.java)!!.isShowing)
    }

    @Test
    fun adsOnlyForNonPremiumUsers() {
        launch()
        fun removeAds() = activity.navigationView.getHeaderView(0).findViewById<View>(R.id.btnRemoveAds)!!.visibility
        // Non-premium users get NativeAdEventAdapter, whose item at position 0 has view type 200,
        // and the remove-ads button is shown.
        assertEquals(listOf(true, 200, View.VISIBLE), listOf(list().adapter is NativeAdEventAdapter, list().adapter!!.getItemViewType(0), removeAds()))
        AdsHelper.setPremium(getApplication(), true)
        launch()
        // After setPremium and a relaunch, the plain adapter holds exactly the three events and
        // the button is hidden.
        assertEquals(listOf(true, 3, View.GONE), listOf(list().adapter is EventListAdapter, list().adapter!!.itemCount, removeAds()))
    }

    companion object {
        /**
         * Dates are formatted as day and English month name, such as "07 March", matching the
         * stored date strings.
         */
        private val format = SimpleDateFormat("dd MMMM", Locale.US)

        /**
         * Builds an event whose date lies inDays from today. A year is appended and repeating is
         * true only when year is non-null. dayOfYear comes from the same calendar, so the sort
         * test can predict the birthday order.
         */
        fun event(id: String, contactId: String, name: String, inDays: Int, year: Int?, type: Int, label: String): EventEntry {
            val day = Calendar.getInstance().apply { add(Calendar.DATE, inDays) }
            return EventEntry(id, contactId, format.format(day.time) + (year?.let { " $it" } ?: ""), type, label,
                    repeating = year != null, personName = name, dayOfYear = day.get(Calendar.DAY_OF_YEAR))
        }

        /**
         * Stores a person named after the first event, with empty phone and email lists, in one
         * transaction. copyToRealmOrUpdate replaces any person with the same id.
         */
        fun store(id: String, vararg events: EventEntry) = Realm.getDefaultInstance().executeTransaction {
            it.copyToRealmOrUpdate(Person2(id, events[0].personName, phones = RealmList(), emails = RealmList(), events = RealmList(*events)))
        }

        /**
         * Adds a fourth event, in 5 days with no year, under person "4" for the reload tests.
         */
        fun storeDina() = store("4", event("e4", "4", "Dina Park", 5, null, 3, "Birthday"))

        fun idle() = shadowOf(getMainLooper()).idle()

        /**
         * Polls every 10 ms, draining the main looper each round, for up to three seconds. It
         * returns silently either when the condition holds or when time runs out.
         */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 3000
            while (true) {
                idle()
                if (condition() || System.currentTimeMillis() > end) return
                Thread.sleep(10)
            }
        }

        fun text(row: View, id: Int) = row.findViewById<TextView>(id)!!.text.toString()
    }
}
