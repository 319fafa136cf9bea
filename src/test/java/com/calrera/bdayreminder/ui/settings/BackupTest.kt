/*
 * Holds the shared settings helpers and tests local and Google Drive backup and restore from the
 * settings screen. The local path writes and reads a JSON array at Alfred/backup.txt on external
 * storage. The Drive path is pointed at a temporary folder through the drive.local.dir property,
 * and the test looks for an appDataFolder under it. Before each test, the four Realm model tables
 * are emptied, storage is mounted, the backup file is deleted and the storage permissions are
 * granted. The work ends on other threads, so awaitMessage polls the main looper for the resulting
 * toast.
 */
package com.calrera.bdayreminder.ui.settings

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper.getMainLooper
import android.preference.Preference
import android.widget.ListView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.common.ConnectionResult
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.model2.Phone
import com.calrera.bdayreminder.ui.settings.backup.DriveBackupManager
import io.realm.Realm
import io.realm.RealmList
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Opens the settings screen, clicks a preference in its list, and answers the dialog it shows. */
internal fun openSettings(): AlfredSettingsActivity = Robolectric.buildActivity(AlfredSettingsActivity::class.java).setup().get()

/**
 * Idles first so the preference list is laid out, then clicks the row whose Preference key
 * matches; first throws if no row does.
 */
internal fun AlfredSettingsActivity.click(keyRes: Int) {
    shadowOf(getMainLooper()).idle()
    val list = findViewById<ListView>(android.R.id.list)!!
    // Items that are not a Preference become null under as? and never match.
    val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == getString(keyRes) }
    list.performItemClick(null, position, position.toLong())
}

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    @get:Rule
    val drive = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This order is checked against the request in backupWaitsForTheStoragePermission, which
     * compares the lists in order.
     */
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    private val backupFile get() = File(Environment.getExternalStorageDirectory(), "Alfred/backup.txt")

    @Before
    fun setUp() {
        // All four model types are deleted, not only Person2, so no phones, emails or events carry
        // over between tests.
        Realm.getDefaultInstance().executeTransaction { r ->
            listOf(Person2::class.java, Phone::class.java, EmailEntry::class.java, EventEntry::class.java)
                .forEach { r.where(it).findAll().deleteAllFromRealm() }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Removing any earlier backup makes the no-file restore and no-data backup checks start
        // from nothing.
        backupFile.delete()
        shadowOf(app).grantPermissions(*storage)
        System.setProperty("drive.local.dir", drive.root.path)
        SettingsStore.shouldUpdateList = false
    }

    @After
    fun tearDown() {
        System.clearProperty("drive.local.dir")
    }

    /**
     * The id is the lowercased name (Ann gives ann), and child ids add a prefix to the name, so
     * storing the same name again updates rather than duplicates.
     */
    private fun storePerson(name: String) = Realm.getDefaultInstance().executeTransaction { r ->
        r.copyToRealmOrUpdate(Person2(name.toLowerCase(), name,
            phones = RealmList(Phone("p-$name", name, "555-$name")),
            emails = RealmList(EmailEntry("e-$name", name, "$name@mail.example")),
            events = RealmList(EventEntry("ev-$name", name, "07 March 1990", 3, "Birthday", personName = name))))
    }

    private fun storedNames() = Realm.getDefaultInstance().where(Person2::class.java).findAll().map { it.name }

    /**
     * In these tests, NEGATIVE on the source dialog chooses local storage and POSITIVE chooses
     * Google Drive.
     */
    private fun choose(action: DialogAction) {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(action).performClick()
    }

    /** The message the backup shows once its work, done on the io threads, is back on the main thread. */
    private fun awaitMessage(): String {
        // Up to 500 rounds of 10 ms, about five seconds, before failing.
        repeat(500) {
            shadowOf(getMainLooper()).idle()
            // Resetting makes the next call wait for a new toast instead of returning this one
            // again.
            ShadowToast.getTextOfLatestToast()?.let { ShadowToast.reset(); return it }
            Thread.sleep(10)
        }
        throw AssertionError("no message shown")
    }

    @Test
    fun localBackupWritesEveryPersonWithPhonesEmailsAndEventsAsJson() {
        storePerson("Ann")
        storePerson("Bob")
        val activity = openSettings()
        activity.click(R.string.pref_key_backup)
        choose(DialogAction.NEGATIVE)

        assertEquals(activity.getString(R.string.backup_local_msg), awaitMessage())
        val saved = JSONArray(backupFile.readText())
        // Two stored people give two array entries, with Ann first.
        assertEquals(2, saved.length())
        val ann = saved.getJSONObject(0)
        assertEquals("Ann", ann.getString("name"))
        assertEquals("555-Ann", ann.getJSONArray("phones").getJSONObject(0).getString("number"))
        assertEquals("Ann@mail.example", ann.getJSONArray("emails").getJSONObject(0).getString("email"))
        assertEquals("07 March 1990", ann.getJSONArray("events").getJSONObject(0).getString("date"))
    }

    @Test
    fun localRestoreReplacesTheStoreWithTheBackup() {
        backupFile.parentFile!!.mkdirs()
        // This backup has no emails key, and restore still accepts it.
        backupFile.writeText("""[{"id":"ann","name":"Ann","phones":[{"id":"p1","number":"555-1"}],""" +
                """"events":[{"id":"ev1","contactId":"ann","date":"07 March 1990","type":3}]}]""")
        // Zed is stored beforehand and must be gone afterwards, since restore replaces the store
        // rather than merging into it.
        storePerson("Zed")
        val activity = openSettings()
        activity.click(R.string.pref_key_restore)
        choose(DialogAction.NEGATIVE)

        assertEquals(activity.getString(R.string.restore_local_msg), awaitMessage())
        assertEquals(listOf("Ann"), storedNames())
        val ann = Realm.getDefaultInstance().where(Person2::class.java).findFirst()!!
        assertEquals("555-1", ann.phones!![0].number)
        // Only ev1 remains among events, so Zed's event went with him.
        assertEquals(listOf("ev1"), Realm.getDefaultInstance().where(EventEntry::class.java).findAll().map { it.id })
        // A restore also flags the list for reload and sets RESULT_OK on the settings screen.
        assertTrue(SettingsStore.shouldUpdateList)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun backupWithoutDataAndRestoreWithoutFileShowTheirErrorsAndKeepTheStore() {
        val activity = openSettings()
        activity.click(R.string.pref_key_backup)
        choose(DialogAction.NEGATIVE)
        // A backup with an empty store shows err_no_data and writes no file.
        assertEquals(activity.getString(R.string.err_no_data), awaitMessage())
        assertFalse(backupFile.exists())

        storePerson("Zed")
        activity.click(R.string.pref_key_restore)
        choose(DialogAction.NEGATIVE)
        // A restore without a file shows err_no_file_restore and leaves Zed in place.
        assertEquals(activity.getString(R.string.err_no_file_restore), awaitMessage())
        assertEquals(listOf("Zed"), storedNames())
    }

    @Test
    fun googleDriveBackupAndRestoreGoThroughTheDriveAppFolder() {
        storePerson("Ann")
        val activity = openSettings()
        activity.click(R.string.pref_key_backup)
        choose(DialogAction.POSITIVE)
        assertEquals(activity.getString(R.string.backup_google_msg), awaitMessage())
        // A file under appDataFolder that holds Ann's phone shows the Drive backup was written
        // there.
        assertTrue(File(drive.root, "appDataFolder").walk().any { it.isFile && it.readText().contains("555-Ann") })

        // Only Person2 is cleared before Zed is stored, so the restore must replace him with Ann.
        Realm.getDefaultInstance().executeTransaction { it.where(Person2::class.java).findAll().deleteAllFromRealm() }
        storePerson("Zed")
        activity.click(R.string.pref_key_restore)
        choose(DialogAction.POSITIVE)
        assertEquals(activity.getString(R.string.restore_google_msg), awaitMessage())
        assertEquals(listOf("Ann"), storedNames())
    }

    @Test
    fun aFailedDriveConnectionShowsTheConnectionError() {
        val activity = openSettings()
        (activity.getPresenter() as DriveBackupManager.BackupListener).onDriveFailed(ConnectionResult(ConnectionResult.SERVICE_MISSING))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun backupWaitsForTheStoragePermission() {
        shadowOf(app).denyPermissions(*storage)
        storePerson("Ann")
        val activity = openSettings()
        activity.click(R.string.pref_key_backup)
        val request = shadowOf(activity).lastRequestedPermission
        // Request code 0, with both storage permissions in order.
        assertEquals(0, request.requestCode)
        assertEquals(storage.toList(), request.requestedPermissions.toList())

        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(0, storage, denied)
        assertEquals(activity.getString(R.string.never_ask_storage), (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())

        // After the grant, the backup resumes at the source dialog, and choosing local completes
        // it.
        activity.onRequestPermissionsResult(0, storage, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        choose(DialogAction.NEGATIVE)
        assertEquals(activity.getString(R.string.backup_local_msg), awaitMessage())
    }
}
