/*
 * Exercises the first-run login screen under Robolectric. It covers skipping to the event list,
 * phone import behind the contacts permission, the Facebook import screen and its result, and
 * Google sign-in through the real Play services client. It also covers the per-source progress
 * views, which are driven by SyncResult events on the default EventBus. The helpers idle the main
 * looper after each click or post, so the activity's posted UI work runs before the assertions.
 * snackbarText reads the design library snackbar from the window's decor view and gives null when
 * none is shown.
 */
package com.calrera.bdayreminder.ui.login

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.services.PhoneSyncIntentService
import com.calrera.bdayreminder.sync.SyncResult
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.ui.event.EventListActivity
import com.calrera.bdayreminder.ui.event.EventListActivityTest
import com.calrera.bdayreminder.ui.facebook.FacebookImportActivity
import com.google.android.gms.common.api.Status
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * lazy builds and starts the activity on first use, once per test instance.
     */
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun idle() = shadowOf(getMainLooper()).idle()
    private fun view(id: Int) = activity.findViewById<View>(id)!!
    private fun click(id: Int) { view(id).performClick(); idle() }
    private fun status(source: Int, id: Int) = view(source).findViewById<View>(id)!!
    private fun snackbarText() = activity.window.decorView.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()
    /**
     * Reading activity first forces the lazy build, so the screen exists before the event is
     * posted; idle then runs its main-thread handling.
     */
    private fun post(result: SyncResult) { activity.run { EventBus.getDefault().post(result) }; idle() }

    @Test
    fun skipOpensTheListAndLaterLaunchesGoStraightThere() {
        click(R.id.btnSkipStart)
        // A second, freshly built LoginActivity also finishes and opens the list at once, which
        // shows the skip is kept across launches.
        for (login in listOf(activity, Robolectric.buildActivity(LoginActivity::class.java).setup().get()))
            assertEquals(listOf(true, EventListActivity::class.java.name), listOf(login.isFinishing, shadowOf(login).nextStartedActivity.component!!.className))
    }

    @Test
    fun phoneImportStartsOnceTheContactsPermissionIsGranted() {
        click(R.id.btnPhoneSync)
        assertEquals(READ_CONTACTS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // A denial under request code 7 shows the never_ask_contact dialog rather than starting
        // the import.
        activity.onRequestPermissionsResult(7, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(activity.getString(R.string.never_ask_contact), (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
        activity.onRequestPermissionsResult(7, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Other services may be started too, so the queue is drained until PhoneSyncIntentService
        // turns up; the sequence ends when nextStartedService gives null.
        assertTrue(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.any { it.component?.className == PhoneSyncIntentService::class.java.name })
    }

    @Test
    fun facebookImportOpensItsScreenAndReportsItsSuccess() {
        click(R.id.btnFacebookSync)
        val import = shadowOf(activity).nextStartedActivityForResult
        // Expects request code 1111 and the shouldInitBanner extra set to 100; getIntExtra would
        // give 0 if the extra were missing.
        assertEquals(listOf(FacebookImportActivity::class.java.name, 1111, 100), listOf(import.intent.component!!.className, import.requestCode, import.intent.getIntExtra("shouldInitBanner", 0)))
        // Returning RESULT_OK with the action facebookImportSuccess produces the import snackbar.
        shadowOf(activity).receiveResult(import.intent, Activity.RESULT_OK, Intent("facebookImportSuccess"))
        idle()
        assertEquals("Facebook birthdays imported", snackbarText())
    }

    @Test
    fun googleSignInRunsTheRealClientAndReportsItsFailure() {
        (view(R.id.btnGoogleSync) as ViewGroup).getChildAt(0).performClick()
        // The Play-services-missing alert appears asynchronously, so waitFor polls until it shows.
        EventListActivityTest.waitFor { ShadowDialog.getLatestDialog() != null }
        assertTrue(shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.contains("without Google Play services"))
        val signIn = shadowOf(activity).nextStartedActivityForResult
        // Sign-in is started with request code 9001 on the Play services hub activity.
        assertEquals(listOf(9001, "com.google.android.gms.auth.api.signin.internal.SignInHubActivity"), listOf(signIn.requestCode, signIn.intent.component!!.className))
        // The status comes back under the googleSignInStatus extra, and the screen turns it into
        // the Sign-in failed snackbar.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInStatus", Status(12501)))
        idle()
        assertEquals("Sign-in failed", snackbarText())
    }

    @Test
    fun eachSourceShowsItsProgressFromTheSyncResults() {
        // Each SyncType has its own button view, so status views are looked up inside
        // facebook_button or phone_button.
        post(SyncResult(status = SyncStatus.CONNECTING, type = SyncType.FACEBOOK))
        assertEquals(View.VISIBLE, status(R.id.facebook_button, R.id.pBarConnecting).visibility)
        post(SyncResult(status = SyncStatus.CONNECTED, type = SyncType.PHONE, progress = 10))
        post(SyncResult(status = SyncStatus.DOWNLOADING, type = SyncType.PHONE, progress = 4))
        val bar = status(R.id.phone_button, R.id.pBarDownloading) as ProgressBar
        assertEquals(listOf(View.VISIBLE, 10, 4), listOf(bar.visibility, bar.max, bar.progress))
        // SUCCESS hides the bar and shows the complete icon and Start. It also hides Skip and
        // shows the result message.
        post(SyncResult(status = SyncStatus.SUCCESS, type = SyncType.PHONE, message = "3 Phone events imported"))
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, "3 Phone events imported"), listOf(bar.visibility,
                status(R.id.phone_button, R.id.imgSyncComplete).visibility, view(R.id.btnStart).visibility, view(R.id.btnSkipStart).visibility, snackbarText()))
        // ERROR hides that source's connecting spinner and shows its message.
        post(SyncResult(status = SyncStatus.ERROR, type = SyncType.FACEBOOK, message = "Facebook import failed"))
        assertEquals(listOf(View.GONE, "Facebook import failed"), listOf(status(R.id.facebook_button, R.id.pBarConnecting).visibility, snackbarText()))
        click(R.id.btnStart)
        assertEquals(EventListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
