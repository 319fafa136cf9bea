/*
 * Serves as the base class for the import service tests. Before each test it empties the Person2,
 * EventEntry, Phone and EmailEntry tables, registers itself on the default EventBus and places a
 * widget. Subclasses call runService to run a service to completion, then check the collected
 * results with assertProgress and the stored data with persons and widgetRows.
 */
package com.calrera.bdayreminder.services

import android.app.IntentService
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.model2.Phone
import com.calrera.bdayreminder.sync.SyncResult
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.ui.widget.AlfredAppWidgetProvider
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.Collections

/**
 * Runs an import service as the system does (started with its callers' intent, the work done on the
 * service's own thread) and collects the SyncResults it posts on EventBus. A home-screen widget is
 * placed, so the widget update after an import draws it.
 */
abstract class ImportServiceTest {
    protected val app = RuntimeEnvironment.getApplication()
    /**
     * The list is synchronized because onSync runs on whichever thread posts the result, and that
     * may be the service's worker thread rather than the test thread.
     */
    protected val results: MutableList<SyncResult> = Collections.synchronizedList(mutableListOf())
    private var widgetId = 0

    @Subscribe
    fun onSync(result: SyncResult) {
        results.add(result)
    }

    @Before
    fun setUpImport() {
        getRealmInstance().use { realm ->
            realm.executeTransaction { r ->
                r.where(Person2::class.java).findAll().deleteAllFromRealm()
                r.where(EventEntry::class.java).findAll().deleteAllFromRealm()
                r.where(Phone::class.java).findAll().deleteAllFromRealm()
                r.where(EmailEntry::class.java).findAll().deleteAllFromRealm()
            }
        }
        EventBus.getDefault().register(this)
        // The widget id is kept so that widgetRows can find this widget's view.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AlfredAppWidgetProvider::class.java, R.layout.widget_events)
    }

    @After
    fun tearDownImport() {
        // The default EventBus is process-wide, so without this unregister the instance would keep
        // collecting the results of later tests.
        EventBus.getDefault().unregister(this)
    }

    protected fun <T : IntentService> runService(service: Class<T>, intent: Intent) {
        // IntentService queues the intent on its own looper in onStartCommand. Idling that looper,
        // reached through the private mServiceLooper field, runs onHandleIntent synchronously.
        // destroy comes last because IntentService quits that looper in onDestroy, which would
        // drop any work not yet handled.
        val controller = Robolectric.buildService(service, intent).create().startCommand(0, 1)
        shadowOf(ReflectionHelpers.getField<Looper>(controller.get(), "mServiceLooper")).idle()
        controller.destroy()
    }

    protected fun persons(): List<Person2> =
            getRealmInstance().use { it.copyFromRealm(it.where(Person2::class.java).findAll()) }.sortedBy { it.name }

    /**
     * Counts the children of the widget's root view.
     */
    protected fun widgetRows() = (shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId) as ViewGroup).childCount

    /** The whole progress of one import: connecting, connected with the total, one step each, the end. */
    protected fun assertProgress(type: SyncType, total: Int, end: SyncStatus, message: String) {
        // For total 2, the expected pairs are (CONNECTING, 0), (CONNECTED, 2), (DOWNLOADING, 1),
        // (DOWNLOADING, 2) and (end, 0).
        val expected = listOf(SyncStatus.CONNECTING to 0, SyncStatus.CONNECTED to total) +
                (1..total).map { SyncStatus.DOWNLOADING to it } + listOf(end to 0)
        assertEquals(expected, results.map { it.status to it.progress })
        // Every result must carry the same type.
        assertEquals(listOf(type), results.map { it.type }.distinct())
        assertEquals(message, results.last().message)
    }
}
