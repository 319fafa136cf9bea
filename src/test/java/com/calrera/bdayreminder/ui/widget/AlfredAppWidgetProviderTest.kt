/*
 * Seeds the default Realm with two people, one whose event is today and one whose event is five
 * days later. It then adds a widget through Robolectric's AppWidgetManager shadow, runs
 * AlfredAppWidgetProvider.update and reads back every text in the widget's view tree. The test
 * expects the today entry first, even though it was stored second.
 */
package com.calrera.bdayreminder.ui.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.data.realm.clearStore
import com.calrera.bdayreminder.data.realm.person
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AlfredAppWidgetProviderTest {

    /**
     * Collects texts depth-first in child order, so the indexes asserted below follow the layout's
     * order of views; views that are not text give nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun updatePutsTheNextEventsOnTheWidgets() {
        // Empties the store first so that people saved by other tests cannot appear among the
        // widget's entries.
        clearStore()
        val ctx = RuntimeEnvironment.getApplication()
        // Events are stored as day and month with no year, e.g. "05 March".
        val day = DateTimeFormatter.ofPattern("dd MMMM", Locale.US)
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.copyToRealmOrUpdate(person("p1", "Later Guy", events = *arrayOf("e1" to LocalDate.now().plusDays(5).format(day))))
                it.copyToRealmOrUpdate(person("p2", "Today Girl", events = *arrayOf("e2" to LocalDate.now().format(day))))
            }
        }
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidget(AlfredAppWidgetProvider::class.java, R.layout.widget_events)
        AlfredAppWidgetProvider.update(ctx)
        val shown = texts(widgets.getViewFor(id))
        assertEquals(listOf("Today Girl", "Later Guy"), listOf(shown[0], shown[2]))
        // Only the text before the last " · " is compared, so whatever the widget appends after it
        // does not affect the test.
        assertEquals("Birthday · Today", shown[1].substringBeforeLast(" · "))
    }
}
