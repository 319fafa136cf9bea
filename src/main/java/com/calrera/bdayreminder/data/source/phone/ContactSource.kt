package com.calrera.bdayreminder.data.source.phone

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Phone as PhoneKind
import android.provider.ContactsContract.Data
import com.calrera.bdayreminder.calendar.getDayOfYear
import com.calrera.bdayreminder.calendar.getIntColumn
import com.calrera.bdayreminder.calendar.getStringColumn
import com.calrera.bdayreminder.calendar.removeWhitespace
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.model2.BirthdayDate
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.model2.Phone
import com.calrera.bdayreminder.sync.SyncType
import io.realm.RealmList

/**
 * Reads the birthday and anniversary events of the phone's contacts (ContactsContract), with each
 * contact's phones and e-mails; implementers supply the context and the date parser.
 */
interface ContactSource {
    val ctx: Context
    val manager: ContactEventMapper

    /**
     * One row per birthday or anniversary event of any contact.
     */
    fun queryContacts(): Cursor? = ctx.contentResolver.query(Data.CONTENT_URI,
            arrayOf(Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.PHOTO_URI, Event.START_DATE, Event.TYPE, Event.LABEL),
            "${Data.MIMETYPE} = ? AND ${Event.TYPE} IN (?, ?)",
            arrayOf(Event.CONTENT_ITEM_TYPE, Event.TYPE_BIRTHDAY.toString(), Event.TYPE_ANNIVERSARY.toString()), null)

    /**
     * The event of the current row: the data row id is its key, the contact id links it to its
     * person, and the label is the contacts app's own ("Birthday", "Anniversary").
     */
    fun buildEvent(cursor: Cursor, date: BirthdayDate): EventEntry {
        // The type is read first because the label lookup needs it; for a custom type the row's
        // own LABEL text is used.
        val type = cursor.getIntColumn(Event.TYPE)
        // date.calendar must be set, or the dayOfYear lookup throws; repeating copies hasYear.
        return EventEntry(id = cursor.getStringColumn(Data._ID),
                contactId = cursor.getStringColumn(Data.CONTACT_ID),
                date = date.date,
                type = type,
                name = Event.getTypeLabel(ctx.resources, type, cursor.getString(cursor.getColumnIndexOrThrow(Event.LABEL))).toString(),
                repeating = date.hasYear,
                personName = cursor.getStringColumn(Data.DISPLAY_NAME),
                dayOfYear = date.calendar!!.getDayOfYear())
    }

    /**
     * A new phone person for the event's contact, with its phones and e-mails and no events yet.
     */
    fun toPerson(event: EventEntry): Person2? {
        // An event without a contact id gives no person.
        val id = event.contactId ?: return null
        val phones = RealmList<Phone>()
        val emails = RealmList<EmailEntry>()
        // A null cursor leaves the list empty; use closes the cursor even when reading throws.
        queryData(id, PhoneKind.CONTENT_ITEM_TYPE)?.use { cursor ->
            while (cursor.moveToNext()) {
                val type = cursor.getIntColumn(PhoneKind.TYPE)
                // Whitespace is removed from numbers, e.g. "555 010 0000" becomes "5550100000".
                phones.add(Phone(cursor.getStringColumn(Data._ID), id, cursor.getStringColumn(PhoneKind.NUMBER).removeWhitespace(),
                        PhoneKind.getTypeLabel(ctx.resources, type, cursor.getString(cursor.getColumnIndexOrThrow(PhoneKind.LABEL))).toString(), type))
            }
        }
        queryData(id, Email.CONTENT_ITEM_TYPE)?.use { cursor ->
            while (cursor.moveToNext()) {
                val type = cursor.getIntColumn(Email.TYPE)
                // Addresses are stored as read, without trimming.
                emails.add(EmailEntry(cursor.getStringColumn(Data._ID), id, cursor.getStringColumn(Email.ADDRESS),
                        Email.getTypeLabel(ctx.resources, type, cursor.getString(cursor.getColumnIndexOrThrow(Email.LABEL))).toString(), type))
            }
        }
        // SyncType.PHONE marks the person as coming from the phone's contacts.
        return Person2(id, event.personName, SyncType.PHONE.code, phones = phones, emails = emails, events = RealmList())
    }

    /**
     * The contact's photo address, or null when it has none.
     */
    fun extractPhotoUri(cursor: Cursor): String? = cursor.getString(cursor.getColumnIndexOrThrow(Data.PHOTO_URI))

    /**
     * With a null projection every column comes back, so the NUMBER, ADDRESS, TYPE and LABEL
     * columns of each kind can be read.
     */
    private fun queryData(contactId: String, mimeType: String): Cursor? = ctx.contentResolver.query(Data.CONTENT_URI, null,
            "${Data.MIMETYPE} = ? AND ${Data.CONTACT_ID} = ?", arrayOf(mimeType, contactId), null)
}
