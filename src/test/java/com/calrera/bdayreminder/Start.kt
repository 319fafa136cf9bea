/*
 * Robolectric test that boots the app's entry activity and follows any chain of activities that
 * finish while starting another. It then saves the final screen as target/start.png.
 */
package com.calrera.bdayreminder

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of starting the app (see README): the MAIN/LAUNCHER activity, or the one the property
 * "activity" names, run to resumed, followed into the activity it starts as it finishes; its window as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // A name starting with a dot is taken as relative to the package name. Without the
        // property, single() fails unless exactly one launcher activity exists.
        val name = System.getProperty("activity")?.let { if (it.startsWith(".")) app.packageName + it else it }
                ?: app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
        var intent = Intent(launcher).setClassName(app, name)
        var activity: Activity
        do {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Runs the work posted during start-up, so a finish or startActivity made from a
            // posted task is seen before the check.
            shadowOf(Looper.getMainLooper()).idle()
            // Only a finishing activity is followed; one that stays open is the final screen even
            // if it started another.
            val next = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
            if (next != null) intent = next
        } while (next != null)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path, resolved against the test's working directory.
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.name} resumed: ${out.absolutePath}")
    }
}
