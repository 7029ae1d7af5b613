/*
 * Walks the app from SplashActivity through every activity that starts the next one, printing each
 * screen's visible text. It asserts nothing and ends at the first screen that starts nothing.
 */
package com.pririrex.profilimebakanlar

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pririrex.profilimebakanlar.view.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: plays the host's part, launching SplashActivity and each activity the running one starts. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        var intent: Intent? = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        while (intent != null) {
            // The started intent must name its component, because the next activity class is
            // loaded from it by name.
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = null
            // Up to 100 passes of 50 ms, about five seconds, for the screen to start another. If
            // none comes, intent stays null and the walk stops after this print.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                intent = shadowOf(activity).nextStartedActivity
                if (intent != null) break
                Thread.sleep(50)
            }
            println(type.simpleName + ": " + texts(activity.window.decorView).joinToString(" | "))
        }
    }

    /**
     * Only visible views count, and a hidden group hides all of its children; blank texts are
     * dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
