/*
 * Shows the details of one event and lets the user edit, merge, delete, remind or contact the
 * person behind it. initViews creates the presenter and reads the event id from the intent before
 * starting the loader, and onLoadFinished passes the loaded EventDetails to bindData, which fills
 * the avatar, tabs, reminder switch, note, other events and up to four share buttons. Note edits
 * and switch toggles set eventChanged, and onStop then saves the note and switch state through the
 * presenter. A contact button goes through dispatchMedium, then either a permission check or
 * sendToMedium/sendEmail, then ContactActionPicker or MessageDialog, whose callbacks open the
 * target app and record analytics. Presenter results come back through closeScreen, which reloads,
 * and refreshData, which finishes with RESULT_OK.
 */
package com.calrera.bdayreminder.ui.detail

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TextInputEditText
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import android.support.v4.view.ViewCompat
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding.widget.RxTextView
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.base.PermissionCheckActivity
import com.calrera.bdayreminder.base.Presenter
import com.calrera.bdayreminder.calendar.*
import com.calrera.bdayreminder.model2.ContactDetail
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.helpers.AnalyticsTracker
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.helpers.ShareIntentFactory
import com.calrera.bdayreminder.ui.merge.MergeContactPicker
import com.calrera.bdayreminder.ui.newevent.CreateEventActivity
import com.calrera.bdayreminder.ui.settings.*
import com.calrera.bdayreminder.ui.widget.AlfredAppWidgetProvider
import org.jetbrains.anko.email
import org.jetbrains.anko.makeCall
import org.jetbrains.anko.sendSMS
import org.jetbrains.anko.startActivityForResult
import permissions.dispatcher.PermissionRequest
import rx.Subscription
import java.util.ArrayList
import java.util.LinkedList

/**
 * The activity serves as the loader callback, the merge picker and contact action picker callback,
 * the presenter's view, the toolbar host and the message dialog callback.
 */
class DetailActivity : PermissionCheckActivity(),
        LoaderManager.LoaderCallbacks<EventDetails>,
        MergeContactPicker.Callback,
        ContactActionPicker.ActionCallback,
        DetailContract.DetailView,
        ToolbarView,
        MessageDialog.Callback{

    /**
     * Returns the lateinit presenter, which is assigned only in initViews; getPresenter delegates
     * here.
     */
    fun getPresenterView(): DetailContract.DetailPresenter {
       return mPresenter
    }


    /**
     * The four footer buttons are kept in this order, so share app i in bindOtherEvents goes on
     * button i and apps past the fourth get no button.
     */
    private val mActionBtns: List<FloatingActionButton> by lazy {
        findViewById<LinearLayout>(R.id.detailFooter).findViews(
                R.id.fab_menu_first, R.id.fab_menu_second, R.id.fab_menu_third, R.id.fab_menu_forth)
    }
    override val toolbar: Toolbar by lazy { findViewById<View>(R.id.detail_toolbar) as Toolbar }
    override val collapseLayout: CollapsingToolbarLayout by lazy {
        findViewById<View>(R.id.detail_toolbar_layout) as CollapsingToolbarLayout
    }

    /**
     * Built on the first delete request and reused afterwards; onDestroy dismisses it.
     */
    private var dialog: MaterialDialog? = null

    /**
     * mEvent, mContact and mContactDetail are first assigned in bindData, so code that reads them
     * needs a finished load.
     */
    private lateinit var mEvent: EventEntry
    private lateinit var mEventId: String
    private lateinit var mContactDetail: ContactDetail
    private lateinit var mContact: Person2
    /**
     * Set by note edits and reminder switch toggles and cleared in refreshData; onStop saves only
     * while it is true.
     */
    private var eventChanged: Boolean = false
    private lateinit var mPresenter: DetailContract.DetailPresenter
    override fun getPresenter(): Presenter = getPresenterView()


    /**
     * The same id is used by initLoader and both restartLoader calls, so a restart replaces the
     * one existing loader.
     */
    private val loaderId = 2002
    // Packages of apps that already have their own button; left out of the generic share chooser
    private val blacklist = ArrayList<String>()


    /**
     * Only inflates the layout; the views are wired in initViews.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        //NOOP
    }

    /**
     * The more-options button opens the message dialog with an empty target and the OTHER medium,
     * and it reads mEvent only when clicked.
     */
    override fun initViews() {
        setNavigationUpListener { onBackPressed() }
        setScrollFlags()
        setMenuListener { onMenuItemSelected(it) }
        observeNote()
        findViewById<FloatingActionButton>(R.id.fabMoreOption).setOnClickListener {
            MessageDialog.show(this, "", MessageMedium.OTHER, mEvent.type)
        }

        // The presenter and mEventId must be set before initLoader, because onCreateLoader builds
        // the loader from mEventId.
        mPresenter = DetailPresenterImpl(this, this)
        mEventId = intent.getStringExtra("newEventId")
        val transitionName = intent.getStringExtra("transitionName")
        // Gives the avatar the transition name passed by the caller, so the shared-element
        // transition can match the avatar.
        ViewCompat.setTransitionName(findViewById<ImageView>(R.id.appBarAvatar), transitionName)
        supportLoaderManager.initLoader(loaderId, null, this)
    }



    /**
     * When something changed, the trimmed note and the switch state go to the presenter under
     * mEventId, so "  hi " is saved as "hi".
     */
    override fun onStop() {
        super.onStop()
        if (eventChanged) {
            logError("Some event data has changed, update before finish.")
            val txtNote = findViewById<TextInputEditText>(R.id.txtEventNote).text.toString().trim()
            mPresenter.updateNote(mEventId, txtNote, findViewById<SwitchCompat>(R.id.switchReminder).isChecked)
        }

    }

    override fun onDestroy() {
        dialog?.dismiss()
        (mActionBtns as LinkedList<*>).clear()
        findViewById<LinearLayout>(R.id.otherEvents)?.removeAllViews()
        super.onDestroy()
    }

    /**
     * Edit starts CreateEventActivity for result code 5555 with create type 1001 and the contact
     * id, which onActivityResult checks; every item returns true as handled.
     */
    private fun onMenuItemSelected(it : Int) : Boolean {
        when (it) {
            R.id.menu_edit -> startActivityForResult<CreateEventActivity>(5555,
                    "event_create_type" to 1001, "contactId" to mEvent.contactId!!)
            R.id.menu_merge -> MergeContactPicker.show(this, mEvent.contactId!!)
            R.id.menu_delete -> showDeleteDialog(mEventId)
        }

        return true
    }

    /**
     * The key is captured by onPositive when the dialog is first built, and later calls show that
     * same dialog.
     */
    private fun showDeleteDialog(key: String) {
        if (dialog == null) {
            dialog = MaterialDialog.Builder(this).apply {
                title(R.string.delete)
                content(R.string.delete_msg)
                positiveText(R.string.yes)
                negativeText(R.string.no)
                onPositive { _, _ ->
                    mPresenter.deleteEvent(key)
                }
                cancelable(true)
            }.build()
        }
        dialog?.show()
    }

    /**
     * After a successful edit, the list is marked stale and the same event is loaded again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 5555 && resultCode == RESULT_OK) {
            SettingsStore.shouldUpdateList = true
            supportLoaderManager.restartLoader(loaderId, null, this)
        }
    }

    /**
     * Passes the results to the generated permissions dispatcher, which runs the phone or SMS
     * action that asked for the permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        DetailActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    /**
     * The args bundle is ignored; the loader is always built for mEventId, and the progress
     * overlay stays up until onLoadFinished.
     */
    override fun onCreateLoader(id: Int, args: Bundle?) : Loader<EventDetails> {
        logError("Start loader to get event details")
        showLoading()
        return EventDetailLoader(this, mEventId)
    }

    override fun onLoadFinished(loader: Loader<EventDetails>, data: EventDetails) {
        logError("Loading finished, updating UI...")
        hideProgress()
        bindData(data)

    }

    override fun onLoaderReset(loader: Loader<EventDetails>) {

    }

    override fun showLoading() {
        findViewById<FrameLayout>(R.id.progressBar).show()
    }

    override fun hideProgress() {
        findViewById<FrameLayout>(R.id.progressBar).hide()
    }


    /**
     * Type 6 shows the error toast and 7 the success toast; any other type shows nothing.
     */
    override fun onRangeChanged(resId: Int, type: Int) {
        when(type) {
            6  -> showErrorToast(resId)
            7  -> showSuccessToast(resId)
        }
    }

    /**
     * This does not finish the activity: it updates the app widget, marks the list stale and
     * reloads this event.
     */
    override fun closeScreen() {
        AlfredAppWidgetProvider.update(this)
        SettingsStore.shouldUpdateList = true
        supportLoaderManager.restartLoader(loaderId, null, this)
    }



    override fun onContactsMerged(selectedContact: Person2, mergeWithContact: Person2) {
        mPresenter.mergeContacts(selectedContact, mergeWithContact)
    }

    /**
     * eventChanged is cleared before finish(), so onStop does not save the note again after the
     * presenter has handled the data.
     */
    override fun refreshData() {
        eventChanged = false
        SettingsStore.shouldUpdateList = true
        setResult(RESULT_OK)
        finish()
    }

    /**
     * The contact comes from the event's logger and the detail from the contact's source; the
     * detail's icon is the avatar fallback when the URL gives no image.
     */
    private fun bindData(data : EventDetails) {
        mEvent = data.event
        mContact = mEvent.logger!! //contact
        mContactDetail = mContact.source!!
        val photoUrl : String? = mContact.birthday
        loadAvatar(photoUrl, mContactDetail.icon)
        bindEventDetails(mEvent)
        bindOtherEvents(data.otherEvents, data.shareApps)

    }

    /**
     * Runs on every load: the other-events list is rebuilt and the share buttons are set up again.
     */
    private fun bindOtherEvents(events : List<String>, shareApps: List<AppInfo>) {
        renderOtherEvents(events)

        shareApps.forEachIndexed { i, appInfo ->
            if (i < mActionBtns.size)
                setupFabButton(appInfo, i)

            // Every share app's package goes into the blacklist, including apps that got no
            // button.
            appInfo.packageName?.let { blacklist.add(it) }
        }
    }


    private fun bindEventDetails(d: EventEntry?) {

        // Clears all three tabs and makes them visible before bindTabs fills or hides them.
        showText("")
        findViewById<TextView>(R.id.appBarPersonName).text = d?.personName
        // The label names the action the switch will take, so an enabled reminder shows the
        // reminder_disable text.
        findViewById<SwitchCompat>(R.id.switchReminder).text = getReminderLabel(d!!.enabled)
        findViewById<SwitchCompat>(R.id.switchReminder).isChecked = d.enabled
        // The listener is attached after isChecked is set, so the first bind's own assignment does
        // not mark the event as changed.
        findViewById<SwitchCompat>(R.id.switchReminder).setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(button: CompoundButton, value: Boolean) {
                        eventChanged = true
                    }
                })

        // The note text is set after bindTabs.
        bindTabs(d)

        findViewById<TextInputEditText>(R.id.txtEventNote).setText(d.description)
    }

    private fun showText(text: String) {
        listOf(R.id.tab1, R.id.tab2, R.id.tab3).forEach { findViewById<TextView>(it).apply { this.text = text; show() } }
    }

    /**
     * A failure to clear the container is only logged; an empty list hides both the container and
     * its label.
     */
    private fun renderOtherEvents(otherEvents : List<String>) {
        try {
            findViewById<LinearLayout>(R.id.otherEvents).removeAllViews()
        } catch (e : Exception) {
            logError("No other events found.")
        }

        if (otherEvents.isEmpty()) {
            findViewById<LinearLayout>(R.id.otherEvents).hide()
            findViewById<TextView>(R.id.lblOtherEvents).hide()
        } else {
            findViewById<LinearLayout>(R.id.otherEvents).show()
            findViewById<TextView>(R.id.lblOtherEvents).show()
            for (textEntry in otherEvents) {
                findViewById<LinearLayout>(R.id.otherEvents).addView(createEventView(textEntry))
            }
        }
    }

    /**
     * Each entry is a plain 13sp black TextView with 10px of bottom padding.
     */
    private fun createEventView(text: String): TextView {
        val event = TextView(this)
        event.text = text
        event.textSize = 13f
        event.setTextColor(Color.BLACK)
        event.setPadding(0, 0, 0, 10)
        return event
    }


    /**
     * The same URL feeds the round avatar, with the given drawable as fallback, and the app-bar
     * background, with the blur placeholder.
     */
    private fun loadAvatar(photoUrl: String?, drawable: Drawable?) {
        findViewById<ImageView>(R.id.appBarAvatar).loadImage(photoUrl, drawable)
        findViewById<ImageView>(R.id.appBarBackground).loadRoundedImage(photoUrl, R.drawable.blur_placeholder)
    }

    /**
     * Birthdays use the cake icon, and tab2 shows the age for a repeating event or the days text
     * otherwise. Tab3 shows the zodiac, or the days text for a repeating event, and is hidden
     * otherwise. Other event types hide tab3.
     */
    private fun bindTabs(d: EventEntry) {
        val contact: Person2 = d.logger!!
        mContactDetail = contact.source!!

        val displayZodiac = this.zodiacDisplay

        findViewById<TextView>(R.id.tab1).text = d.date
        // A reload shows tab3 again until a branch below hides it.
        findViewById<TextView>(R.id.tab3).visibility = View.VISIBLE

        var shouldHideTab3 = false
        // Example: a repeating birthday with zodiacDisplay "2" shows the age in tab2 and the days
        // text in tab3, while a non-repeating one shows the days text in tab2 and hides tab3.
        if (d.type == TYPE_BIRTHDAY) {
            findViewById<TextView>(R.id.tab1).setLeftDrawable( R.drawable.ic_cake_white_18dp)


            if (d.repeating) {
                findViewById<TextView>(R.id.tab2).text = getString(R.string.template_age, mContactDetail.age)
                findViewById<TextView>(R.id.tab2).setLeftDrawable( R.drawable.ic_age_18dp)
            } else {
                findViewById<TextView>(R.id.tab2).setDaysText(d.rowId.toInt())
                shouldHideTab3 = true
            }

            // Setting "1" shows the western sign with its icon and "0" shows the Chinese sign's
            // label; a null sign moves on to the next branch.
            if (displayZodiac == "1" && mContactDetail.westernZodiac != null) {
                findViewById<TextView>(R.id.tab3).text = getStringRes(mContactDetail.westernZodiac!!.labelRes)
                findViewById<TextView>(R.id.tab3).setLeftDrawable( mContactDetail.westernZodiac!!.iconRes)
            } else if (displayZodiac == "0" && mContactDetail.chineseZodiac != null) {
                findViewById<TextView>(R.id.tab3).text = getStringRes(mContactDetail.chineseZodiac!!.labelRes)
            } else if (!shouldHideTab3) {
                findViewById<TextView>(R.id.tab3).setDaysText(d.rowId.toInt())
            } else {
                findViewById<TextView>(R.id.tab3).visibility = View.GONE
            }
        } else {
            findViewById<TextView>(R.id.tab1).setLeftDrawable(getIconRes(mEvent.type))
            findViewById<TextView>(R.id.tab2).setDaysText(d.rowId.toInt())

            findViewById<TextView>(R.id.tab3).visibility = View.GONE
        }
    }

    /**
     * Type 1 gets the gift-card icon and every other non-birthday type gets the star.
     */
    private fun getIconRes(type: Int): Int {
        return when(type) {
            1 -> R.drawable.ic_giftcard_white_18dp
            else -> R.drawable.ic_star_white_18dp
        }
    }

    /**
     * The tab's text becomes the days text and its left icon the history icon.
     */
    private fun TextView.setDaysText(age : Int) {
        text = getDaysText(age)
        this.setLeftDrawable( R.drawable.ic_history_white_18dp)
    }

    /**
     * A count of 0 gives the "today" string; any other count picks the in_days plural and also
     * fills it in, so 3 yields the plural form for 3 with 3 in it.
     */
    private fun getDaysText(age: Int): String {
        return when {
            age == 0 -> getStringRes(R.string.today)
            else -> resources.getQuantityString(R.plurals.in_days, age, age)
        }
    }

    /**
     * Phone, SMS and email buttons use a resource icon, WhatsApp, Messenger and Telegram use the
     * app's Drawable, and every button calls dispatchMedium. Any other category throws
     * UnsupportedOperationException.
     */
    private fun setupFabButton(appInfo: AppInfo,
                                position: Int) {
        when(appInfo.category) {

            MessageMedium.PHONE,
            MessageMedium.SMS -> setupFabWithResource(mActionBtns[position], appInfo.category, appInfo.iconRes) { dispatchMedium(it) }
            MessageMedium.WHATSAPP,
            MessageMedium.MESSENGER,
            MessageMedium.TELEGRAM -> setupFabWithDrawable(mActionBtns[position], appInfo.category, appInfo.icon as Drawable) { dispatchMedium(it) }


            MessageMedium.EMAIL -> setupFabWithResource(mActionBtns[position], appInfo.category, appInfo.iconRes) { dispatchMedium(it) }

            else -> throw UnsupportedOperationException("Unknown btn setup")

        }

    }

    /**
     * Phone and SMS go through the permission dispatcher first; messenger and any other medium
     * open the message dialog with the contact's id as the target.
     */
    private fun dispatchMedium(medium : MessageMedium) {
        when(medium) {

            MessageMedium.PHONE -> DetailActivityPermissionsDispatcher.onPhoneClickedWithPermissionCheck(this)
            MessageMedium.SMS -> DetailActivityPermissionsDispatcher.onSmsClickedWithPermissionCheck(this)

            // WhatsApp and Telegram take a phone number, so they go through sendToMedium, the same
            // path as calls and SMS.
            MessageMedium.WHATSAPP,
            MessageMedium.TELEGRAM -> sendToMedium(medium)

            MessageMedium.EMAIL -> sendEmail()

            else -> MessageDialog.show(this, mContact.id!!, MessageMedium.MESSENGER, mEvent.type)
        }
    }


    fun onPhoneClicked() {
        sendToMedium(MessageMedium.PHONE)
    }


    /**
     * Shows the phone rationale dialog; the PermissionRequest is passed along so the dialog can go
     * ahead with the request or cancel it.
     */
    fun requestPhonePermission(request: PermissionRequest) {
        showPermissionDialog(gotItRes = R.string.permission_rationale_phone, request = request)
    }


    /**
     * After a permanent denial, the dialog points the user to the app settings with the phone
     * message.
     */
    fun onPhonePermissionDenied() {
        showSettingsDialog(R.string.never_ask_phone)
    }

    fun onSmsClicked() {
        sendToMedium(MessageMedium.SMS)
    }

    /**
     * Shows the SMS rationale dialog in the same way as requestPhonePermission.
     */
    fun requestSmsPermission(request: PermissionRequest) {
        showPermissionDialog(gotItRes = R.string.permission_rationale_sms, request = request)
    }


    fun onSmsPermissionDenied() {
        showSettingsDialog(R.string.never_ask_sms)
    }

    /**
     * Nothing happens when the contact has no number list. Several numbers open the picker, and
     * one number is called right away for PHONE or else opens the message dialog.
     */
    private fun sendToMedium(medium: MessageMedium) {
        mContactDetail.phoneNumbers?.let {
            when {
                it.size > 1 -> ContactActionPicker.show(this, medium, it as ArrayList<String>)
                medium == MessageMedium.PHONE -> {
                        this.makeCall(it.first())
                        AnalyticsTracker.trackContactAction(MessageMedium.PHONE)
                    }
                else -> MessageDialog.show(this, it.first(), medium, mEvent.type)
            }
        }
    }

    /**
     * Same flow as sendToMedium for email addresses, with no direct action; one address always
     * goes to the message dialog.
     */
    private fun sendEmail() {
        mContactDetail.emails?.let {
            when {
                it.size > 1 -> ContactActionPicker.show(this, MessageMedium.EMAIL, it as ArrayList<String>)
                else -> MessageDialog.show(this, it.first(), MessageMedium.EMAIL, mEvent.type)
            }
        }
    }

    /**
     * Called with the number or address picked in ContactActionPicker; calls start at once and
     * every other medium goes on to the message dialog.
     */
    override fun sendMediumMessage(medium: MessageMedium, sendTo: String) {

        if (medium == MessageMedium.PHONE) {
            this.makeCall(sendTo)
            AnalyticsTracker.trackContactAction(MessageMedium.PHONE)
        } else {
            MessageDialog.show(this, sendTo, medium, mEvent.type)
        }
    }

    /**
     * A target chosen without text is handled as an empty message.
     */
    override fun onMessageChosen(sendTo: String, medium: MessageMedium) {
        onMessageChosenWithText("", sendTo, medium)
    }

    /**
     * SMS and email get the text directly, with the greetings string as the email subject. Other
     * app-based media first copy it to the clipboard, and anything unmatched goes to the generic
     * share chooser tracked as OTHER.
     */
    override fun onMessageChosenWithText(message: String, sendTo : String, medium: MessageMedium) {
        when (medium) {
            MessageMedium.SMS -> {
                sendSMS(sendTo, message)
                AnalyticsTracker.trackContactAction(MessageMedium.SMS)
            }
            MessageMedium.EMAIL -> {
                email(sendTo, getStringRes(R.string.greetings), message)
                AnalyticsTracker.trackContactAction(MessageMedium.EMAIL)
            }

            MessageMedium.WHATSAPP -> {
                copyToClipboard(message)
                this.sendWhatsAppMessage(sendTo, message)
                AnalyticsTracker.trackContactAction(MessageMedium.WHATSAPP)
            }

            MessageMedium.MESSENGER -> {
                copyToClipboard(message)
                this.openFacebookMessenger(sendTo, message)
                AnalyticsTracker.trackContactAction(MessageMedium.MESSENGER)
            }

            MessageMedium.TELEGRAM -> {
                copyToClipboard(message)
                this.sendSmsViaTelegram(sendTo, message)
                AnalyticsTracker.trackContactAction(MessageMedium.TELEGRAM)
            }

            else -> {
                copyToClipboard(message)
                shareMessage(message)
                AnalyticsTracker.trackContactAction(MessageMedium.OTHER)
            }

        }
    }



    /**
     * The chooser excludes the packages gathered by bindOtherEvents so far.
     */
    private fun shareMessage(data: String) {
        val shareIntent = ShareIntentFactory.createIntent(data)
        shareExcluding(shareIntent, blacklist.toTypedArray())
    }


    /**
     * Picks the label for the switch's current state, as used in bindEventDetails.
     */
    private fun getReminderLabel(isEnabled : Boolean) : String {
        return when {
            isEnabled -> getStringRes(R.string.reminder_disable)
            else -> getStringRes(R.string.reminder_enable)
        }
    }

    // Any edit of the note marks the event as changed so it is saved in onStop; the text the view
    // holds when subscribed is not an edit
    private fun observeNote(): Subscription =
            RxTextView.textChanges(findViewById<TextInputEditText>(R.id.txtEventNote)).skip(1)
                    .subscribe { eventChanged = true }


}
