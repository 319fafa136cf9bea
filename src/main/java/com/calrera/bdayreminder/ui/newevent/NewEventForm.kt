/*
 * Builds and reads back the repeating rows of the create form. Rows are inflated from templates
 * and placed before their add button, and each row's field keeps in its tag the EventEntry, Phone
 * or EmailEntry it edits. The collect methods walk the root's direct children by template id and
 * turn the filled rows into Realm lists tied to a person. The root is held weakly: reading and
 * clearing do nothing once it is gone, but adding a row then fails.
 */
package com.calrera.bdayreminder.ui.newevent

import android.app.Activity
import android.app.DatePickerDialog
import android.provider.ContactsContract.CommonDataKinds
import android.support.v7.widget.AppCompatSpinner
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.formatDateWithYear
import com.calrera.bdayreminder.calendar.getDayOfYear
import com.calrera.bdayreminder.calendar.getEmailAddress
import com.calrera.bdayreminder.calendar.getEmailFromTemplate
import com.calrera.bdayreminder.calendar.getEmailTypeLabel
import com.calrera.bdayreminder.calendar.getEventFromTemplate
import com.calrera.bdayreminder.calendar.getEventTypeFromTemplate
import com.calrera.bdayreminder.calendar.getPhoneFromTemplate
import com.calrera.bdayreminder.calendar.getPhoneNumber
import com.calrera.bdayreminder.calendar.getPhoneTypeLabel
import com.calrera.bdayreminder.calendar.hasEmailAddress
import com.calrera.bdayreminder.calendar.hasEventDate
import com.calrera.bdayreminder.calendar.hasPhoneNumber
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.calendar.randomUuid
import com.calrera.bdayreminder.calendar.show
import com.calrera.bdayreminder.data.parseCalendar
import com.calrera.bdayreminder.data.withDayMonthYear
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.LabelType
import com.calrera.bdayreminder.model2.Phone
import io.realm.RealmList
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * The event, phone and e-mail rows of the create form. Rows go into the form root just above their
 * "add" button; each row's field holds in its tag the entry it edits.
 */
class NewEventForm(private val activity: Activity, private val form: WeakReference<View>) {

    /**
     * A phone type's position in this list is the spinner position chosen for a new row; a type
     * not in the list selects position 4.
     */
    private val phoneTypes = listOf(CommonDataKinds.Phone.TYPE_MAIN, CommonDataKinds.Phone.TYPE_MOBILE,
            CommonDataKinds.Phone.TYPE_HOME, CommonDataKinds.Phone.TYPE_WORK)
    /**
     * The same lookup for e-mail rows, with position 3 for any type not listed.
     */
    private val emailTypes = listOf(CommonDataKinds.Email.TYPE_MOBILE, CommonDataKinds.Email.TYPE_HOME,
            CommonDataKinds.Email.TYPE_WORK)

    /**
     * A new birthday with a random id and no date, so it does not count until a date is picked.
     */
    fun addMandatoryEvent() = addEvent(EventEntry(randomUuid(), type = CommonDataKinds.Event.TYPE_BIRTHDAY))

    fun addDefaultEventRow() = addEventRow(EventEntry(randomUuid(), type = CommonDataKinds.Event.TYPE_BIRTHDAY))

    /** The first event row of the form. */
    fun addEvent(event: EventEntry) = addEventRow(event)

    fun addEventRow(event: EventEntry) {
        val row = addRow(R.layout.new_event_template, R.id.addMoreEvent)
        // The three fixed choices; an event of another type gets its own entry added below.
        val types = arrayListOf(LabelType(CommonDataKinds.Event.TYPE_BIRTHDAY, activity.getString(R.string.birthday)),
                LabelType(CommonDataKinds.Event.TYPE_ANNIVERSARY, activity.getString(R.string.anniversary)),
                LabelType(CommonDataKinds.Event.TYPE_OTHER, activity.getString(R.string.other)))
        // A type of its own (e.g. a label imported with the contact) is kept as an extra choice.
        if (types.none { it.type == event.type }) types.add(LabelType(event.type, event.name))
        row.findViewById<AppCompatSpinner>(R.id.eventTypeSelector).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, types)
            // indexOfFirst always finds the type, because any missing type was just added.
            setSelection(types.indexOfFirst { it.type == event.type })
        }
        row.findViewById<TextView>(R.id.txtEventDate).apply {
            // The tag holds the entry itself; pickDate reads it back and changes it in place.
            tag = event
            text = event.date
            setOnClickListener { pickDate(this) }
        }
    }

    fun addPhone() = addPhoneRow(Phone(randomUuid(), type = CommonDataKinds.Phone.TYPE_MOBILE))

    fun addPhoneRow(phone: Phone) {
        val row = addRow(R.layout.new_phone_template, R.id.addMorePhone)
        row.findViewById<EditText>(R.id.txtPhoneNumber).apply { tag = phone; setText(phone.number) }
        // An unknown phone type falls back to spinner position 4.
        row.findViewById<AppCompatSpinner>(R.id.phoneTypeSelector).setSelection(phoneTypes.indexOf(phone.type).takeIf { it >= 0 } ?: 4)
        // The phone category label becomes visible once any phone row exists.
        activity.findViewById<View>(R.id.labelPhoneCategory).show()
    }

    fun addEmail() = addEmailRow(EmailEntry(randomUuid(), type = CommonDataKinds.Email.TYPE_HOME))

    fun addEmailRow(email: EmailEntry) {
        val row = addRow(R.layout.new_email_template, R.id.addMoreEmail)
        row.findViewById<EditText>(R.id.txtEmailAddress).apply { tag = email; setText(email.email) }
        // An unknown e-mail type falls back to spinner position 3.
        row.findViewById<AppCompatSpinner>(R.id.emailTypeSelector).setSelection(emailTypes.indexOf(email.type).takeIf { it >= 0 } ?: 3)
        activity.findViewById<View>(R.id.labelEmailCategory).show()
    }

    /**
     * True when at least one event row has a date.
     */
    fun hasEventDate(): Boolean = rows(R.id.newEventTemplate).any { it.hasEventDate() }

    /** The dated event rows, tied to the person [id] named [name]; rows without a date are left out. */
    fun collectEvents(id: String, name: String): RealmList<EventEntry> = RealmList<EventEntry>().apply {
        // Undated rows are skipped. Each dated row's event gets the person's id and name, plus the
        // type and label chosen in its spinner.
        rows(R.id.newEventTemplate).filter { it.hasEventDate() }.forEach { row ->
            val label = row.getEventTypeFromTemplate()
            add(row.getEventFromTemplate().apply {
                contactId = id
                personName = name
                type = label.type
                this.name = label.label
            })
        }
    }

    fun collectPhones(id: String): RealmList<Phone> = RealmList<Phone>().apply {
        // Rows without a number are skipped; the number, label and type are read from the row's
        // current views.
        rows(R.id.newPhoneTemplate).filter { it.hasPhoneNumber() }.forEach { row ->
            val (label, type) = row.getPhoneTypeLabel()
            add(row.getPhoneFromTemplate().also {
                it.contact_id = id
                it.number = row.getPhoneNumber()
                it.label = label
                it.type = type
            })
        }
    }

    fun collectEmails(id: String): RealmList<EmailEntry> = RealmList<EmailEntry>().apply {
        // Rows without an address are skipped, just as for phones.
        rows(R.id.newEmailTemplate).filter { it.hasEmailAddress() }.forEach { row ->
            val (label, type) = row.getEmailTypeLabel()
            add(row.getEmailFromTemplate().also {
                it.contactId = id
                it.email = row.getEmailAddress()
                it.label = label
                it.type = type
            })
        }
    }

    fun clearAll() {
        // Removes only the template rows, so the add buttons and other fields stay; without a
        // root, nothing happens.
        val root = form.get() as ViewGroup? ?: return
        (rows(R.id.newEventTemplate) + rows(R.id.newPhoneTemplate) + rows(R.id.newEmailTemplate)).forEach { root.removeView(it) }
    }

    private fun addRow(layout: Int, addButton: Int): View {
        // Unlike rows and clearAll, this cast throws once the root has been collected.
        val root = form.get() as ViewGroup
        val row = LayoutInflater.from(activity).inflate(layout, root, false)
        // Inserting at the button's index pushes the button down by one: with the button at 3, the
        // row goes to 3 and the button moves to 4.
        root.addView(row, root.indexOfChild(root.findViewById(addButton)))
        return row
    }

    private fun rows(templateId: Int): List<View> {
        val root = form.get() as ViewGroup? ?: return emptyList()
        // Only direct children are matched, so a template id nested deeper is not found.
        return (0 until root.childCount).map { root.getChildAt(it) }.filter { it.id == templateId }
    }

    /**
     * The picked day is stored with its year ("dd MMMM yyyy"), so the event's year is known.
     */
    private fun pickDate(field: TextView) {
        val event = field.tag as EventEntry
        // The picker opens on the stored date, parsed with its year when repeating is set, or on
        // today when there is no date or it does not parse.
        val shown = event.date?.parseCalendar(if (event.repeating) "dd MMMM yyyy" else "dd MMMM") ?: newCalendar()
        DatePickerDialog(activity, { _, year, month, day ->
            val date = newCalendar().withDayMonthYear(day, month, year)
            event.date = date.formatDateWithYear()
            // The new date always has a year, so the event is marked as repeating.
            event.repeating = true
            event.dayOfYear = date.getDayOfYear()
            // The field shows the newly stored date text.
            field.text = event.date
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show()
    }
}
