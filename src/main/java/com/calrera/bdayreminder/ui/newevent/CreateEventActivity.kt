/*
 * Screen for creating a person with events, phones and emails, or editing an existing one, chosen
 * by the event_create_type intent extra. initViews wires the views, then asks the presenter either
 * to load all persons as name suggestions or to load one person by the contactId extra. The
 * presenter answers through showPersons, showPerson and close. Form rows live in NewEventForm,
 * while this activity keeps the selected contact in mContact and uses hasEditedName and
 * isInitializing to decide whether a save updates that contact or creates a new Person2. Photo and
 * phonebook picks go through runtime permission checks and come back in onActivityResult.
 */
package com.calrera.bdayreminder.ui.newevent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.squareup.picasso.Picasso
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.base.PermissionCheckActivity
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.trimmedText
import com.calrera.bdayreminder.calendar.hide
import com.calrera.bdayreminder.calendar.hideKeyboard
import com.calrera.bdayreminder.calendar.isHidden
import com.calrera.bdayreminder.calendar.isVisible
import com.calrera.bdayreminder.calendar.logError
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.pickContact
import com.calrera.bdayreminder.calendar.pickImageFromGallery
import com.calrera.bdayreminder.calendar.show
import com.calrera.bdayreminder.calendar.showErrorToast
import com.calrera.bdayreminder.calendar.showInfoToast
import com.calrera.bdayreminder.calendar.showSettingsDialog
import com.calrera.bdayreminder.calendar.showSuccessToast
import com.calrera.bdayreminder.calendar.showWarningToast
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.model2.clearContacts
import com.calrera.bdayreminder.model2.hasEmails
import com.calrera.bdayreminder.model2.hasEvents
import com.calrera.bdayreminder.model2.hasPhones
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.ui.widget.AlfredAppWidgetProvider
import com.calrera.bdayreminder.widget.WordDrawable
import com.calrera.bdayreminder.widget.transform.CircleTransform
import com.jakewharton.rxbinding.widget.RxTextView
import java.lang.ref.WeakReference
import kotlin.properties.Delegates
import kotlinx.android.synthetic.main.activity_new_event.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.RuntimePermissions
import rx.subscriptions.CompositeSubscription

/**
 * Intent extra key for the id of the person to edit; read in initViews.
 */
const val KEY_CONTACT_ID = "contactId"

@RuntimePermissions
class CreateEventActivity : PermissionCheckActivity(), CreateEventContract.CreateEventView {

    /**
     * mPresenter and mController are assigned in initViews, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPresenter: CreateEventContract.CreateEventPresenter
    private lateinit var mController: NewEventForm
    /**
     * Gallery image picked in this session; null when none was picked or it was cleared.
     */
    private var photoUri: Uri? = null
    /**
     * Mode selector from the intent; 1001 also hides the phonebook action and makes a save always
     * write into mContact.
     */
    private var eventCreateType: Int = 0
    private lateinit var mContactId: String
    /**
     * Set only by showPerson or a suggestion click, so code that reads it either checks
     * isInitialized or runs after one of those.
     */
    private lateinit var mContact: Person2
    /**
     * Built lazily on first access: an indeterminate progress dialog that the user can neither
     * cancel nor dismiss by tapping outside.
     */
    override val dialog: MaterialDialog by lazy {
        MaterialDialog.Builder(this)
                .content(com.calrera.bdayreminder.R.string.please_wait)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build()
    }

    /**
     * Shown only when a photo is already displayed (profilePic.tag == 1).
     */
    private val mTakePhotoOptionDialog: MaterialDialog by lazy {
        MaterialDialog
                .Builder(this)
                .items(com.calrera.bdayreminder.R.array.take_photo_options)
                .itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(dialog: MaterialDialog?, itemView: View?, position: Int, text: CharSequence?) {
                        // Position 0 removes the current photo; any other position goes on to pick
                        // a new one through the storage permission request.
                        when (position) {
                            0 -> {
                                clearPhotoState()
                            }
                            else -> {
                                requestStoragePermission()
                            }
                        }
                    }

                })
                .build()
    }

    /**
     * Starts true, so the first text emission (RxBinding emits the current text on subscribe) and
     * text set while populating are not taken as user edits; showPersons, showPerson and the end
     * of populateFields set it false.
     */
    private var isInitializing: Boolean by Delegates.observable(true) { property, oldValue, newValue ->
        if (newValue) {
            logInfo("Initializing person details")
        } else {
            logError("Initialization complete.")
        }
    }

    /**
     * True once the user has typed into the name field instead of picking a suggestion.
     */
    private var hasEditedName: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        if (newValue) {
            logInfo("Contact name edited")
        } else {
            logError("Contact name selected")
        }
    }

    /**
     * Holds the name-field subscription, released in onDestroy.
     */
    private val mSubscription by lazy { CompositeSubscription() }

    override fun getPresenter(): CreateEventContract.CreateEventPresenter = mPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.calrera.bdayreminder.R.layout.activity_new_event)
    }

    override fun initViews() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(com.calrera.bdayreminder.R.drawable.ic_close)
            // The close art is a placeholder, so the button also shows its word over it.
            setHomeAsUpIndicator(LayerDrawable(arrayOf(
                    ContextCompat.getDrawable(this@CreateEventActivity, R.drawable.ic_close)!!,
                    WordDrawable(getString(R.string.close)))))
        }

        // A missing extra defaults to 2002, the create path.
        eventCreateType = intent.getIntExtra("event_create_type", 2002)

        // If the extra is absent, getStringExtra returns null, the assignment to the non-null
        // property throws and is caught, and mContactId stays unset.
        try {
            mContactId = intent.getStringExtra(KEY_CONTACT_ID)
            logWarning("Contact id found:$mContactId")
        } catch (e: Exception) {
            logWarning("No contact id found.")
        }

        mPresenter = NewEventPresenter(this, this)
        mController = NewEventForm(this, WeakReference(main_add_event))

        // Tag 1 means a photo is shown; otherwise the tap goes straight to the storage request.
        profilePic.setOnClickListener {
            if (profilePic.tag == 1) {
                mTakePhotoOptionDialog.show()
            } else {
                requestStoragePermission()
            }
        }

        addMorePhone.setOnClickListener { mController.addPhone() }
        addMoreEmail.setOnClickListener { mController.addEmail() }
        addMoreEvent.setOnClickListener { mController.addDefaultEventRow() }

        // After the first passing change sets hasEditedName, the filter blocks further events
        // until a suggestion pick resets it. Example: picking "Ann" sets the text while
        // isInitializing is true, so it is filtered; typing "Anna" afterwards passes, so a save
        // creates a new Person2.
        mSubscription.add(RxTextView.textChanges(autoPersonName)
                .filter { !isInitializing && !hasEditedName }
                .subscribe {
                    hasEditedName = true
                    logInfo("Contact name changed after selection")
                })

        // Types 2002 and 3003 create a new contact, any other type edits an existing one
        if (eventCreateType == 2002 || eventCreateType == 3003) {
            supportActionBar?.setTitle(getStringRes(R.string.title_create_activity_new))
            // New mode loads all persons for suggestions and starts with one mandatory event row;
            // edit mode loads the person by id and fills the rows in showPerson.
            mPresenter.loadPersons()
            mController.addMandatoryEvent()
        } else {
            supportActionBar?.setTitle(getStringRes(R.string.title_create_activity_edit))
            mPresenter.onPersonSelected(mContactId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() unsubscribes the held subscriptions, and unsubscribe() then closes the composite
        // itself.
        mSubscription.clear().apply {
            mSubscription.unsubscribe()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(com.calrera.bdayreminder.R.menu.activity_create_event_menu, menu)
        // Mode 1001 hides the phonebook import action.
        if (eventCreateType == 1001) {
            menu?.findItem(R.id.action_phonebook)?.apply {
                isVisible = false
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_phonebook -> {
                requestContactsPermission()
            }
            R.id.action_save -> {
                // Saving runs only after validation passes; the presenter gets the built person
                // plus the gallery URI, which may be null.
                if (validateInput()) {
                    val person = buildContact()
                    logError("$person")
                    mPresenter.saveEvent(this, person, photoUri)
                }
            }
        }
        // Returns true for every item, including unknown ids.
        return true
    }

    /**
     * An empty name is reported before a missing event date; each failure shows a warning toast
     * (type 6) and returns false.
     */
    private fun validateInput(): Boolean {
        if (getPersonName().isEmpty()) {
            showError(R.string.err_no_person_name, 6)
            return false
        } else if (!mController.hasEventDate()) {
            showError(R.string.err_no_event, 6)
            return false
        }
        return true
    }

    /**
     * Mode 1001 always writes into mContact, which showPerson must have set. Otherwise a new
     * Person2 is made when the name was typed or nothing was picked, and the picked contact is
     * reused only when its name still comes from the suggestion. A reused contact has
     * clearContacts() run on it and is then refilled from the form.
     */
    private fun buildContact(): Person2 {
        val person: Person2

        if (eventCreateType == 1001) {
            person = mContact
            person.name = getPersonName()
            person.clearContacts()
            fillContactFields(person)
        } else {
            // A name typed before the suggestions arrived (e.g. restored after recreation) was
            // never picked, so it makes a new person too.
            if (hasEditedName || !this::mContact.isInitialized) {
                person = Person2(getPersonName())
                fillContactFields(person)
            } else {
                person = mContact
                person.name = getPersonName()
                person.clearContacts()
                fillContactFields(person)
            }
        }

        return person
    }

    private fun fillContactFields(person: Person2) {
        // Needs a non-null id and name on the person, because the !! calls throw otherwise; events
        // also receive the name.
        person.events = mController.collectEvents(person.id!!, person.name!!)
        person.phones = mController.collectPhones(person.id!!)
        person.emails = mController.collectEmails(person.id!!)
    }

    private fun getPersonName(): String {
        return autoPersonName.trimmedText
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed picks return early with nothing changed.
        if (resultCode != Activity.RESULT_OK)
            return

        when (requestCode) {
            // Picked from the phonebook
            1010 -> {
                if (data?.data != null) {
                    mPresenter.loadContactFromUri(data.data!!)
                } else {
                    showError(R.string.err_phone_contact, 6)
                }
            }
            // Picked from the gallery
            9090 -> {
                if (data != null) {
                    photoUri = data.data
                    // Drops any cached copy for this URI, so picking the same image again loads it
                    // fresh.
                    Picasso.with(this).invalidate(photoUri)
                    showPhoto(photoUri)
                }
            }
        }
    }

    //region Permission Handling
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun requestGalleryPermission() {
        // Runs only once READ_EXTERNAL_STORAGE is granted; the picked image comes back in
        // onActivityResult.
        pickImageFromGallery()
    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showGalleryNeverAskAgain() {
        // Called after a denial with never-ask-again; sends the user to the settings dialog
        // instead.
        showSettingsDialog(R.string.never_ask_gallery)
    }

    @NeedsPermission(Manifest.permission.READ_CONTACTS)
    fun requestContactPermission() {
        // Runs only once READ_CONTACTS is granted; the chosen contact URI comes back in
        // onActivityResult.
        pickContact()
    }

    @OnNeverAskAgain(Manifest.permission.READ_CONTACTS)
    fun showContactNeverAskAgain() {
        showSettingsDialog(R.string.never_ask_contact)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to the two-argument overload so the pending permission-guarded call
        // can go ahead or be refused.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    //endregion

    override fun onRangeChanged(resId: Int, type: Int) = showError(resId, type)

    /**
     * Maps type codes to toast styles: 5 success, 6 warning, 7 info, and any other value error.
     */
    fun showError(messageRes: Int, type: Int) {
        when (type) {
            5 -> {
                showSuccessToast(messageRes)
            }
            6 -> {
                showWarningToast(messageRes)
            }
            7 -> {
                showInfoToast(messageRes)
            }
            else -> {
                showErrorToast(messageRes)
            }
        }
    }

    override fun showPersons(persons: List<Person2>) {
        // Clears the initial isInitializing so later typing counts; threshold 1 shows suggestions
        // after a single character.
        isInitializing = false
        autoPersonName.setAdapter(ContactAdapter(persons))
        autoPersonName.threshold = 1

        autoPersonName.setOnItemClickListener { parent, view, position, id ->
            hideKeyboard()
            hasEditedName = false
            // The position refers to the adapter's current, possibly filtered list, so the item is
            // read from the adapter.
            mContact = getAdapter().getItem(position)
            populateFields()
        }
    }

    override fun close() {
        // Refreshes the home screen widget and flags the list for reload before returning
        // RESULT_OK.
        AlfredAppWidgetProvider.update(this)
        SettingsStore.shouldUpdateList = true
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun showPerson(person: Person2) {
        // Edit path: the loaded person becomes mContact with hasEditedName false, so buildContact
        // updates it.
        isInitializing = false
        hasEditedName = false
        mContact = person
        populateFields()
    }

    /**
     * Map values of [mContact] to corresponding fields in UI.
     */
    private fun populateFields() {
        // Raised while text is set in code and lowered at the end, so setText does not mark the
        // name as edited.
        isInitializing = true

        // Clearing first stops rows from an earlier pick from stacking with the new ones.
        mController.clearAll()
        // The contact's birthday value is loaded as the photo URL.
        showPhotoUrl(mContact.birthday)
        autoPersonName.setText(mContact.name)
        autoPersonName.setSelection(autoPersonName.trimmedText.length)

        // The first event fills the existing row and the rest get new rows. With events [a, b, c]
        // the calls are addEvent(a), addEventRow(b) and addEventRow(c). A contact without events
        // still gets the mandatory row.
        if (mContact.hasEvents()) {
            mContact.events?.apply {
                mController.addEvent(this.first())
                forEachIndexed { index, event ->
                    if (index != 0)
                        mController.addEventRow(event)
                }
            }
        } else {
            mController.addMandatoryEvent()
        }

        if (mContact.hasPhones()) {
            mContact.phones?.apply {
                forEach { s ->
                    s?.apply {
                        mController.addPhoneRow(this)
                    }
                }
            }

            if (labelPhoneCategory.isHidden) {
                labelPhoneCategory.show()
            }
        } else {
            // Without phones, the add button is shown and the category label is hidden.
            if (addMorePhone.isHidden) {
                addMorePhone.show()
            }
            if (labelPhoneCategory.isVisible) {
                labelPhoneCategory.hide()
            }
        }

        if (mContact.hasEmails()) {
            mContact.emails?.apply {
                forEach { s ->
                    s?.apply {
                        mController.addEmailRow(this)
                    }
                }
            }

            if (labelEmailCategory.isHidden) {
                labelEmailCategory.show()
            }
        } else {
            if (addMoreEmail.isHidden) {
                addMoreEmail.show()
            }
            if (labelEmailCategory.isVisible) {
                labelEmailCategory.hide()
            }
        }
        isInitializing = false
    }

    private fun getAdapter(): ContactAdapter {
        // The cast holds once showPersons has set a ContactAdapter.
        return autoPersonName.adapter as ContactAdapter
    }

    private fun showPhoto(photoUri: Uri?) {
        // A null URI leaves the image unchanged and sets tag 0.
        photoUri?.apply {
            Picasso.with(this@CreateEventActivity)
                    .load(this)
                    .placeholder(com.calrera.bdayreminder.R.drawable.ic_person)
                    .transform(CircleTransform())
                    .into(profilePic)
            profilePic.tag = 1
        } ?: run {
            profilePic.tag = 0
        }
    }

    private fun showPhotoUrl(url: String?) {
        Picasso.with(this)
                .load(url)
                .placeholder(com.calrera.bdayreminder.R.drawable.ic_person)
                .transform(CircleTransform())
                .into(profilePic)

        // The tag follows only whether url is non-null, not whether the load succeeded.
        url?.let {
            profilePic.tag = 1
        } ?: run {
            profilePic.tag = 0
        }
    }

    private fun clearPhotoState() {
        // If photo was previously selected, then tell Picasso about it
        // that it needs invalidation.
        photoUri?.apply {
            Picasso.with(this@CreateEventActivity).invalidate(photoUri)
            photoUri = null
        }

        // When editing or after picking a suggestion, the stored photo is removed from the contact
        // too, so saving clears it.
        if (this::mContact.isInitialized) {
            mContact.birthday?.let {
                Picasso.with(this).invalidate(it)
            }
            mContact.birthday = null
        }

        profilePic.setImageResource(com.calrera.bdayreminder.R.drawable.ic_person)
        // Tag 0 makes the next tap skip the options dialog.
        profilePic.tag = 0
    }
}
