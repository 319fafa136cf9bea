/*
 * Tests the create and edit event screen under Robolectric against the app's default Realm,
 * checking what is stored after the save menu item. setUp makes io-scheduled Rx work synchronous
 * and resets the store and the update-list flag, so stored() sees only this test's data. Helpers
 * find the repeated event, phone and email rows by their template id under main_add_event, and
 * drive date pickers and dialogs through Robolectric shadows. FakeProvider answers both the
 * contacts and the media queries, so phone-book import and gallery picks read rows that the test
 * controls.
 */
package com.calrera.bdayreminder.ui.newevent

import android.Manifest.permission.*
import android.app.Activity.RESULT_OK
import android.app.DatePickerDialog
import android.content.*
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper.getMainLooper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.afollestad.materialdialogs.MaterialDialog
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.model2.*
import io.realm.Realm
import io.realm.RealmList
import com.calrera.bdayreminder.data.realm.clearStore
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateEventActivityTest {
    /**
     * One Realm instance is opened per test instance, on the test thread, for seeding and reading
     * back.
     */
    private val realm = Realm.getDefaultInstance()

    @Before
    fun setUp() {
        // io-scheduled work now runs at once on the calling thread; tearDown undoes this with
        // reset.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        SettingsStore.shouldUpdateList = false
        clearStore()
    }

    @After
    fun tearDown() = RxJavaHooks.reset()

    /**
     * The tests pass 2002 to create an entry, and 1001 with a contactId to edit an existing
     * person.
     */
    private fun open(type: Int = 2002, contactId: String? = null) = Robolectric.buildActivity(CreateEventActivity::class.java,
            Intent().putExtra("event_create_type", type).putExtra("contactId", contactId)).setup().get().also { idle() }

    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Seeds person p1 with one phone and a repeating event. photo is passed as birthday, which is
     * where the tests later read the saved photo URI.
     */
    private fun storeBob(photo: String? = null) = realm.executeTransaction {
        it.copyToRealmOrUpdate(Person2("p1", "Bob Stone", birthday = photo, phones = RealmList(Phone("ph1", "p1", "5550001", "Mobile", 2)),
                emails = RealmList(), events = RealmList(EventEntry("ev1", "p1", "07 March 1990", 3, "Birthday", repeating = true, personName = "Bob Stone"))))
    }

    /**
     * copyFromRealm detaches the results, so the asserted objects stay unchanged by later writes.
     */
    private fun stored() = realm.copyFromRealm(realm.where(Person2::class.java).findAll())

    private val CreateEventActivity.name get() = requireViewById<AutoCompleteTextView>(R.id.autoPersonName)

    /**
     * Rows are the direct children of main_add_event whose id equals the template's id, in screen
     * order; index 0 is the first row of that kind.
     */
    private fun CreateEventActivity.rows(template: Int) = requireViewById<ViewGroup>(R.id.main_add_event)
            .let { root -> (0 until root.childCount).map { root.getChildAt(it) }.filter { it.id == template } }

    private fun CreateEventActivity.field(template: Int, id: Int, row: Int = 0) = rows(template)[row].requireViewById<TextView>(id)

    private fun CreateEventActivity.click(id: Int) = requireViewById<View>(id).performClick()

    private fun CreateEventActivity.pickDate(row: Int, year: Int, month: Int, day: Int) {
        // Clicking the date field opens a DatePickerDialog. The date is set and the positive
        // button pressed, then idle lets the field update.
        field(R.id.newEventTemplate, R.id.txtEventDate, row).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month, day) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Saving goes through the action_save options menu item, as a tap on it would.
     */
    private fun CreateEventActivity.save() = shadowOf(this).clickMenuItem(R.id.action_save).also { idle() }

    private fun latestDialogText() = (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString()

    @Test
    fun createStoresNameEventsPhonesAndEmailsAndReturnsOk() {
        with(open()) {
            name.setText("Ann Lee")
            // Months are zero-based: 2 is March, so the field reads 07 March 1990, and 5 later
            // gives June.
            pickDate(0, 1990, 2, 7)
            click(R.id.addMoreEvent)
            // Selection 1 on the second row's type spinner is stored as type 1, while the first
            // row keeps type 3.
            rows(R.id.newEventTemplate)[1].requireViewById<Spinner>(R.id.eventTypeSelector).setSelection(1)
            pickDate(1, 2015, 5, 12)
            click(R.id.addMorePhone)
            field(R.id.newPhoneTemplate, R.id.txtPhoneNumber).text = "555 1234"
            click(R.id.addMoreEmail)
            field(R.id.newEmailTemplate, R.id.txtEmailAddress).text = "ann@example.com"
            save()

            assertEquals(RESULT_OK, shadowOf(this).resultCode)
            assertTrue(isFinishing && SettingsStore.shouldUpdateList)
            val person = stored().single()
            // The phone is stored with its space removed, so 555 1234 becomes 5551234, and each
            // event also carries the person's name.
            assertEquals(listOf("07 March 1990" to 3, "12 June 2015" to 1), person.events!!.map { it.date to it.type })
            assertEquals(listOf("Ann Lee", "Ann Lee", "Ann Lee"), listOf(person.name) + person.events!!.map { it.personName })
            assertEquals("5551234" to "ann@example.com", person.phones!!.single().number to person.emails!!.single().email)
        }
    }

    @Test
    fun emptyNameOrNoEventDateShowsItsErrorAndStoresNothing() {
        with(open()) {
            // On an empty form the name check fails first; with a name but no date, the event
            // error follows.
            save()
            assertEquals(getString(R.string.err_no_person_name), ShadowToast.getTextOfLatestToast())
            name.setText("Ann Lee")
            save()
            assertEquals(getString(R.string.err_no_event), ShadowToast.getTextOfLatestToast())
            // isFinishing is false, so the screen stays open after a failed save.
            assertTrue(stored().isEmpty() && !isFinishing)
        }
    }

    @Test
    fun aNameTypedBeforeRecreationIsSavedAsANewPerson() {
        // The intent has no extras. recreate rebuilds the activity, and the typed name still saves
        // as a new person.
        val controller = Robolectric.buildActivity(CreateEventActivity::class.java, Intent()).setup()
        controller.get().name.setText("Ann Lee")
        val activity = controller.recreate().get().also { idle() }
        activity.pickDate(0, 1990, 2, 7)
        activity.save()
        assertEquals("Ann Lee", stored().single().name)
    }

    @Test
    fun editOpensFilledFromTheStoredPersonAndSaveUpdatesIt() {
        storeBob()
        // Fields fill from Bob's stored record. Saving keeps id p1 and event id ev1, so the edit
        // updates the record rather than adding one.
        with(open(1001, "p1")) {
            assertEquals("Bob Stone", name.text.toString())
            assertEquals("07 March 1990", field(R.id.newEventTemplate, R.id.txtEventDate).text.toString())
            assertEquals("5550001", field(R.id.newPhoneTemplate, R.id.txtPhoneNumber).text.toString())
            name.setText("Robert Stone")
            save()
            val person = stored().single()
            assertEquals(listOf("p1", "Robert Stone", "ev1"), listOf(person.id, person.name, person.events!!.single().id))
        }
    }

    @Test
    fun pickingASuggestionFillsTheFormAndSaveUpdatesThatPerson() {
        storeBob(photo = "file:///photos/bob.jpg")
        with(open()) {
            // Position 0 is the first suggestion, Bob, since he is the only stored person.
            name.onItemClickListener.onItemClick(null, null, 0, 0)
            assertEquals("Bob Stone", name.text.toString())
            assertEquals("07 March 1990", field(R.id.newEventTemplate, R.id.txtEventDate).text.toString())
            // Removing the shown photo removes it from the person that is saved.
            click(R.id.profilePic)
            (ShadowDialog.getLatestDialog() as MaterialDialog).let { it.onItemSelected(it, View(this), 0, null, false) }
            save()
            // Id p1 shows that picking the suggestion tied the save to the existing person.
            assertEquals("p1" to null, stored().single().let { it.id to it.birthday })
        }
    }

    @Test
    fun phoneBookImportAsksForContactsAndFillsTheFormFromThePick() {
        with(open()) {
            shadowOf(this).clickMenuItem(R.id.action_phonebook)
            assertEquals(listOf(READ_CONTACTS), shadowOf(this).lastRequestedPermission.requestedPermissions.toList())
            // A denial under request code 3 shows never_ask_contact.
            onRequestPermissionsResult(3, arrayOf(READ_CONTACTS), intArrayOf(PERMISSION_DENIED))
            assertEquals(getString(R.string.never_ask_contact), latestDialogText())

            shadowOf(application).grantPermissions(READ_CONTACTS)
            // The provider is registered only after the grant, so the second menu click reaches
            // the pick flow against FakeProvider.
            Robolectric.setupContentProvider(FakeProvider::class.java, ContactsContract.AUTHORITY)
            shadowOf(this).clickMenuItem(R.id.action_phonebook)
            val pick = shadowOf(this).nextStartedActivityForResult
            // The contact pick uses ACTION_PICK with request code 1010.
            assertEquals(Intent.ACTION_PICK to 1010, pick.intent.action to pick.requestCode)
            // The returned URI ends in contact id 7, which FakeProvider answers; its event date
            // 1985-06-12 is shown as 12 June 1985.
            shadowOf(this).receiveResult(pick.intent, RESULT_OK, Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)))
            idle()
            assertEquals("Cara Diaz", name.text.toString())
            assertEquals("12 June 1985", field(R.id.newEventTemplate, R.id.txtEventDate).text.toString())
            assertEquals("5557777", field(R.id.newPhoneTemplate, R.id.txtPhoneNumber).text.toString())
        }
    }

    /**
     * Native graphics mode lets Bitmap.compress write a real PNG for the gallery pick.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun galleryPhotoAsksForStorageAndTheSavedCopysPathIsStored() {
        with(open()) {
            click(R.id.profilePic)
            // Request code 2 covers both storage permissions, and denying both shows
            // never_ask_gallery.
            onRequestPermissionsResult(2, arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
            assertEquals(getString(R.string.never_ask_gallery), latestDialogText())

            shadowOf(application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
            // This 40x60 PNG in cacheDir is the file that every media query returns.
            FakeProvider.path = File(cacheDir, "pick.png").apply {
                outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.path
            Robolectric.setupContentProvider(FakeProvider::class.java, MediaStore.AUTHORITY)
            click(R.id.profilePic)
            val pick = shadowOf(this).nextStartedActivityForResult
            // The gallery pick uses ACTION_PICK with request code 9090.
            assertEquals(Intent.ACTION_PICK to 9090, pick.intent.action to pick.requestCode)
            shadowOf(this).receiveResult(pick.intent, RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/5")))
            name.setText("Ann Lee")
            pickDate(0, 1990, 2, 7)
            save()
            val person = stored().single()
            // The saved copy is img_ plus the person's id with .jpg, in the app's external
            // Pictures dir. Its file URI is stored in birthday, and a nonzero length shows the
            // image was written.
            val copy = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_${person.id}.jpg")
            assertEquals(Uri.fromFile(copy).toString(), person.birthday)
            assertTrue(copy.length() > 0)
        }
    }

    /** The phone book with one contact (id 7), read as its data rows, and the gallery, whose pictures are all at [path]. */
    class FakeProvider : ContentProvider() {
        /**
         * The cursor takes the caller's projection as its columns. addRow fills columns by
         * position and rejects a row whose length differs, so each row must match the projection
         * the activity asks for.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = MatrixCursor(projection).apply {
            // Every media query gets one row holding path, whatever its URI.
            if (uri.authority == MediaStore.AUTHORITY) addRow(arrayOf(path))
            else if (args!!.single() == "7") {
                addRow(arrayOf(CommonDataKinds.Event.CONTENT_ITEM_TYPE, "Cara Diaz", null, "1985-06-12", 3, null))
                addRow(arrayOf(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Cara Diaz", null, "5557777", 2, null))
            }
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * The path is kept in the companion because Robolectric constructs the provider
             * itself; the gallery test sets it before registering the provider.
             */
            var path = ""
        }
    }
}
