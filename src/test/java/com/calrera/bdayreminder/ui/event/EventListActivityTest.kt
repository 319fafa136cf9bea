package com.calrera.bdayreminder.ui.event

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper.getMainLooper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.helpers.AdsHelper
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.model2.Phone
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
import com.calrera.bdayreminder.widget.rating.SmileRating
import com.calrera.events.adapter.EventListAdapter
import io.realm.Realm
import io.realm.RealmList
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
    private val seeded = listOf(event("e1", "1", "Anna Lee", 0, 1990, 3, "Birthday"),
            event("e2", "2", "Carl Berg", 3, null, 3, "Birthday"), event("e3", "3", "Bob Smith", 10, 2010, 1, "Anniversary"))
    private lateinit var activity: EventListActivity

    @Before
    fun setUp() {
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        RxJavaHooks.setOnComputationScheduler { Schedulers.immediate() }
        Realm.getDefaultInstance().executeTransaction { r ->
            r.where(EventEntry::class.java).findAll().deleteAllFromRealm()
            r.where(Person2::class.java).findAll().deleteAllFromRealm()
        }
        SettingsStore.shouldUpdateList = false
        seeded.forEach { store(person(it.contactId!!, it.personName!!, it)) }
    }

    @After
    fun tearDown() = RxJavaHooks.reset()

    private fun launch(intent: Intent? = null): EventListActivity {
        activity = Robolectric.buildActivity(EventListActivity::class.java, intent).setup().get()
        waitFor { rows().size == 3 }
        return activity
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.eventList)!!
    private fun rows() = (0 until list().childCount).map { list().getChildAt(it) }.filter { it.findViewById<View>(R.id.contactName) != null }
    private fun row(name: String) = rows().first { text(it, R.id.contactName) == name }
    private fun shown() = (list().adapter as AbstractEventAdapter<*>).displayedEvents.map { it.personName }
    private fun view(id: Int) = activity.findViewById<View>(id)!!
    private fun started() = shadowOf(activity).nextStartedActivityForResult
    private fun menuItem(id: Int) { shadowOf(activity).clickMenuItem(id); idle() }
    private fun nav(id: Int) { activity.navigationView.menu.performIdentifierAction(id, 0); idle() }
    private fun snackbarText() = activity.window.decorView.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()
    private fun fragment(type: Class<*>) = activity.supportFragmentManager.fragments.firstOrNull { type.isInstance(it) } as DialogFragment?

    @Test
    fun showsEachEventWithNameDateDaysLeftAgeTypeAndLetterIcon() {
        launch()
        val anna = row("Anna Lee")
        assertEquals(listOf(seeded[0].date, "Today", View.VISIBLE, "Birthday", true), listOf(text(anna, R.id.date), text(anna, R.id.daysLeft),
                anna.findViewById<View>(R.id.identifier)!!.visibility, text(anna, R.id.eventType), text(anna, R.id.age).startsWith("Turns ")))
        assertTrue(anna.findViewById<android.widget.ImageView>(R.id.avatar)!!.drawable is LetterIconFactory)
        assertEquals(listOf("in 3 days", View.GONE, ""), row("Carl Berg").let { listOf(text(it, R.id.daysLeft), it.findViewById<View>(R.id.identifier)!!.visibility, text(it, R.id.age)) })
        assertEquals("Anniversary", text(row("Bob Smith"), R.id.eventType))
    }

    @Test
    fun searchFiltersByNameAndShowsTheNoMatchView() {
        launch()
        val item = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_search)
        item.expandActionView()
        (item.actionView as SearchView).setQuery("BO", false)
        waitFor { shown() == listOf("Bob Smith") }
        assertEquals(listOf("Bob Smith"), shown())
        (item.actionView as SearchView).setQuery("zz", false)
        waitFor { view(R.id.noMatchFound).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view(R.id.noMatchFound).visibility)
        item.collapseActionView()
        assertEquals(listOf(3, View.GONE), listOf(shown().size, view(R.id.noMatchFound).visibility))
    }

    @Test
    fun sortsByNameDateAndDaysLeft() {
        launch()
        menuItem(R.id.action_sort_name)
        assertEquals(listOf("Anna Lee", "Bob Smith", "Carl Berg"), shown())
        menuItem(R.id.action_sort_birthday)
        assertEquals(seeded.sortedBy { it.dayOfYear }.map { it.personName }, shown())
        menuItem(R.id.action_sort_dayleft)
        assertEquals(listOf("Anna Lee", "Carl Berg", "Bob Smith"), shown())
        assertEquals(View.GONE, view(R.id.progressBarLayout).visibility)
    }

    @Test
    fun tapOpensTheDetail() {
        launch()
        row("Carl Berg").performClick()
        val detail = started()
        assertEquals(listOf(DetailActivity::class.java.name, "e2", 4444), listOf(detail.intent.component!!.className, detail.intent.getStringExtra("newEventId"), detail.requestCode))
    }

    @Test
    fun addButtonOpensTheCreateScreenAndAChangeMadeThereReloads() {
        launch()
        view(R.id.fabAddEvent).performClick()
        val create = started()
        assertEquals(listOf(CreateEventActivity::class.java.name, 2002, 5555), listOf(create.intent.component!!.className, create.intent.getIntExtra("event_create_type", 0), create.requestCode))
        store(person("4", "Dina Park", event("e4", "4", "Dina Park", 5, null, 3, "Birthday")))
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_CANCELED, null)
        waitFor { false }
        assertEquals(3, shown().size)
        SettingsStore.shouldUpdateList = true
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, null)
        waitFor { shown().size == 4 }
        assertEquals(listOf(4, false), listOf(shown().size, SettingsStore.shouldUpdateList))
    }

    @Test
    fun longPressMenuDeletesAfterConfirming() {
        launch()
        row("Bob Smith").performLongClick()
        idle()
        val menu = fragment(EventContextMenuDialog::class.java)!!
        assertEquals("Bob Smith", text(menu.view!!, R.id.lblEventItemMenuTitle))
        menu.view!!.findViewById<View>(R.id.btnDeleteEvent)!!.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        assertEquals(listOf("Anna Lee", "Carl Berg"), shown())
        assertEquals(listOf(null, null), Realm.getDefaultInstance().let { listOf(it.where(EventEntry::class.java).equalTo("id", "e3").findFirst(), it.where(Person2::class.java).equalTo("id", "3").findFirst()) })
        assertEquals("Event deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressMenuEditsAndMerges() {
        launch()
        row("Bob Smith").performLongClick()
        idle()
        fragment(EventContextMenuDialog::class.java)!!.view!!.findViewById<View>(R.id.btnEditEvent)!!.performClick()
        val edit = started()
        assertEquals(listOf(CreateEventActivity::class.java.name, 1001, "3", 5555), listOf(edit.intent.component!!.className,
                edit.intent.getIntExtra("event_create_type", 0), edit.intent.getStringExtra("contactId"), edit.requestCode))
        row("Carl Berg").performLongClick()
        idle()
        fragment(EventContextMenuDialog::class.java)!!.view!!.findViewById<View>(R.id.btnMergeEvent)!!.performClick()
        idle()
        (fragment(MergeContactPicker::class.java)!!.dialog as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        idle()
        assertEquals(2, Realm.getDefaultInstance().where(Person2::class.java).findAll().size)
        waitFor { shown().size == 3 && !shown().contains("Anna Lee") || !shown().contains("Carl Berg") }
        assertEquals(Realm.getDefaultInstance().where(EventEntry::class.java).findAll().map { it.personName }.sortedBy { it }, shown().sortedBy { it })
        assertEquals(View.GONE, view(R.id.progressBarLayout).visibility)
    }

    @Test
    fun syncProgressShowsInASnackbarAndSuccessReloads() {
        launch()
        EventBus.getDefault().post(SyncResult(status = SyncStatus.DOWNLOADING, type = SyncType.PHONE, progress = 2))
        idle()
        assertEquals("Importing phone contacts…", snackbarText())
        store(person("4", "Dina Park", event("e4", "4", "Dina Park", 5, null, 3, "Birthday")))
        EventBus.getDefault().post(SyncResult(status = SyncStatus.SUCCESS, type = SyncType.PHONE))
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { shown().size == 4 }
        assertEquals(listOf(null, "Sync completed", 4), listOf(snackbarText(), ShadowToast.getTextOfLatestToast(), shown().size))
        EventBus.getDefault().post(SyncResult(status = SyncStatus.ERROR, message = "No Google events found", type = SyncType.GOOGLE))
        idle()
        assertEquals("No Google events found", snackbarText())
    }

    @Test
    fun drawerOpensTheOtherScreensAndSharesAndMailsFeedback() {
        launch()
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
        for ((id, screen, code) in listOf(Triple(R.id.nav_calendar, CalendarActivity::class.java, 2222),
                Triple(R.id.nav_settings, AlfredSettingsActivity::class.java, 3333), Triple(R.id.nav_facebook, FacebookImportActivity::class.java, 1111))) {
            nav(id)
            assertEquals(listOf(screen.name, code), started().let { listOf(it.intent.component!!.className, it.requestCode) })
        }
        nav(R.id.nav_share)
        assertTrue(shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(activity.getString(R.string.app_store_link)))
        nav(R.id.nav_feedback)
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("[Manufacturer:"))
        nav(R.id.nav_rate)
        assertTrue(fragment(com.calrera.bdayreminder.widget.dialog.AppRatingDialog::class.java) != null)
    }

    @Test
    fun phoneSyncAsksForTheContactsPermission() {
        launch()
        nav(R.id.nav_phone)
        assertEquals(READ_CONTACTS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.onRequestPermissionsResult(6, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(activity.getString(R.string.never_ask_contact), (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS)
        nav(R.id.nav_phone)
        assertTrue(startedServices().contains(PhoneSyncIntentService::class.java.name))
    }

    @Test
    fun googleSignInRunsTheRealClientAndReportsItsFailure() {
        launch()
        nav(R.id.nav_google)
        val signIn = started()
        assertEquals(listOf(9001, "com.google.android.gms.auth.api.signin.internal.SignInHubActivity"), listOf(signIn.requestCode, signIn.intent.component!!.className))
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        assertEquals("The page could not be loaded", ShadowToast.getTextOfLatestToast())
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInStatus", com.google.android.gms.common.api.Status(12501)))
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ratingPromptLeadsToTheHigherAndLowerRatingDialogs() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.calrera.bdayreminder:PREFERENCE_RATING", 0).edit().putInt("launches", 4).putLong("since", 1L).commit()
        launch()
        fun rate(smile: Int) {
            val dialog = fragment(com.calrera.bdayreminder.widget.dialog.AppRatingDialog::class.java)!!.dialog as AlertDialog
            dialog.findViewById<SmileRating>(R.id.smileyRatingBar)!!.setSelectedSmile(smile)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        rate(-1)
        assertEquals("Pick a rating first", snackbarText())
        rate(4)
        (fragment(com.calrera.bdayreminder.widget.dialog.HigherRatingDialog::class.java)!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Uri.parse("market://details?id=com.calrera.bdayreminder"), shadowOf(activity).nextStartedActivity.data)
        nav(R.id.nav_rate)
        rate(1)
        assertTrue(fragment(com.calrera.bdayreminder.widget.dialog.LowerRatingDialog::class.java) != null)
    }

    @Test
    fun adsOnlyForNonPremiumUsers() {
        launch()
        val header = activity.navigationView.getHeaderView(0)
        assertEquals(listOf(true, 200, View.VISIBLE), listOf(list().adapter is NativeAdEventAdapter, list().adapter!!.getItemViewType(0), header.findViewById<View>(R.id.btnRemoveAds)!!.visibility))
        AdsHelper.setPremium(RuntimeEnvironment.getApplication(), true)
        launch()
        assertEquals(listOf(true, 3, View.GONE), listOf(list().adapter is EventListAdapter, list().adapter!!.itemCount, activity.navigationView.getHeaderView(0).findViewById<View>(R.id.btnRemoveAds)!!.visibility))
    }

    @Test
    fun openingFromTheReminderRemovesItsNotifications() {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shadow = shadowOf(notifications)
        launch(Intent("intent::ACTION_NOTIFICATION"))
        assertEquals(0, shadow.size())
    }

    companion object {
        private val format = SimpleDateFormat("dd MMMM yyyy", Locale.US)

        fun event(id: String, contactId: String, name: String, inDays: Int, year: Int?, type: Int, label: String): EventEntry {
            val day = Calendar.getInstance().apply { add(Calendar.DATE, inDays) }
            val date = format.format(day.time).let { if (year == null) it.substringBeforeLast(' ') else it.substringBeforeLast(' ') + " $year" }
            return EventEntry(id, contactId, date, type, label, repeating = year != null, personName = name, dayOfYear = day.get(Calendar.DAY_OF_YEAR))
        }

        fun person(id: String, name: String, vararg events: EventEntry) =
                Person2(id, name, phones = RealmList<Phone>(), emails = RealmList<EmailEntry>(), events = RealmList<EventEntry>().apply { addAll(events) })

        fun store(person: Person2) = Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(person) }

        fun idle() = shadowOf(getMainLooper()).idle()

        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 3000
            while (true) {
                idle()
                if (condition() || System.currentTimeMillis() > end) return
                Thread.sleep(10)
            }
        }

        fun startedServices() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.map { it.component?.className }.toList()

        fun text(row: View, id: Int) = row.findViewById<TextView>(id)!!.text.toString()
    }
}
