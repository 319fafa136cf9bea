/*
 * Turns People API connections into Realm-ready birthday, phone and email rows. Connections come
 * page by page from fetchConnections, filterPersons narrows them to people with birthdays or
 * events, and birthdayEntries, phoneEntries and emailEntries then build rows that all carry the
 * given contact id. Each builder catches errors per item, logs them and goes on, so one bad value
 * does not drop the others. displayName and photoUrl pick the first usable name and photo, and
 * getSignInOptions asks for the read-only contacts scope these requests read under.
 */
package com.calrera.bdayreminder.contacts

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.services.people.v1.PeopleService
import com.google.api.services.people.v1.model.EmailAddress
import com.google.api.services.people.v1.model.ListConnectionsResponse
import com.google.api.services.people.v1.model.Name
import com.google.api.services.people.v1.model.Person
import com.google.api.services.people.v1.model.PhoneNumber
import com.google.api.services.people.v1.model.Photo
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.calendar.removeWhitespace
import com.calrera.bdayreminder.data.newDateFormat
import com.calrera.bdayreminder.model2.BirthdayDate
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Phone
import io.realm.RealmList
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * Implementers supply context, which the shown code uses only to read the fallback name string in
 * displayName.
 */
interface ContactSource {
    val context: Context

    /**
     * Requests up to 500 of the signed-in user's connections with just the fields the builders
     * read; a null or empty nextPage asks for the first page, and any other value continues from
     * the page token it came from.
     */
    fun fetchConnections(service: PeopleService, nextPage: String?): ListConnectionsResponse {
        return if (!nextPage.isNullOrEmpty()) {
            service.people().connections().list("people/me")
                    .setPageSize(500)
                    .setPageToken(nextPage)
                    .setRequestMaskIncludeField("person.names,person.emailAddresses,person.phoneNumbers,person.birthdays,person.photos,person.events")
                    .execute()
        } else {
            service.people().connections().list("people/me")
                    .setPageSize(500)
                    .setRequestMaskIncludeField("person.names,person.emailAddresses,person.phoneNumbers,person.birthdays,person.photos,person.events").execute()
        }
    }

    /**
     * Keeps, in input order, each person with at least one birthday or event; people with only
     * phones or emails are left out, and empty input gives an empty list.
     */
    fun filterPersons(persons: List<Person>): List<Person> {
        val filtered = ArrayList<Person>()
        if (persons.isNotEmpty()) {
            for (person in persons) {
                if (hasBirthdays(person) || hasEvents(person)) {
                    filtered.add(person)
                }
            }
        }
        return filtered
    }

    /**
     * Builds one birthday entry per parsable date, each keyed by id and its position, all with id as
     * contact id. A date that fails to parse is dropped, and an exception on one birthday is logged
     * without stopping the rest.
     */
    fun birthdayEntries(id: String, name: String, person: Person, label: String): RealmList<EventEntry> {
        val entries = RealmList<EventEntry>()

        // person.birthdays is iterated outside the try, so it must be non-null, which hasBirthdays
        // checks.
        for (birthday in person.birthdays) {
            try {
                val date = birthday.date

                val parsedDate = parseDate(date)
                parsedDate?.let {
                    // parseDate always fills calendar, so the !! holds; with no year the day of
                    // year depends on the year the cleared calendar keeps, so 1 March gives 60 in
                    // a common year and 61 in a leap one.
                    val day = parsedDate.calendar!!.get(Calendar.DAY_OF_YEAR)
                    // Ids follow the current list size, so a dropped date leaves no gap: for id
                    // "c1" with dates valid, unparsable, valid, the ids are "c1-0" and "c1-1".
                    entries.add(
                            EventEntry(id = "$id-${entries.size}",
                                    contactId = id,
                                    date = parsedDate.date,
                                    // Birthday event type
                                    type = 3,
                                    name = label,
                                    repeating = parsedDate.hasYear,
                                    personName = name,
                                    dayOfYear = day)
                    )
                }
            } catch (e: Exception) {
                logInfo("Error occurred while getting person birthday.")
            }

        }
        return entries
    }

    /**
     * Builds one Phone per distinct number, each with id as both its id and its contact id.
     */
    fun phoneEntries(id: String, phoneNumbers: List<PhoneNumber>): RealmList<Phone> {
        val entries = RealmList<Phone>()
        val doneNumbers = ArrayList<String>()

        for (phone in phoneNumbers) {
            try {
                // Whitespace is removed before the duplicate check, so "555 0100" and "5550100"
                // count as one number and only the first one's type is kept.
                val number = phone.value.run {
                    removeWhitespace()
                }

                // Skip number when already available
                if (doneNumbers.contains(number)) {
                    continue
                } else {
                    doneNumbers.add(number)
                }

                entries.add(
                        Phone(id = id,
                                contact_id = id,
                                number = number,
                                label = phone.type,
                                type = phoneTypeCode(phone.type))
                )
            } catch (e: Exception) {
                logInfo("Error while parsing phone number.")
            }

        }
        return entries
    }

    // Maps People API phone types to numeric type codes
    private fun phoneTypeCode(typeString: String): Int {
        // Matching is exact and case-sensitive; any other string gives 0.
        val type = when (typeString) {
            "mobile" -> 2
            "home" -> 1
            "work" -> 3
            "workMobile" -> 17
            "companyMain" -> 10
            "main" -> 12
            "other" -> 7
            else -> 0
        }
        return type
    }

    /**
     * One EmailEntry per distinct address, compared exactly, so differing case counts as
     * different; ids follow the list size, so addresses a, a, b give ids "id-0" and "id-1".
     */
    fun emailEntries(id: String, emailAddresses: List<EmailAddress>): RealmList<EmailEntry> {
        val entries = RealmList<EmailEntry>()
        val doneEmails = ArrayList<String>()

        for (email in emailAddresses) {
            try {
                val address = email.value

                // Skip address when already available
                if (doneEmails.contains(address)) {
                    continue
                } else {
                    doneEmails.add(address)
                }

                entries.add(
                        EmailEntry(id = "$id-${entries.size}",
                                contactId = id,
                                email = address,
                                label = email.type,
                                type = emailTypeCode(email.type))
                )
            } catch (e: Exception) {
                logInfo("Error while parsing email address")
            }
        }
        return entries
    }

    // Maps People API email types to numeric type codes
    private fun emailTypeCode(typeString: String): Int {
        // Matching is exact and case-sensitive; any other string gives 0.
        val type = when (typeString) {
            "mobile" -> 4
            "home" -> 1
            "work" -> 2
            "other" -> 3
            else -> 0
        }
        return type
    }

    /**
     * These checks treat a null list and an empty one alike.
     */
    fun hasBirthdays(person: Person): Boolean {
        return person.birthdays != null && !person.birthdays.isEmpty()
    }

    fun hasPhoneNumbers(person: Person): Boolean {
        return person.phoneNumbers != null && !person.phoneNumbers.isEmpty()
    }

    fun hasEmailAddresses(person: Person): Boolean {
        return person.emailAddresses != null && !person.emailAddresses.isEmpty()
    }

    private fun hasEvents(person: Person): Boolean {
        return person.events != null && !person.events.isEmpty()
    }

    /**
     * Returns the first non-empty display name in list order, and the no_name string when the list
     * is null or none has one.
     */
    fun displayName(names: List<Name>?): String {
        names?.run {
            for (name in names) {
                if (!name.displayName.isNullOrEmpty()) {
                    return name.displayName
                }
            }
        }
        return context.getStringRes(R.string.no_name)
    }

    /**
     * Returns the first non-empty photo url in list order, or null when the list is null or none
     * has one.
     */
    fun photoUrl(photos: List<Photo>?): String? {
        photos?.run {
            for (photo in photos) {
                if (!photo.url.isNullOrEmpty()) {
                    return photo.url
                }
            }
        }
        return null
    }

    /**
     * Any exception, such as a missing month or day failing to unbox, gives null, which
     * birthdayEntries then drops.
     */
    private fun parseDate(date: com.google.api.services.people.v1.model.Date): BirthdayDate? {
        try {
            var hasYear = false
            val calendar = newCalendar()
            // Clearing removes the current time, so only the fields set below carry values.
            calendar.clear()

            // People API months run from 1 while Calendar months start at 0, so March (3) is set
            // as 2.
            with(calendar) {
                set(Calendar.MONTH, date.month - 1)
                set(Calendar.DATE, date.day)
            }

            val format: DateFormat
            // With a year the text uses "dd MMMM yyyy", such as "14 March 1990", and hasYear is
            // true; without one it uses "dd MMMM", such as "14 March".
            if (date.year != null) {
                with(calendar) {
                    set(Calendar.YEAR, date.year)
                }
                format = newDateFormat("dd MMMM yyyy")
                hasYear = true
            } else {
                format = newDateFormat("dd MMMM")
                hasYear = false
            }

            val dateString = format.format(calendar.time)

            return BirthdayDate(date = dateString, hasYear = hasYear, calendar = calendar)
        } catch (e: Exception) {
            return null
        }
    }

    companion object {
        /**
         * Builds on the default sign-in and also asks for the read-only contacts scope, the email
         * and the basic profile.
         */
        fun getSignInOptions(): GoogleSignInOptions {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Scope("https://www.googleapis.com/auth/contacts.readonly"))
                    .requestEmail()
                    .requestProfile()
                    .build()

            return gso
        }
    }
}
