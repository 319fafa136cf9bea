/*
 * Tests CalendarActivity on a fixed small screen, with events written to the default Realm. The
 * title and list follow the shown month, days with events get dots and today is bold. Tapping a
 * day scrolls the list, the today action returns to today, and a result from the detail screen
 * reloads the month. Rx IO work is made immediate, and computation work runs on a TestScheduler.
 * Day cells are found by walking the view tree and read reflectively. Each test launches the
 * activity through one controller, which tearDown pauses, stops and destroys.
 */
package com.calrera.bdayreminder.ui.calendar

import android.app.Activity
import android.graphics.Typeface
import android.os.Looper.getMainLooper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.ui.detail.DetailActivity
import com.calrera.bdayreminder.widget.LetterIconFactory
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import rx.schedulers.TestScheduler
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class CalendarActivityTest {
    private val realm = Realm.getDefaultInstance()
    /**
     * Time on this scheduler moves only through advanceTimeBy, so delayed computation work waits
     * until a test advances it.
     */
    private val computation = TestScheduler()
    private val controller = Robolectric.buildActivity(CalendarActivity::class.java)

    @Before
    fun setUp() {
        realm.executeTransaction { r ->
            r.where(EventEntry::class.java).findAll().deleteAllFromRealm()
            r.where(Person2::class.java).findAll().deleteAllFromRealm()
        }
        // Set before launch, so the subscriptions the activity makes use these schedulers.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        RxJavaHooks.setOnComputationScheduler { computation }
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        RxJavaHooks.reset()
        // shouldUpdateList is static on SettingsStore, so resetting it keeps one test's value out
        // of the next.
        SettingsStore.shouldUpdateList = false
    }

    /** A day of this month (or of the month [monthOffset] away). */
    private fun day(d: Int, monthOffset: Int = 0): Calendar = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, monthOffset); set(Calendar.DAY_OF_MONTH, d)
    }

    /**
     * Writes Person2 p<n> with a single birthday event e<n>, whose date is "dd MMMM" and whose
     * dayOfYear comes from the given calendar. The tests keep days at 28 or below, so day() never
     * rolls into the following month.
     */
    private fun store(n: Int, date: Calendar, name: String = "Person $n") {
        val event = EventEntry(id = "e$n", contactId = "p$n", date = SimpleDateFormat("dd MMMM", Locale.US).format(date.time),
                type = 3, name = "Birthday", personName = name, dayOfYear = date.get(Calendar.DAY_OF_YEAR))
        realm.executeTransaction { it.copyToRealmOrUpdate(Person2(id = "p$n", name = name, events = RealmList(event))) }
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible. idle then
     * runs the main-looper work that loading posts.
     */
    private fun launch(): CalendarActivity = controller.setup().get().also { idle() }

    /**
     * Advances the main looper by two seconds so that delayed UI tasks run as well.
     */
    private fun idle() = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))

    private val CalendarActivity.calendar get() = findViewById<MaterialCalendarView>(R.id.monthCalendar)!!
    private val CalendarActivity.list get() = findViewById<RecyclerView>(R.id.listCalendarEvents)!!
    private val CalendarActivity.adapter get() = list.adapter as CalendarAdapter

    /**
     * Recursively collects every view whose class is simply named DayView and treats each one as a
     * TextView day cell.
     */
    private fun dayViews(v: View): List<TextView> = when {
        v.javaClass.simpleName == "DayView" -> listOf(v as TextView)
        v is ViewGroup -> (0 until v.childCount).flatMap { dayViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * getDate is called reflectively to read the CalendarDay a cell stands for.
     */
    private fun TextView.date() = javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(this) as CalendarDay

    /**
     * Returns the days whose text carries at least one span of the given class, such as DotSpan
     * for days with events.
     */
    private fun CalendarActivity.daysWith(span: Class<*>) = dayViews(calendar)
            .filter { (it.text as? Spanned)?.getSpans(0, it.text.length, span)?.isNotEmpty() == true }.map { it.date() }.toSet()

    /**
     * Creates and binds a holder directly with view type 0, so a row can be inspected or clicked
     * whether or not the RecyclerView has laid it out.
     */
    private fun row(activity: CalendarActivity, position: Int): View =
            activity.adapter.createViewHolder(activity.list, 0).also { activity.adapter.onBindViewHolder(it, position) }.itemView

    @Test
    fun showsTheMonthTitleDotsTodayAndTheMonthsEvents() {
        // Stores three events this month, out of order, and one next month.
        listOf(28, 1, 15).forEach { store(it, day(it)) }
        store(40, day(10, 1))
        val activity = launch()

        assertEquals(SimpleDateFormat("MMMM yyyy", Locale.US).format(Calendar.getInstance().time), activity.supportActionBar!!.title)
        // The list holds only this month's events, in day order, regardless of storing order.
        assertEquals(listOf("e1", "e15", "e28"), activity.adapter.events.map { it.id })
        assertEquals(listOf(1, 15, 28).map { CalendarDay.from(day(it)) }.toSet(), activity.daysWith(DotSpan::class.java))
        val bold = dayViews(activity.calendar).filter { v ->
            (v.text as? Spanned)?.getSpans(0, v.text.length, StyleSpan::class.java)?.any { it.style == Typeface.BOLD } == true
        }
        // Only today's cell carries a bold StyleSpan.
        assertEquals(setOf(CalendarDay.today()), bold.map { it.date() }.toSet())

        val first = row(activity, 0)
        // The row date shows the day and weekday as "dd EEE".
        assertEquals(SimpleDateFormat("dd EEE", Locale.US).format(day(1).time), first.findViewById<TextView>(R.id.listCalDate)!!.text.toString())
        assertEquals("Person 1", first.findViewById<TextView>(R.id.listCalPersonName)!!.text.toString())
        assertEquals("Birthday", first.findViewById<TextView>(R.id.listCalEventName)!!.text.toString())
        assertTrue(first.findViewById<ImageView>(R.id.listCalEventIcon)!!.drawable is LetterIconFactory)
    }

    @Test
    fun changingMonthReloadsTitleListAndDots() {
        store(1, day(5))
        store(2, day(12, 1))
        val activity = launch()

        activity.calendar.goToNext()
        // Lets the month change be handled before the checks.
        idle()

        assertEquals(SimpleDateFormat("MMMM yyyy", Locale.US).format(day(1, 1).time), activity.supportActionBar!!.title)
        assertEquals(listOf("e2"), activity.adapter.events.map { it.id })
        assertTrue(CalendarDay.from(day(12, 1)) in activity.daysWith(DotSpan::class.java))
    }

    @Test
    fun tappingADateScrollsTheListToIt() {
        (1..20).forEach { store(it, day(it)) }
        val activity = launch()

        dayViews(activity.calendar).first { it.date() == CalendarDay.from(day(12)) }.performClick()
        // The scroll after a tap waits on the computation scheduler, so nothing moves until 500 ms
        // of its time pass.
        computation.advanceTimeBy(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        idle()

        // There is one event per day from day 1, so day 12's event sits at position 11.
        assertEquals(11, (activity.list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun todayItemJumpsBackToToday() {
        val activity = launch()
        activity.calendar.goToNext()
        idle()

        val today = activity.findViewById<Toolbar>(R.id.calendar_toolbar)!!.menu.findItem(R.id.action_today).actionView!!
        // The today action view shows today's day of month.
        assertEquals(CalendarDay.today().day.toString(), today.findViewById<TextView>(R.id.itemToday)!!.text.toString())
        today.performClick()
        idle()

        assertEquals(CalendarDay.today(), activity.calendar.selectedDate)
        assertEquals(CalendarDay.today().month, activity.calendar.currentDate.month)
    }

    @Test
    fun tappingAnEventOpensItsDetailAndAChangeThereReloadsTheMonth() {
        listOf(3, 15, 27).forEach { store(it, day(it)) }
        val activity = launch()

        // Row 1 is the day-15 event, because the rows are in day order 3, 15, 27.
        row(activity, 1).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DetailActivity::class.java.name, started.intent.component!!.className)
        assertEquals("e15", started.intent.getStringExtra("newEventId"))
        // The detail opens for a result with request code 4444 and receives the event id under
        // newEventId.
        assertEquals(4444, started.requestCode)

        // The detail screen deletes the event and returns that the list must update.
        realm.executeTransaction { it.where(EventEntry::class.java).equalTo(EventEntry.ID, "e15").findAll().deleteAllFromRealm() }
        SettingsStore.shouldUpdateList = true
        // Delivers RESULT_OK for the started intent. With shouldUpdateList true, the list and the
        // dots lose the deleted event.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()

        assertEquals(listOf("e3", "e27"), activity.adapter.events.map { it.id })
        assertEquals(setOf(3, 27).map { CalendarDay.from(day(it)) }.toSet(), activity.daysWith(DotSpan::class.java))
    }
}
