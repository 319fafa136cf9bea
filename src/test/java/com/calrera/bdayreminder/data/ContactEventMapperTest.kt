/*
 * Exercises ContactEventMapper across four areas: parsing the date formats that contacts store,
 * counting days to the next occurrence, resolving age and zodiac from stored people, and merging
 * duplicate people from different sources. Tests that use Realm first wipe the default store with
 * clearStore and build people with the person helper from RealmDataStoreTest, so each of them
 * starts empty. Expected day counts come from LocalDate.now(), so they hold on whatever date the
 * test runs.
 */
package com.calrera.bdayreminder.data

import com.calrera.bdayreminder.data.realm.clearStore
import com.calrera.bdayreminder.data.realm.person
import com.calrera.bdayreminder.model.ChineseZodiac
import com.calrera.bdayreminder.model.ZodiacSign
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.services.assertWholeDaysAcrossDst
import com.calrera.bdayreminder.sync.SyncType
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ContactEventMapperTest {
    private val mapper = ContactEventMapper(RuntimeEnvironment.getApplication())
    /**
     * Locale.US keeps the English month names such as "March" whatever the machine's locale is.
     */
    private val dayMonth = DateTimeFormatter.ofPattern("dd MMMM", Locale.US)

    @Test
    fun parsesEachContactDatePattern() {
        // Ten inputs cover dash, slash, compact and dot forms, each with and without a year. Each
        // result becomes a pair of the formatted date and hasYear, so "--03-14" must give "14
        // March" to false.
        val parsed = listOf("1990-03-14", "--03-14", "03-14", "1990/03/14", "/03/14", "03/14", "19900314", "0314", "1990.03.14", "03.14")
            .map { mapper.parseSqlDate(it)!!.let { d -> d.date to d.hasYear } }
        val withYear = "14 March 1990" to true
        val withoutYear = "14 March" to false
        assertEquals(listOf(withYear, withoutYear, withoutYear, withYear, withoutYear, withoutYear, withYear, withoutYear, withYear, withoutYear), parsed)
        // Input that is empty or has no digits gives null instead of throwing.
        assertNull(mapper.parseSqlDate(""))
        assertNull(mapper.parseSqlDate("soon"))
    }

    @Test
    fun countsTheDaysUntilTheNextOccurrence() {
        val today = LocalDate.now()
        // Today's day and month count as zero days, not as a whole year.
        assertEquals(0L, mapper.daysUntilBirthdayOrZero(today.format(dayMonth)))
        assertEquals(1L, mapper.daysUntilBirthdayOrZero(today.plusDays(1).format(dayMonth)))
        val yesterday = today.minusDays(1)
        // Yesterday has already passed this year, so its next occurrence falls next year: on 11
        // May 2024 that is 10 May 2025, 364 days away.
        val nextTime = yesterday.withYear(today.year + 1)
        assertEquals(ChronoUnit.DAYS.between(today, nextTime), mapper.daysUntilBirthdayOrZero(yesterday.format(dayMonth)))
        val firstOfMarch = LocalDate.of(2024, 3, 1)
        // 1 March falls this year unless today is past it, and then next year; on 1 March itself
        // isAfter is false, so the count is 0.
        val next = firstOfMarch.withYear(if (today.isAfter(firstOfMarch.withYear(today.year))) today.year + 1 else today.year)
        // The expected count uses only the month and day, so the 2024 in the calendar must not
        // change the result.
        assertEquals(ChronoUnit.DAYS.between(today, next), mapper.daysUntilBirthday(java.util.GregorianCalendar(2024, java.util.Calendar.MARCH, 1)))
        // A night the clocks go forward takes no day off either count.
        assertWholeDaysAcrossDst { mapper.daysUntilBirthday(it) }
        // The same check runs through the text path, with the calendar formatted as "dd MMMM".
        assertWholeDaysAcrossDst { mapper.daysUntilDate(java.text.SimpleDateFormat("dd MMMM", Locale.US).format(it.time)) }
    }

    @Test
    fun resolvesAgeAndZodiacWhenTheYearIsKnown() {
        clearStore()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.copyToRealmOrUpdate(person("p1", "ann", phones = listOf("111"))) }
            val today = LocalDate.now()
            // Born 30 years before the date three days from now, the person is 29 today; expecting
            // 30 shows that age is the one reached at the coming birthday.
            val born = today.plusDays(3).minusYears(30)
            val event = EventEntry(id = "e1", contactId = "p1", type = 3, personName = "ann", repeating = true,
                date = born.format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.US)))
            val detail = mapper.resolveContact(realm, event).source!!
            assertEquals(30, detail.age)
            // The expected sign indexes the enum by the year's offset from 1984 modulo 12. For
            // example, 1990 gives 6, which is HORSE, as the zodiac test below also expects.
            assertEquals(ChineseZodiac.values()[Math.floorMod(born.year - 1984, 12)], detail.chineseZodiac)
            assertEquals(listOf("111"), detail.phoneNumbers)
            // A date without a year still gets a western sign from its day and month, but no age
            // and no Chinese sign.
            val noYear = mapper.resolveContact(realm, EventEntry(id = "e2", contactId = "p1", personName = "ann", date = "21 March")).source!!
            assertEquals(listOf(null, ZodiacSign.ARIES, null), listOf(noYear.age, noYear.westernZodiac, noYear.chineseZodiac))
        }
    }

    @Test
    fun zodiacSignsFollowTheirStartDays() {
        // The start days sit on either side of each sign's first day, and the Capricorn range runs
        // across the new year from 22 December to 19 January.
        assertEquals(listOf(ZodiacSign.PISCES, ZodiacSign.ARIES, ZodiacSign.CAPRICORN, ZodiacSign.CAPRICORN, ZodiacSign.AQUARIUS),
            listOf("20 March", "21 March", "22 December", "19 January", "20 January").map { ZodiacSign.fromDate(it, "dd MMMM") })
        assertEquals(listOf(ChineseZodiac.RAT, ChineseZodiac.PIG, ChineseZodiac.HORSE),
            listOf("01 June 1984", "01 June 1983", "01 June 1990").map { ChineseZodiac.fromDate(it, "dd MMMM yyyy") })
    }

    @Test
    fun mergeKeepsTheFacebookThenThePhoneContact() {
        val phone = person("p1", "Ann", SyncType.PHONE, listOf("111"), emptyList(), "e1" to "07 March 1990")
        val facebook = person("f1", "Ann Lee", SyncType.FACEBOOK, listOf("222"), emptyList(), "e2" to "09 May")
        val google = person("g1", "", SyncType.GOOGLE, listOf("111", "333"), listOf("a@x.org"))
        assertEquals("f1", mapper.mergeContact(phone, facebook).id)
        // The Facebook person wins whichever argument comes first.
        assertEquals("f1", mapper.mergeContact(facebook, phone).id)
        // Between Google and phone the phone person keeps its id and name, the shared "111"
        // appears once, and the Google e-mail is carried over.
        val merged = mapper.mergeContact(google, phone)
        assertEquals(listOf("p1", "Ann"), listOf(merged.id, merged.name))
        assertEquals(listOf("111", "333"), merged.phones!!.map { it.number })
        assertEquals(listOf("a@x.org"), merged.emails!!.map { it.email })
    }

    @Test
    fun importedContactsMergeWithAppContactsSharingAPhoneOrEmail() {
        clearStore()
        Realm.getDefaultInstance().use { realm ->
            val app = person("p1", "Ann", SyncType.PHONE, listOf("111"), emptyList(), "e1" to "07 March 1990")
            realm.executeTransaction { it.copyToRealmOrUpdate(app) }
            // g1 shares phone "111" with the stored p1, while g2 shares nothing.
            val imported = mutableListOf(person("g1", "Ann L", SyncType.GOOGLE, listOf("111"), emptyList(), "e2" to "09 May"),
                person("g2", "Bob", SyncType.GOOGLE, listOf("999")))
            val result = mapper.mergeContacts(realm, imported, mutableListOf(realm.copyFromRealm(app)))
            // g1 folds into p1, with p1's event first and g1's after it, and g2 passes through on
            // its own.
            assertEquals(listOf("p1", "g2"), result.map { it.id })
            assertEquals(listOf("e1", "e2"), result[0].events!!.map { it.id })
            // The saved p1 is gone from the store after the call, even though it was written
            // above.
            assertNull(realm.where(com.calrera.bdayreminder.model2.Person2::class.java).findFirst())
        }
    }
}
