/*
 * Robolectric tests for DetailActivity, the screen showing one stored event and the person it
 * belongs to. setUp empties the Realm store and seeds two people: p1 has a phone, an email and
 * events e1 and e2, and fb42 has only an email and event e3. It also registers fake installed
 * apps, so the activity's intents and app lookups resolve in the shadow package manager. Each test
 * opens the activity on an event id and waits until the progress bar is gone. It then drives
 * menus, buttons, dialogs and permission callbacks, and checks the intents started, the Realm
 * contents and the static SettingsStore.shouldUpdateList flag.
 */
package com.calrera.bdayreminder.ui.detail

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.*
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.*
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.model2.*
import com.calrera.bdayreminder.ui.newevent.CreateEventActivity
import com.calrera.bdayreminder.widget.LetterIconFactory
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.*
import com.calrera.bdayreminder.data.realm.clearStore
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

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    /**
     * One Realm instance, opened when the test object is built, is used both for seeding and for
     * reading back what the activity stored.
     */
    private val realm = Realm.getDefaultInstance()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Rx work scheduled on the IO scheduler runs on the calling thread, so loads and saves
        // finish in step with the test. tearDown resets the hooks so later test classes get the
        // real schedulers back.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        // shouldUpdateList is static state shared across tests, so it starts false here and the
        // later assertTrue checks can only pass if this test's action set it.
        SettingsStore.shouldUpdateList = false
        clearStore()
        realm.executeTransaction { r ->
            r.copyToRealmOrUpdate(person("p1", "Ann Lee", listOf("5551234"), listOf("ann@example.com"),
                    EventEntry("e1", "p1", "07 March 1990", 3, "Birthday", "Call her", repeating = true, personName = "Ann Lee"),
                    EventEntry("e2", "p1", "12 June 2015", 1, "Anniversary", repeating = true, personName = "Ann Lee")))
            // fb42 has no phone and its source_id is 1. The messaging and email part of the chat
            // test opens its event e3 and checks that the messenger URI carries this person's id.
            r.copyToRealmOrUpdate(person("fb42", "Bo Chen", listOf(), listOf("bo@example.com"),
                    EventEntry("e3", "fb42", "01 January 1991", 3, "Birthday", repeating = true, personName = "Bo Chen")).apply { source_id = 1 })
        }
        // A dialer, a mail app and three chat apps that take shared text
        app(Intent(Intent.ACTION_DIAL), "com.android.dialer")
        // The mail app is registered only for a "mailto:" SENDTO intent. The email test expects
        // exactly that data string on the intent it sends.
        app(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "com.android.mail")
        // Three packages answer a plain-text SEND. The share test expects the chooser to offer
        // only com.facebook.orca, with no initial intents.
        listOf("com.whatsapp", "org.telegram.messenger", "com.facebook.orca").forEach { app(Intent(Intent.ACTION_SEND).setType("text/plain"), it) }
    }

    @After
    fun tearDown() = RxJavaHooks.reset()

    /**
     * Builds an unmanaged Person2 with one Phone or EmailEntry per string, using each string as
     * both its first and third constructor argument. The person id is passed to each entry as its
     * second argument.
     */
    private fun person(id: String, name: String, phones: List<String>, emails: List<String>, vararg events: EventEntry) =
            Person2(id, name, phones = RealmList(*phones.map { Phone(it, id, it) }.toTypedArray()),
                    emails = RealmList(*emails.map { EmailEntry(it, id, it) }.toTypedArray()), events = RealmList(*events))

    /**
     * Installs a fake package and maps the given intent to an activity named "<pkg>.Main". After
     * this, resolving or querying that intent returns this package.
     */
    private fun app(takes: Intent, pkg: String) {
        val info = ApplicationInfo().apply { packageName = pkg }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        shadowOf(app.packageManager).addResolveInfoForIntent(takes, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
        })
    }

    /**
     * Returns the controller without running any lifecycle step, for tests that must pause, stop
     * or start the activity themselves.
     */
    private fun build() = Robolectric.buildActivity(DetailActivity::class.java, Intent().putExtra("newEventId", "e1"))

    /**
     * setup() runs create, start and resume. The returned activity has already finished loading,
     * so callers can read its views at once.
     */
    private fun open(eventId: String = "e1") = Robolectric.buildActivity(DetailActivity::class.java,
            Intent().putExtra("newEventId", eventId)).setup().get().also { waitLoaded(it) }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), draining the main looper each
     * round. Loading counts as done once the progress bar is GONE; if it never is, the test fails.
     */
    private fun waitLoaded(activity: DetailActivity) {
        repeat(500) {
            shadowOf(getMainLooper()).idle()
            if (activity.requireViewById<View>(R.id.progressBar).visibility == View.GONE) return
            Thread.sleep(10)
        }
        fail("details not loaded")
    }

    private fun DetailActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * Looks through the four FAB menu slots for the one that is visible and tagged with the
     * medium's name. single() throws if no slot matches or more than one does, so each tap also
     * checks that the medium has exactly one visible button.
     */
    private fun DetailActivity.tap(medium: MessageMedium) = listOf(R.id.fab_menu_first, R.id.fab_menu_second, R.id.fab_menu_third,
            R.id.fab_menu_forth).map { requireViewById<View>(it) }.single { it.tag == medium.name && it.visibility == View.VISIBLE }.performClick()

    /**
     * chooseGreeting always clicks item 0, so the first entry of this array is the text each sent
     * message should carry.
     */
    private val greeting get() = app.resources.getStringArray(R.array.arr_birthday_messages)[0]

    /** Picks the first greeting in the message dialog. */
    private fun chooseGreeting() {
        // The dialog is posted to the main looper, so it must be idled before getLatestDialog can
        // return it.
        shadowOf(getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
    }

    /**
     * nextStartedActivity removes the intent it returns, so consecutive calls yield consecutive
     * launches rather than the same one.
     */
    private fun DetailActivity.sent() = shadowOf(this).nextStartedActivity

    private fun latestDialogText() = (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString()

    /**
     * Reads e1 back from Realm after the activity has written it; the !! fails the test if the
     * event is gone.
     */
    private fun storedEvent() = realm.where(EventEntry::class.java).equalTo(EventEntry.ID, "e1").findFirst()!!

    @Test
    fun showsTheEventOfThePersonAsTheSettingsSay() {
        with(open()) {
            assertEquals("Ann Lee", text(R.id.appBarPersonName))
            assertTrue(requireViewById<ImageView>(R.id.appBarAvatar).drawable is LetterIconFactory)
            assertEquals("07 March 1990", text(R.id.tab1))
            // The age depends on today's date, so only the "<number> years" shape is checked.
            assertTrue(text(R.id.tab2).matches(Regex("\\d+ years")))
            assertEquals("Pisces", text(R.id.tab3))
            assertEquals("Anniversary 12 June 2015", (requireViewById<LinearLayout>(R.id.otherEvents).getChildAt(0) as TextView).text)
            assertTrue(requireViewById<SwitchCompat>(R.id.switchReminder).isChecked)
            assertEquals("Call her", text(R.id.txtEventNote))

            // commit() writes synchronously, so the activity opened on the next line already reads
            // the new zodiac setting. With "0", the 1990 birthday shows "Horse" instead of
            // "Pisces".
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_key_zodiac_sign), "0").commit()
            assertEquals("Horse", open().text(R.id.tab3))
            // e2 is shown as a countdown, not an age. The expected text is today's string when the
            // count is 0 and otherwise the in_days plural; for 5 days left it is in_days formatted
            // with 5.
            val days = ContactEventMapper(app).daysUntilBirthdayOrZero("12 June 2015").toInt()
            assertEquals(if (days == 0) app.getString(R.string.today) else app.resources.getQuantityString(R.plurals.in_days, days, days), open("e2").text(R.id.tab2))
            // The third tab is hidden for e2, which is not a birthday; e1, which is, fills it with
            // a star sign.
            assertEquals(View.GONE, open("e2").requireViewById<View>(R.id.tab3).visibility)
        }
    }

    @Test
    fun leavingSavesAChangedNoteAndReminderOnly() {
        // The controller is kept so the test can drive pause and stop itself after editing the
        // fields.
        val controller = build().setup().also { waitLoaded(it.get()) }
        // The trailing space is deliberate: the stored note is expected without it, which shows
        // the note is trimmed before saving.
        controller.get().requireViewById<EditText>(R.id.txtEventNote).setText("Bring cake ")
        controller.get().requireViewById<SwitchCompat>(R.id.switchReminder).isChecked = false
        controller.pause().stop()
        assertEquals("Bring cake" to false, storedEvent().let { it.description to it.enabled })

        // Leaving before the details are shown leaves the stored note as it is.
        val early = build().create()
        realm.executeTransaction { early.start().stop() }
        assertEquals("Bring cake", storedEvent().description)
        // Restarting and waiting lets the pending load finish, so the activity does not stay
        // half-initialised past the test.
        waitLoaded(early.start().get())
    }

    @Test
    fun menuEditOpensTheCreateScreenInEditMode() {
        with(open()) {
            toolbar.menu.performIdentifierAction(R.id.menu_edit, 0)
            val edit = shadowOf(this).nextStartedActivityForResult
            assertEquals(ComponentName(app, CreateEventActivity::class.java), edit.intent.component)
            // The test pins the create type extra to 1001, the contact id to p1, and the request
            // code to 5555.
            assertEquals(listOf(1001, "p1", 5555), listOf(edit.intent.getIntExtra("event_create_type", 0), edit.intent.getStringExtra("contactId"), edit.requestCode))
            // Returning RESULT_OK on that request makes the activity reload its details and raise
            // the list-update flag.
            shadowOf(this).receiveResult(edit.intent, Activity.RESULT_OK, null)
            waitLoaded(this)
            assertTrue(SettingsStore.shouldUpdateList)
        }
    }

    @Test
    fun menuMergeMergesWithThePickedContact() {
        with(open()) {
            toolbar.menu.performIdentifierAction(R.id.menu_merge, 0)
            shadowOf(getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            waitLoaded(this)
            // After the merge only one person may remain, and it must be fb42, owning all three
            // events, including p1's e1 and e2.
            val merged = realm.copyFromRealm(realm.where(Person2::class.java).findAll()).single()
            assertEquals("fb42", merged.id)
            assertEquals(setOf("e1", "e2", "e3"), merged.events!!.map { it.id }.toSet())
            assertTrue(SettingsStore.shouldUpdateList)
        }
    }

    @Test
    fun aMergeThatFailsShowsItsErrorAndKeepsThePerson() {
        with(open()) {
            toolbar.menu.performIdentifierAction(R.id.menu_merge, 0)
            // The merge picker is shown now. The next step deletes fb42 before an item is clicked,
            // so the merge runs against a contact that no longer exists.
            shadowOf(getMainLooper()).idle()
            // The picked contact is gone from the store by the time the merge runs.
            realm.executeTransaction { it.where(Person2::class.java).equalTo(Person2.idField, "fb42").findAll().deleteAllFromRealm() }
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            shadowOf(getMainLooper()).idle()
            // A failed merge must show err_merge, hide the progress bar and leave p1 in the store.
            assertEquals(getString(R.string.err_merge), ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, requireViewById<View>(R.id.progressBar).visibility)
            assertEquals(listOf("p1"), realm.where(Person2::class.java).findAll().map { it.id })
        }
    }

    @Test
    fun menuDeleteDeletesAfterTheConfirmDialog() {
        with(open()) {
            toolbar.menu.performIdentifierAction(R.id.menu_delete, 0)
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            // The deletion and the finish run through the main looper, so it is drained before the
            // store and the result are checked.
            shadowOf(getMainLooper()).idle()
            assertNull(realm.where(EventEntry::class.java).equalTo(EventEntry.ID, "e1").findFirst())
            assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
            assertTrue(isFinishing && SettingsStore.shouldUpdateList)
        }
    }

    @Test
    fun callAndSmsAreBehindTheirPermissionChecks() {
        with(open()) {
            tap(MessageMedium.PHONE)
            // Without the permission, tapping the phone button only requests CALL_PHONE and starts
            // nothing.
            assertEquals(listOf(CALL_PHONE), shadowOf(this).lastRequestedPermission.requestedPermissions.toList())
            // A denial without a rationale flag is treated as "never ask again", so the
            // never_ask_phone dialog is shown.
            onRequestPermissionsResult(0, arrayOf(CALL_PHONE), intArrayOf(PERMISSION_DENIED))
            assertEquals(app.getString(R.string.never_ask_phone), latestDialogText())
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CALL_PHONE, true)
            tap(MessageMedium.PHONE)
            // Once the rationale flag is true, the same tap shows the rationale dialog instead.
            assertEquals(app.getString(R.string.permission_rationale_phone), latestDialogText())

            shadowOf(app).grantPermissions(CALL_PHONE, SEND_SMS)
            tap(MessageMedium.PHONE)
            // Intent has no value equality, so both intents are compared through toUri(0). The
            // number comes from p1's phone.
            assertEquals(Intent(Intent.ACTION_CALL, Uri.parse("tel:5551234")).toUri(0), sent().toUri(0))
            tap(MessageMedium.SMS)
            chooseGreeting()
            val sms = sent()
            // The SMS goes to the same phone as an smsto: URI, with the chosen greeting in
            // sms_body.
            assertEquals(listOf(Intent.ACTION_SENDTO, "smsto:5551234", greeting), listOf(sms.action, sms.dataString, sms.getStringExtra("sms_body")))
        }
    }

    @Test
    fun chatAppsAndEmailSendTheChosenGreeting() {
        with(open()) {
            tap(MessageMedium.WHATSAPP)
            chooseGreeting()
            val whatsApp = sent()
            // The WHATSAPP medium starts an explicit component. The phone is passed in a "jid"
            // extra, with a fixed suffix appended.
            assertEquals(ComponentName("com.whatsapp", "com.whatsapp.Conversation"), whatsApp.component)
            assertEquals("5551234@s.whatsapp.net" to greeting, whatsApp.getStringExtra("jid") to whatsApp.getStringExtra(Intent.EXTRA_TEXT))
            tap(MessageMedium.TELEGRAM)
            chooseGreeting()
            val telegram = sent()
            // The TELEGRAM medium only sets the package and reuses the smsto: data and sms_body
            // extra of a plain SMS.
            assertEquals(listOf("org.telegram.messenger", "smsto:5551234", greeting), listOf(telegram.`package`, telegram.dataString, telegram.getStringExtra("sms_body")))

            // e3 belongs to fb42, the only seeded person with source_id 1 and no phone.
            val facebookContact = open("e3")
            facebookContact.tap(MessageMedium.MESSENGER)
            chooseGreeting()
            assertEquals("fb://messaging/fb42", facebookContact.sent().dataString)
            facebookContact.tap(MessageMedium.EMAIL)
            chooseGreeting()
            val mail = facebookContact.sent()
            // Email goes through a mailto: intent. The address is in EXTRA_EMAIL, the subject is
            // the greetings string and the body is the greeting.
            assertEquals(listOf("mailto:", "bo@example.com", app.getString(R.string.greetings), greeting),
                    listOf(mail.dataString, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single(), mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)))
        }
    }

    @Test
    fun shareOffersTheGreetingToTheAppsWithoutAButton() {
        with(open()) {
            requireViewById<View>(R.id.fabMoreOption).performClick()
            chooseGreeting()
            val chooser = sent()
            val offered = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(listOf("com.facebook.orca", greeting), listOf(offered.`package`, offered.getStringExtra(Intent.EXTRA_TEXT)))
            // An empty EXTRA_INITIAL_INTENTS means the chooser adds no extra targets of its own.
            assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        }
    }
}
