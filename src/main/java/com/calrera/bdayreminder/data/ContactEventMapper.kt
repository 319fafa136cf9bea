/*
 * Turns stored event date strings and Realm contacts into display data: calendar month lists,
 * widget rows, day counts, short dates and contact detail with age, zodiac and letter icon. It
 * also reconciles freshly imported contacts with those already stored. Date text is mostly read
 * with the "dd MMMM" or "dd MMMM yyyy" patterns, and parseSqlDate is what produces that text from
 * raw contact dates. Contact merging runs mergeContacts, then mergeIfMatching, then mergeContact,
 * then buildMergedContact, and deletes each absorbed stored contact from Realm in its own
 * transaction.
 */
package com.calrera.bdayreminder.data

import android.content.Context
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.model2.BirthdayDate
import com.calrera.bdayreminder.model2.ContactDetail
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.model2.Phone
import com.calrera.bdayreminder.model2.hasEmails
import com.calrera.bdayreminder.model2.hasPhones
import com.calrera.bdayreminder.model2.mergeEmails
import com.calrera.bdayreminder.model2.mergeEvents
import com.calrera.bdayreminder.model2.mergePhones
import com.calrera.bdayreminder.model2.emailAddresses
import com.calrera.bdayreminder.model2.phoneNumbers
import com.calrera.bdayreminder.model.ChineseZodiac
import com.calrera.bdayreminder.services.wholeDays
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.model.ZodiacSign
import com.calrera.bdayreminder.ui.calendar.CalendarEvent
import com.calrera.bdayreminder.ui.calendar.MonthlyEvent
import com.calrera.bdayreminder.ui.settings.getAppLocale
import com.calrera.bdayreminder.ui.widget.WidgetEvent
import com.calrera.bdayreminder.calendar.getMonth
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.logDebug
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.widget.LetterIconFactory
import com.calrera.bdayreminder.widget.color.ColorGenerator
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import java.util.ArrayList
import java.util.Calendar
import java.util.Calendar.DATE
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.HashMap
import java.util.Locale

class ContactEventMapper(
    private val context: Context,
    private val colors: ColorGenerator = ColorGenerator.MATERIAL,
) {
    private val monthDayPattern = "--MM-dd"
    private val fullDatePattern = "yyyy-MM-dd"

    /**
     * Tries each DatePattern in declaration order with the default locale, and the first pattern
     * that parses wins. Every parse failure is swallowed, so an empty string or text that no
     * pattern fits returns null. For example, "1990-05-17" matches PATTERN_1 and is re-printed
     * with "dd MMMM yyyy", with the year flag set.
     */
    fun parseSqlDate(sqlDate: String): BirthdayDate? {
        if (sqlDate.isNotEmpty()) {
            for (dateFormat in DatePattern.values()) {
                try {
                    val date = newDateFormat(dateFormat.getPattern(), Locale.getDefault()).parse(sqlDate)
                    // The re-printed text drops the year for year-less patterns, which is why
                    // later code parses either "dd MMMM" or "dd MMMM yyyy".
                    val printedDate = (if (dateFormat.includesYear()) newDateFormat("dd MMMM yyyy") else newDateFormat("dd MMMM")).format(date)
                    logDebug("Matched with format:" + dateFormat.getPattern())
                    logInfo("Converted date:$printedDate")
                    return BirthdayDate(printedDate, dateFormat.includesYear(), Calendar.getInstance().apply { time = date })
                } catch (e: Exception) {
                }
            }
        }
        return null
    }

    /**
     * Any parse error, including a date that does not fit "dd MMMM", counts as a mismatch rather
     * than an exception.
     */
    private fun isMonthMatch(monthCurrentDate: Int, dateInFormat: String): Boolean {
        return try {
            dateInFormat.parseCalendar("dd MMMM")?.getMonth() == monthCurrentDate
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Keeps only the events whose month equals the displayed month. Events with unparseable dates
     * or null fields throw inside the loop and are skipped with a warning. The Realm instance is
     * closed by use once all photos are looked up.
     */
    fun buildCalendarEvents(date: CalendarDay, events: List<EventEntry>): MonthlyEvent {
        return MonthlyEvent().apply {
            val calendar = date.calendar
            val monthCurrentDate = calendar.getMonth()
            val realm = getRealmInstance()
            realm.use {
                for (e in events) {
                    try {
                        if (isMonthMatch(monthCurrentDate, e.date!!)) {
                            val daysCalendar = e.date!!.parseCalendar("dd MMMM")!!
                            // The same calendar object is reused for every event: only day and
                            // month are overwritten, so each event keeps the displayed year.
                            calendar.set(DATE, daysCalendar.get(DATE))
                            calendar.set(MONTH, daysCalendar.get(MONTH))
                            val dateText = calendar.formatCalendar("dd EEE")
                            val isBirthdayToday = daysCalendar.isBirthdayToday()
                            val eventDate = CalendarDay.from(calendar)
                            // The boolean is true only for the first event of a given day in list
                            // order, because dates is checked before the day is added to it.
                            val calendarEvent = if (!dates.contains(eventDate)) {
                                CalendarEvent(e.id!!, true, e.personName!!, e.name!!, dateText!!, getPersonPhotoById(realm, e.contactId!!), isBirthdayToday, eventDate)
                            } else {
                                CalendarEvent(e.id!!, false, e.personName!!, e.name!!, dateText!!, getPersonPhotoById(realm, e.contactId!!), isBirthdayToday, eventDate)
                            }
                            dates.add(eventDate)
                            monthEvents.add(calendarEvent)
                        }
                    } catch (e: Exception) {
                        logWarning("Error while parsing events to calendar events, ignoring...")
                    }
                }
            }
            // Computed after the loop, so it indexes into the final monthEvents list.
            scrollToPosition = findNearestEventIndex(monthEvents, CalendarDay.today())
        }
    }

    /**
     * Picks, in list order, the first event on currentDate. Failing that, it takes the first event
     * after it, then the first event before it. An empty list gives 0. For example, with event
     * days 3, 10 and 20 and today the 12th, no day matches, so the first later event is index 2.
     * The choice is recomputed on each pass, so only the state after the last event matters.
     */
    private fun findNearestEventIndex(events: List<CalendarEvent>, currentDate: CalendarDay): Int {
        var nearestIndex = 0
        var exactDateIndex = -1
        var futureDateIndex = -1
        var pastDateIndex = -1
        if (events.isNotEmpty()) {
            for ((index, event) in events.withIndex()) {
                if (exactDateIndex == -1 && event.day == currentDate) {
                    exactDateIndex = index
                }
                if (futureDateIndex == -1 && event.day.isAfter(currentDate)) {
                    futureDateIndex = index
                }
                if (pastDateIndex == -1 && event.day.isBefore(currentDate)) {
                    pastDateIndex = index
                }
                nearestIndex = if (exactDateIndex != -1) {
                    exactDateIndex
                } else if (futureDateIndex != -1) {
                    futureDateIndex
                } else if (pastDateIndex != -1) {
                    pastDateIndex
                } else {
                    0
                }
            }
        }
        return nearestIndex
    }

    /**
     * Compares month and day of month only, so the year of the birthday is ignored.
     */
    private fun Calendar.isBirthdayToday(): Boolean {
        val today = newCalendar()
        val currentMonth = today.get(MONTH)
        val currentDay = today.get(DAY_OF_MONTH)
        return currentMonth == get(MONTH) && currentDay == get(DAY_OF_MONTH)
    }

    /**
     * Reads the person's birthday field from a detached copy found by id.
     */
    fun getPersonPhotoById(realm: Realm, id: String): String? {
        val person = realm.where(Person2::class.java).equalTo(Person2.idField, id).findFirst()
        return realm.copyFromRealm(person).birthday
    }

    /**
     * Repeating events carry a year in their text and are shortened with a year, while the others
     * are shortened without one. On any failure the unchanged date text is returned.
     */
    fun formatShortDate(event: EventEntry): String? {
        return try {
            if (event.repeating) {
                event.date!!.convertDateFormat("dd MMMM yyyy", "dd MMM yyyy")
            } else {
                event.date!!.convertDateFormat("dd MMMM", "dd MMM")
            }
        } catch (e: Exception) {
            logWarning("Error occurred while parsing date to shorter form, returning event date.")
            event.date
        }
    }

    /**
     * Returns 0 both when the text does not parse as "dd MMMM" and when the day is today.
     */
    fun daysUntilBirthdayOrZero(strDate: String): Long {

        return strDate.parseDate("dd MMMM")?.let { daysUntilBirthday(newCalendar().withDate(it)) }
            ?: 0

    }

    /**
     * Moves today's calendar to the birthday's day and month, keeping today's time. If that day of
     * the year is already past, it rolls to next year; if it is today, it returns 0 at once. For
     * example, on 10 March a 12 March birthday stays in this year, and wholeDays turns the two-day
     * millisecond gap into 2. Any exception also gives 0.
     */
    fun daysUntilBirthday(birthday: Calendar): Long {
        return try {
            val today = Calendar.getInstance()
            val upcomingBirthday = (today.clone() as Calendar).apply {
                set(DAY_OF_MONTH, birthday.get(DAY_OF_MONTH))
                set(MONTH, birthday.get(MONTH))
                if (today.get(DAY_OF_YEAR) > get(DAY_OF_YEAR)) {
                    set(YEAR, today.get(YEAR) + 1)
                } else if (today.get(DAY_OF_YEAR) == get(DAY_OF_YEAR)) {
                    return 0
                }
            }
            wholeDays(upcomingBirthday.timeInMillis - today.timeInMillis)

        } catch (e: Exception) {

            0L
        }
    }

    /**
     * Works on a detached copy of the event's contact, so setting source does not write to Realm.
     * Nothing here catches exceptions, so a missing contact or null phone or email list surfaces
     * to the caller.
     */
    fun resolveContact(realm: Realm, event: EventEntry): Person2 {
        val contact = realm.copyFromRealm(realm.where(Person2::class.java).equalTo(Person2.idField, event.contactId).findFirst())
        // Only repeating events, whose text includes a year, get an age and a Chinese zodiac. Both
        // kinds get the birthday text only when the event type is 3.
        if (event.repeating) {
            val contactInformation = ContactDetail(
                age = ageFromDateText(event.date!!),
                birthday = birthYearIfPresent(event),
                icon = createLetterIcon(event.personName!!),
                westernZodiac = zodiacSignOf(event.date!!),
                chineseZodiac = chineseZodiacOf(event.date!!),
                phoneNumbers = phoneNumbersOf(contact.phones!!),
                emails = emailsOf(contact.emails!!)
            )
            contact.source = contactInformation
        } else {
            val contactInformation = ContactDetail(
                birthday = birthYearIfPresent(event),
                icon = createLetterIcon(event.personName!!),
                westernZodiac = zodiacSignOf(event.date!!),
                phoneNumbers = phoneNumbersOf(contact.phones!!),
                emails = emailsOf(contact.emails!!)
            )
            contact.source = contactInformation
        }
        return contact
    }

    /**
     * Unlike daysUntilBirthday, a parse failure gives null instead of 0, and today yields 0
     * through the subtraction itself.
     */
    fun daysUntilDate(strDate: String): Long? {
        return try {
            strDate.parseCalendar("dd MMMM")?.let { it.daysUntilOrNull() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A count of 0 or 1 picks a localized word. Any other count shows the date rewritten from "dd
     * MMMM" to "EEE, dd MMM" in the app locale.
     */
    fun formatDayText(long: Long, strDate: String, locale: Locale = getAppLocale()): String? {
        return if (long == 0L) {
            context.getStringRes(R.string.today)

        } else if (long == 1L) {
            context.getStringRes(R.string.tomorrow)
        } else {
            strDate.convertDateFormat("dd MMMM", "EEE, dd MMM", locale)
        }
    }

    /**
     * rowId is narrowed to Int, and the trimmed person name feeds the letter icon.
     */
    fun toWidgetEvent(event: EventEntry, strDate: String, zodiacSign: String?): WidgetEvent = WidgetEvent(
        event.name!!,
        event.personName!!,
        strDate,
        event.rowId.toInt(),
        zodiacSign,
        createLetterIcon(event.personName!!.trim())
    )

    /**
     * Does the same rollover as daysUntilBirthday without the early return for today. Any
     * exception becomes null.
     */
    private fun Calendar.daysUntilOrNull(): Long? {
        return try {
            val today = newCalendar()

            (today.clone() as Calendar).apply {
                set(DAY_OF_MONTH, this@daysUntilOrNull.get(DAY_OF_MONTH))
                set(MONTH, this@daysUntilOrNull.get(MONTH))
                if (today.get(DAY_OF_YEAR) > get(DAY_OF_YEAR)) {
                    set(YEAR, today.get(YEAR) + 1)
                }
            }.let {
                wholeDays(it.timeInMillis - today.timeInMillis)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Text without a year fails the "dd MMMM yyyy" parse, so the age is null.
     */
    private fun ageFromDateText(dateText: String): Int? {
        return dateText.parseDate("dd MMMM yyyy")?.let { ageInYears(Calendar.getInstance().withDate(it)) }
    }

    /**
     * Gives 0 when the birth date is today. On the anniversary it gives the plain year difference.
     * Otherwise it gives the age to be reached on the next birthday. For example, on 1 June 2024 a
     * 1 March 1990 birth has a smaller day of year, so today's year becomes 2025 and the result is
     * 35. A 1 December 1990 birth gives 34.
     */
    private fun ageInYears(calendar: Calendar): Int {
        val todayDate = Calendar.getInstance()
        return if (todayDate.get(YEAR) == calendar.get(YEAR) && todayDate.get(DAY_OF_YEAR) == calendar.get(DAY_OF_YEAR)) {
            0
        } else if (todayDate.get(MONTH) == calendar.get(MONTH) && todayDate.get(DATE) == calendar.get(DATE)) {
            todayDate.get(YEAR) - calendar.get(YEAR)
        } else {
            if (todayDate.get(DAY_OF_YEAR) > calendar.get(DAY_OF_YEAR)) {
                // Moving today to next year is how the count points at the next birthday once this
                // year's has passed.
                todayDate[YEAR] = todayDate.get(YEAR) + 1
            }
            todayDate.get(YEAR) - calendar.get(YEAR)
        }
    }

    private fun chineseZodiacOf(date: String): ChineseZodiac? = ChineseZodiac.fromDate(date, "dd MMMM yyyy")

    private fun zodiacSignOf(date: String): ZodiacSign? = ZodiacSign.fromDate(date, "dd MMMM")

    /**
     * Returns the whole event date text, and only for events whose type is 3.
     */
    private fun birthYearIfPresent(event: EventEntry): String? = if (event.type == 3) event.date else null

    /**
     * The icon text is the trimmed, upper-cased name, and colors.get() supplies its color. If
     * building fails, an icon with empty text and a fresh color is returned instead.
     */
    private fun createLetterIcon(name: String): LetterIconFactory {
        return try {
            LetterIconFactory.builder().build(name.trim().uppercase(Locale.getDefault()), colors.get())
        } catch (e: Exception) {

            logWarning("Name not found, generating empty drawable")
            LetterIconFactory.builder().build("", colors.get())
        }
    }

    /**
     * An empty list gives null rather than an empty list, and the numbers keep their stored order.
     */
    private fun phoneNumbersOf(phones: RealmList<Phone>): ArrayList<String>? {
        if (phones.isEmpty()) {
            return null
        }
        val phoneList = ArrayList<String>(phones.size)
        phones.forEach { phone ->
            phoneList.add(phone.number!!)
        }
        return phoneList
    }

    /**
     * An empty list gives null, the same as for phones, and the addresses keep their order.
     */
    private fun emailsOf(emailEntries: RealmList<EmailEntry>): ArrayList<String>? {
        if (emailEntries.isEmpty()) {
            return null
        }
        val emailList = ArrayList<String>(emailEntries.size)
        emailEntries.forEach { email ->
            emailList.add(email.email!!)
        }
        return emailList
    }

    /**
     * Only stored contacts with notified set are considered. The retrieved map is changed in place
     * and returned, and with no such contacts it comes back untouched. The stored Person2 objects
     * themselves are mutated by the apply below.
     */
    fun checkEditedContacts(appContacts: List<Person2>, retrievedContacts: HashMap<String, Person2>): HashMap<String, Person2> {
        logInfo("Checking for edited contacts")
        val appContactsMap = HashMap<String, Person2>()
        for (contact in appContacts) {
            if (contact.notified) {
                appContactsMap[contact.id!!] = contact
            }
        }
        if (appContactsMap.isNotEmpty()) {
            for (contact in appContactsMap.values) {
                if (retrievedContacts.containsKey(contact.id!!)) {
                    // A retrieved contact whose id matches is replaced by the app's copy, which
                    // keeps its notified flag and takes the retrieved photo and name. Retrieved
                    // contacts with no match are left as they are.
                    val retrieved = retrievedContacts[contact.id!!]!!
                    retrievedContacts[contact.id!!] = contact.apply {
                        notified = true
                        birthday = retrieved.birthday
                        name = retrieved.name
                    }
                }
            }
        }
        return retrievedContacts
    }

    /**
     * Each imported contact is merged with the first stored contact that matches it. Both are then
     * removed from the caller's collections, so a stored contact absorbs at most one imported
     * contact. The result lists the merged contacts first, then the unmatched imported ones.
     * Stored contacts without a match are not in the result and stay in appContacts.
     */
    fun mergeContacts(realm: Realm, importedContacts: MutableCollection<Person2>, appContacts: MutableList<Person2>): List<Person2> {
        logInfo("Checking details to merge contacts...")
        val mergedContacts = ArrayList<Person2>()
        val importedContactsIterator = importedContacts.iterator()
        while (importedContactsIterator.hasNext()) {
            val importedContact = importedContactsIterator.next()
            val appContactsIterator = appContacts.iterator()
            while (appContactsIterator.hasNext()) {
                val appContact = appContactsIterator.next()
                val matchedContact = mergeIfMatching(importedContact, appContact)
                if (matchedContact != null) {
                    mergedContacts.add(matchedContact)
                    // The stored copy is deleted because the merged contact replaces it, taking
                    // the imported contact's or the stored contact's id depending on the source
                    // rules.
                    deletePersonById(realm, appContact.id!!)
                    importedContactsIterator.remove()
                    appContactsIterator.remove()
                    break
                }
            }
        }
        mergedContacts.addAll(importedContacts)
        return mergedContacts
    }

    private fun deletePersonById(realm: Realm, id: String) {
        // Runs as a separate write transaction for each deleted contact.
        realm.executeTransaction(DeletePersonTransaction(id))
    }

    // The same contact imported again merges with its stored copy, which stays edited or not.
    // Contacts with different ids match when they share a phone number or an email address
    private fun mergeIfMatching(importedContact: Person2, appContact: Person2): Person2? {
        if (!hasDifferentId(importedContact, appContact)) {
            // Only the same-id path keeps the stored notified flag. The phone and email paths keep
            // the true set by buildMergedContact.
            return mergeContact(importedContact, appContact).apply { notified = appContact.notified }
        }
        // Phones are compared before emails. The first shared number ends the search.
        if (importedContact.hasPhones() && appContact.hasPhones()) {
            val appPhoneNumbers = appContact.phones!!.phoneNumbers()

            for (phone in importedContact.phones!!) {
                if (appPhoneNumbers.contains(phone.number)) return mergeContact(importedContact, appContact)
            }
        }
        if (importedContact.hasEmails() && appContact.hasEmails()) {
            val appEmails = appContact.emails!!.emailAddresses()

            for (email in importedContact.emails!!) {
                if (appEmails.contains(email.email)) return mergeContact(importedContact, appContact)
            }
        }
        return null
    }

    private fun hasDifferentId(importedContact: Person2, appContact: Person2) = importedContact.id != appContact.id

    /**
     * Decides which contact leads the merge, meaning which one supplies source_id and id and whose
     * photo, name and lists win. A Facebook original always leads. A phone original yields only to
     * a Facebook selection. For any other original source, the selected contact leads.
     */
    fun mergeContact(originalContact: Person2, selectedContact: Person2): Person2 = if (originalContact.source_id == SyncType.FACEBOOK.code) {
        buildMergedContact(originalContact, selectedContact)
    } else {
        if (originalContact.source_id == SyncType.PHONE.code) {
            if (selectedContact.source_id == SyncType.FACEBOOK.code) {
                buildMergedContact(selectedContact, originalContact)
            } else {
                buildMergedContact(originalContact, selectedContact)
            }
        } else {
            buildMergedContact(selectedContact, originalContact)
        }
    }

    /**
     * Always builds a new object rather than editing either input. The lead contact's id is passed
     * to the list merges.
     */
    private fun buildMergedContact(importedContact: Person2, appContact: Person2): Person2 = Person2().apply {
        notified = true
        source_id = importedContact.source_id
        id = importedContact.id!!
        birthday = mergePhoto(importedContact, appContact)
        name = mergeName(importedContact, appContact)
        phones = mergePhoneNumbers(id!!, importedContact.phones, appContact.phones)
        emails = mergeEmails(id!!, importedContact.emails, appContact.emails)
        events = mergeEvents(id!!, importedContact.events, appContact.events)
    }

    /**
     * Falls back to the second contact's birthday field only when the lead's is null or empty.
     * mergeName below uses the same rule.
     */
    private fun mergePhoto(importedContact: Person2, appContact: Person2): String? = if (importedContact.birthday.isNullOrEmpty()) appContact.birthday else importedContact.birthday

    private fun mergeName(importedContact: Person2, appContact: Person2): String? = if (importedContact.name.isNullOrEmpty()) {
        appContact.name
    } else {
        importedContact.name
    }

    /**
     * An empty side is replaced by the other side as it is, or by a fresh empty list when both are
     * empty. Only when both have entries is the model2 extension merge called.
     */
    private fun mergePhoneNumbers(id: String, importedPhones: RealmList<Phone>?, appPhones: RealmList<Phone>?): RealmList<Phone> = if (importedPhones.isNullOrEmpty()) {
        if (appPhones.isNullOrEmpty()) RealmList() else appPhones
    } else {

        // A call with a receiver resolves to the imported extension, not to these three-argument
        // members.
        if (appPhones.isNullOrEmpty()) importedPhones else importedPhones.mergePhones(id, appPhones)
    }

    /**
     * Uses the same rule as mergePhoneNumbers, applied to email entries.
     */
    private fun mergeEmails(id: String, importedEmails: RealmList<EmailEntry>?, appEmails: RealmList<EmailEntry>?): RealmList<EmailEntry> = if (importedEmails.isNullOrEmpty()) {
        if (appEmails.isNullOrEmpty()) RealmList() else appEmails
    } else {
        if (appEmails.isNullOrEmpty()) importedEmails else importedEmails.mergeEmails(id, appEmails)
    }

    /**
     * Uses the same rule again, applied to events.
     */
    private fun mergeEvents(id: String, importedEvents: RealmList<EventEntry>?, appEvents: RealmList<EventEntry>?): RealmList<EventEntry> = if (importedEvents.isNullOrEmpty()) {
        if (appEvents.isNullOrEmpty()) RealmList() else appEvents
    } else {
        if (appEvents.isNullOrEmpty()) importedEvents else importedEvents.mergeEvents(id, appEvents)
    }

    /**
     * Deletes the person's email, phone and event rows before the person itself, so those rows are
     * removed along with it. An unknown id deletes nothing.
     */
    private class DeletePersonTransaction(private val id: String) : Realm.Transaction {
        override fun execute(realm: Realm) {
            val result = realm.where(Person2::class.java).equalTo(Person2.idField, id).findFirst()
            result?.let { person ->
                person.emails?.deleteAllFromRealm()
                person.phones?.deleteAllFromRealm()
                person.events?.deleteAllFromRealm()
                RealmObject.deleteFromRealm(person)
            }
        }
    }

    /**
     * The declaration order is the order parseSqlDate tries the patterns. PATTERN_9 is declared
     * before PATTERN_8, so "yyyy.MM.dd" is tried before "MMdd". Year-bearing forms come before
     * their year-less counterparts.
     */
    private enum class DatePattern(private val pattern: String, private val hasYear: Boolean) {
        PATTERN_1("yyyy-MM-dd", true),
        PATTERN_2("--MM-dd", false),
        PATTERN_3("MM-dd", false),
        PATTERN_4("yyyy/MM/dd", true),
        PATTERN_5("/MM/dd", false),
        PATTERN_6("MM/dd", false),
        PATTERN_7("yyyyMMdd", true),
        PATTERN_9("yyyy.MM.dd", true),
        PATTERN_8("MMdd", false),
        PATTERN_10("MM.dd", false);

        fun getPattern(): String = pattern
        fun includesYear(): Boolean = hasYear

    }
}
