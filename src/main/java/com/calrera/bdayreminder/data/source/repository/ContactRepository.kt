/*
 * Builds a Person2 from a contact URI with one query on the Data table for all of that contact's
 * rows. The first row supplies the name and photo; then every row is sorted by MIME type into an
 * event, phone or e-mail of the new person. Event dates go through the mapper's parser. Each entry
 * gets a fresh random id and the new person's id, so nothing keeps the phone's own row ids.
 */
package com.calrera.bdayreminder.data.source.repository

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import com.calrera.bdayreminder.calendar.getIntColumn
import com.calrera.bdayreminder.calendar.getStringColumn
import com.calrera.bdayreminder.calendar.randomUuid
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.model2.Phone
import io.realm.RealmList
import java.util.Calendar

/**
 * Reads a contact picked in the phone book into a new person, with its events, phones and e-mails.
 */
interface ContactRepository {
    val context: Context
    val manager: ContactEventMapper

    /**
     * Null when the contact has no data rows. Event dates that do not parse are skipped.
     */
    fun getPersonFromUri(uri: Uri): Person2? {
        // DATA1, DATA2 and DATA3 hold the value, type and custom label for events, phones and
        // e-mails alike, which lets one loop read all three kinds the same way.
        val projection = arrayOf(Data.MIMETYPE, Data.DISPLAY_NAME, Data.PHOTO_URI, Data.DATA1, Data.DATA2, Data.DATA3)
        // parseId takes the trailing number of the URI as the contact id, e.g. ".../contacts/42"
        // gives "42". A null cursor yields null.
        val cursor = context.contentResolver.query(Data.CONTENT_URI, projection, "${Data.CONTACT_ID} = ?",
                arrayOf(ContentUris.parseId(uri).toString()), null) ?: return null
        return cursor.use {
            // An empty cursor means no data rows; use still closes it.
            if (!it.moveToFirst()) return null
            val person = Person2(it.getStringColumn(Data.DISPLAY_NAME)).apply {
                birthday = it.getString(it.getColumnIndexOrThrow(Data.PHOTO_URI))
                events = RealmList()
                phones = RealmList()
                emails = RealmList()
            }
            // do-while, because moveToFirst already stands on the first row, which holds data too.
            do {
                val value = it.getStringColumn(Data.DATA1)
                val type = it.getIntColumn(Data.DATA2)
                val label = it.getString(it.getColumnIndexOrThrow(Data.DATA3))
                // Rows of other MIME types, such as structured names, are skipped.
                when (it.getStringColumn(Data.MIMETYPE)) {
                    // The event is added only when parseSqlDate returns a date; repeating follows
                    // whether that date has a year, and the day of year comes from the parsed
                    // calendar.
                    CommonDataKinds.Event.CONTENT_ITEM_TYPE -> manager.parseSqlDate(value)?.let { date ->
                        person.events!!.add(EventEntry(randomUuid(), person.id, date.date, type,
                                CommonDataKinds.Event.getTypeLabel(context.resources, type, label).toString(),
                                repeating = date.hasYear, personName = person.name,
                                dayOfYear = date.calendar!!.get(Calendar.DAY_OF_YEAR)))
                    }
                    // The number is stored exactly as the contacts provider holds it, spacing
                    // included.
                    CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> person.phones!!.add(Phone(randomUuid(), person.id, value,
                            CommonDataKinds.Phone.getTypeLabel(context.resources, type, label).toString(), type))
                    CommonDataKinds.Email.CONTENT_ITEM_TYPE -> person.emails!!.add(EmailEntry(randomUuid(), person.id, value,
                            CommonDataKinds.Email.getTypeLabel(context.resources, type, label).toString(), type))
                }
            } while (it.moveToNext())
            person
        }
    }
}
