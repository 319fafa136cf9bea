package com.calrera.bdayreminder.ui.newevent

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.model2.Phone
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateEventActivityTest {
    private val realm = Realm.getDefaultInstance()

    @Before
    fun setUp() {
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        SettingsStore.shouldUpdateList = false
        realm.executeTransaction { r ->
            listOf(Person2::class.java, EventEntry::class.java, Phone::class.java, EmailEntry::class.java)
                    .forEach { r.where(it).findAll().deleteAllFromRealm() }
        }
    }

    @After
    fun tearDown() = RxJavaHooks.reset()

    private fun open(type: Int = 2002, contactId: String? = null): CreateEventActivity {
        val intent = Intent().putExtra("event_create_type", type).putExtra("contactId", contactId)
        return Robolectric.buildActivity(CreateEventActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun storePerson(id: String, name: String, photo: String? = null) = realm.executeTransaction {
        it.copyToRealmOrUpdate(Person2(id, name, birthday = photo, phones = RealmList(Phone("ph1", id, "5550001", "Mobile", 2)),
                emails = RealmList(), events = RealmList(EventEntry("ev1", id, "07 March 1990", 3, "Birthday", repeating = true, personName = name))))
    }

    private fun stored() = realm.copyFromRealm(realm.where(Person2::class.java).findAll())

    private fun CreateEventActivity.rows(template: Int) =
            requireViewById<ViewGroup>(R.id.main_add_event).let { root -> (0 until root.childCount).map { root.getChildAt(it) }.filter { it.id == template } }

    private fun View.pickDate(year: Int, month: Int, day: Int) {
        requireViewById<TextView>(R.id.txtEventDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month, day) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun CreateEventActivity.save() = shadowOf(this).clickMenuItem(R.id.action_save).also { idle() }

    private fun latestDialogText() = (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString()

    @Test
    fun createStoresPersonWithEventsPhonesAndEmailsAndReturnsOk() {
        val activity = open()
        activity.requireViewById<AutoCompleteTextView>(R.id.autoPersonName).setText("Ann Lee")
        activity.rows(R.id.newEventTemplate)[0].pickDate(1990, 2, 7)
        activity.requireViewById<View>(R.id.addMoreEvent).performClick()
        activity.rows(R.id.newEventTemplate)[1].apply { requireViewById<Spinner>(R.id.eventTypeSelector).setSelection(1) }.pickDate(2015, 5, 12)
        activity.requireViewById<View>(R.id.addMorePhone).performClick()
        activity.rows(R.id.newPhoneTemplate)[0].requireViewById<EditText>(R.id.txtPhoneNumber).setText("555 1234")
        activity.requireViewById<View>(R.id.addMoreEmail).performClick()
        activity.rows(R.id.newEmailTemplate)[0].requireViewById<EditText>(R.id.txtEmailAddress).setText("ann@example.com")
        activity.save()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing && SettingsStore.shouldUpdateList)
        val person = stored().single()
        assertEquals("Ann Lee", person.name)
        assertEquals(listOf("07 March 1990" to 3, "12 June 2015" to 1), person.events!!.map { it.date to it.type })
        assertEquals(listOf("Ann Lee", "Ann Lee"), person.events!!.map { it.personName })
        assertEquals("5551234", person.phones!!.single().number)
        assertEquals("ann@example.com", person.emails!!.single().email)
    }

    @Test
    fun emptyNameOrNoEventDateShowsItsErrorAndStoresNothing() {
        val activity = open()
        activity.save()
        assertEquals(activity.getString(R.string.err_no_person_name), ShadowToast.getTextOfLatestToast())
        activity.requireViewById<AutoCompleteTextView>(R.id.autoPersonName).setText("Ann Lee")
        activity.save()
        assertEquals(activity.getString(R.string.err_no_event), ShadowToast.getTextOfLatestToast())
        assertTrue(stored().isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aNameTypedBeforeRecreationIsSavedAsANewPerson() {
        val controller = Robolectric.buildActivity(CreateEventActivity::class.java, Intent()).setup()
        controller.get().requireViewById<AutoCompleteTextView>(R.id.autoPersonName).setText("Ann Lee")
        val activity = controller.recreate().get().also { idle() }
        activity.rows(R.id.newEventTemplate)[0].pickDate(1990, 2, 7)
        activity.save()
        assertEquals("Ann Lee", stored().single().name)
    }

    @Test
    fun editOpensFilledFromTheStoredPersonAndSaveUpdatesIt() {
        storePerson("p1", "Bob Stone")
        val activity = open(1001, "p1")
        val name = activity.requireViewById<AutoCompleteTextView>(R.id.autoPersonName)
        assertEquals("Bob Stone", name.text.toString())
        assertEquals("07 March 1990", activity.rows(R.id.newEventTemplate).single().requireViewById<TextView>(R.id.txtEventDate).text.toString())
        assertEquals("5550001", activity.rows(R.id.newPhoneTemplate).single().requireViewById<EditText>(R.id.txtPhoneNumber).text.toString())
        name.setText("Robert Stone")
        activity.save()
        val person = stored().single()
        assertEquals("p1" to "Robert Stone", person.id to person.name)
        assertEquals("ev1", person.events!!.single().id)
    }

    @Test
    fun pickingASuggestionFillsTheFormAndSaveUpdatesThatPerson() {
        storePerson("p1", "Bob Stone", photo = "file:///photos/bob.jpg")
        val activity = open()
        val name = activity.requireViewById<AutoCompleteTextView>(R.id.autoPersonName)
        name.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals("Bob Stone", name.text.toString())
        assertEquals("07 March 1990", activity.rows(R.id.newEventTemplate).single().requireViewById<TextView>(R.id.txtEventDate).text.toString())
        // Removing the shown photo removes it from the person that is saved.
        activity.requireViewById<View>(R.id.profilePic).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).let { it.onItemSelected(it, View(activity), 0, null, false) }
        activity.save()
        val person = stored().single()
        assertEquals("p1", person.id)
        assertNull(person.birthday)
    }

    @Test
    fun phoneBookImportAsksForContactsAndFillsTheFormFromThePick() {
        val activity = open()
        shadowOf(activity).clickMenuItem(R.id.action_phonebook)
        assertEquals(listOf(READ_CONTACTS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.onRequestPermissionsResult(3, arrayOf(READ_CONTACTS), intArrayOf(PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.never_ask_contact), latestDialogText())

        shadowOf(activity.application).grantPermissions(READ_CONTACTS)
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(activity).clickMenuItem(R.id.action_phonebook)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to 1010, pick.intent.action to pick.requestCode)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)))
        idle()
        assertEquals("Cara Diaz", activity.requireViewById<AutoCompleteTextView>(R.id.autoPersonName).text.toString())
        assertEquals("12 June 1985", activity.rows(R.id.newEventTemplate).single().requireViewById<TextView>(R.id.txtEventDate).text.toString())
        assertEquals("5557777", activity.rows(R.id.newPhoneTemplate).single().requireViewById<EditText>(R.id.txtPhoneNumber).text.toString())
    }

    @Test
    fun galleryPhotoAsksForStorageAndTheSavedCopysPathIsStored() {
        val activity = open()
        activity.requireViewById<View>(R.id.profilePic).performClick()
        activity.onRequestPermissionsResult(2, arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.never_ask_gallery), latestDialogText())

        shadowOf(activity.application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val picture = File(activity.cacheDir, "pick.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        FakeMedia.path = picture.path
        Robolectric.setupContentProvider(FakeMedia::class.java, MediaStore.AUTHORITY)
        activity.requireViewById<View>(R.id.profilePic).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to 9090, pick.intent.action to pick.requestCode)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/5")))
        activity.requireViewById<AutoCompleteTextView>(R.id.autoPersonName).setText("Ann Lee")
        activity.rows(R.id.newEventTemplate)[0].pickDate(1990, 2, 7)
        activity.save()
        val person = stored().single()
        val copy = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "img_${person.id}.jpg")
        assertEquals(Uri.fromFile(copy).toString(), person.birthday)
        assertTrue(copy.length() > 0)
    }

    /** The phone book with one contact (id 7), read as the data rows of that contact. */
    class FakeContacts : FakeProvider() {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                MatrixCursor(projection).apply {
                    if (args!!.single() != "7") return@apply
                    addRow(arrayOf(CommonDataKinds.Event.CONTENT_ITEM_TYPE, "Cara Diaz", null, "1985-06-12", 3, null))
                    addRow(arrayOf(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Cara Diaz", null, "5557777", 2, null))
                }
    }

    /** The gallery: every picture's file is at [path]. */
    class FakeMedia : FakeProvider() {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                MatrixCursor(projection).apply { addRow(arrayOf(path)) }

        companion object {
            var path = ""
        }
    }

    abstract class FakeProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
