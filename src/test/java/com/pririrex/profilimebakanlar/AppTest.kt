/*
 * Shared base for the Robolectric tests. Before every test, resetApp clears state that outlives a
 * single test in the process: WorkManager's singletons and the app-wide loading LiveData. It also
 * reports a validated network, turns paid purchases off and writes the world file whose path the
 * instagram.world property carries. The helpers log in and refresh synchronously, and waitFor
 * drives the main looper until a condition holds, which started and dialog build on.
 */
package com.pririrex.profilimebakanlar

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.huawei.hms.iap.Iap
import com.pririrex.profilimebakanlar.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import java.io.File
import java.nio.file.Files
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs the app under Robolectric on a small Instagram world that each test may change. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val repo get() = InstalibSDK.repository
    val storage get() = AppStorageProvider.storage()
    /**
     * JUnit makes a new instance for each test, so each test gets its own directory and world
     * file.
     */
    private val dir = Files.createTempDirectory("world").toFile()

    @Before
    fun resetApp() {
        // Clearing both static instances makes the next WorkManager.getInstance build one for this
        // test's application instead of returning one left from an earlier test.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // The loading state lives as long as the process: back to "never set", as at a start.
        fun field(name: String) = LiveData::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("mData").set(BaseActivity.loadingState(), field("NOT_SET").get(null))
        field("mVersion").set(BaseActivity.loadingState(), -1)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network reports a validated capability, so code that checks for a working
        // connection finds one.
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        Iap.paidForTest = false
        storage.storeBoolean("LanguageChange", false) // as SplashActivity leaves it before MainActivity opens
        // Three bytes, so MediaTest can tell a finished copy of the story image by its length of
        // 3.
        File(dir, "p.png").writeBytes(byteArrayOf(1, 2, 3))
        world()
    }

    /** Me (1) is followed by [followers] and follows [following]; 2 likes and comments on P1, 3 likes it; 2 and 5 saw my story. */
    fun world(followers: String = "2,3,6,7", following: String = "2,4", password: String = "pw", six: String = "", seven: String = "", more: String = "") {
        File(dir, "world.json").writeText(
            """{"users":[{"pk":1,"username":"me","full_name":"Me","password":"$password","profile_pic_url":"p.png",
            "followers":[$followers],"following":[$following],"media":[{"shortcode":"P1","image_url":"p.png","likers":[2,3],"commenters":[2]}],
            "stories":[{"pk":9,"media_type":1,"image_url":"p.png","viewers":[2,5]}],"highlights":[{"title":"Trip"}]},
            {"pk":2,"username":"two","password":"pw","followers":[1],"following":[1]},{"pk":3,"username":"three"},
            {"pk":4,"username":"four"},{"pk":5,"username":"five"},{"pk":6,"username":"six"$six},
            {"pk":7,"username":"seven"$seven},{"pk":8,"username":"eight"}$more]}"""
        )
        System.setProperty("instagram.world", File(dir, "world.json").path)
    }

    /**
     * Always uses password pw, so it fails against a world whose password was changed beforehand.
     */
    fun login(username: String = "me") = repo.login(username, "pw").also { BaseActivity.setCurrentUser(repo.saveAppUser(it)) }

    fun refresh() = repo.run { refreshFriendship(); refreshMedia(); refreshStories(); refreshStats() }

    /**
     * The looper is idled before each check so that posted LiveData values and UI work run. A
     * condition that already holds returns after one idle; after 20 seconds the check fails with
     * timed out.
     */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * True when no work tagged AllWorkers is pending or running, including when there is none.
     */
    fun workDone() = WorkManager.getInstance(app).getWorkInfosByTag("AllWorkers").get().all { it.state.isFinished }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so a second call waits for the following
     * start.
     */
    fun started(activity: Activity): Intent {
        var intent: Intent? = null
        waitFor { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    fun dialog(manager: FragmentManager, tag: String): DialogFragment {
        waitFor { manager.findFragmentByTag(tag) != null }
        return manager.findFragmentByTag(tag) as DialogFragment
    }

    /**
     * Unlike texts in AppStart, hidden views and blank texts are kept.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
