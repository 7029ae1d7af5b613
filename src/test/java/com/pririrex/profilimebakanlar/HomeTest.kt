/*
 * Drives MainActivity's home screen against the default world and changed ones. home logs in
 * unless a user is current, refreshes the repository and waits until the dashboard counts are
 * filled. listed clicks a control and reads user names from the userList dialog on the current nav
 * destination. The tests cover counts, ratio bars, swipe refresh, user lists and profile
 * navigation, the premium gate, buttons to other screens, account switching, the quick follower
 * refresh and logout after a password change.
 */
package com.pririrex.profilimebakanlar

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.huawei.hms.iap.Iap
import com.pririrex.profilimebakanlar.view.activities.BaseActivity
import com.pririrex.profilimebakanlar.view.activities.DownloadedFilesActivity
import com.pririrex.profilimebakanlar.view.activities.IntroNewActivity
import com.pririrex.profilimebakanlar.view.activities.MainActivity
import com.pririrex.profilimebakanlar.view.activities.PostViewActivity
import com.pririrex.profilimebakanlar.view.activities.SettingsActivity
import com.pririrex.profilimebakanlar.workmanager.QuickFollowerRefreshWorkManager
import com.pririrex.profilimebakanlar.workmanager.RefreshUserStatsWorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {
    /**
     * Only these user names are kept from a dialog's texts, which drops titles and counts.
     */
    private val names = setOf("me", "two", "three", "four", "five", "six", "seven", "eight")

    private fun home(): MainActivity {
        // A test that logged in another account first keeps it as the current user.
        if (repo.currentUser == null) login()
        refresh()
        val main = launch(MainActivity::class.java)
        // Both counts having text is taken as the sign that the dashboard's data has arrived.
        waitFor { text(main, R.id.txt_close_account_count).isNotEmpty() && text(main, R.id.txt_followings_count).isNotEmpty() }
        return main
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun navHost(main: MainActivity) = main.supportFragmentManager.primaryNavigationFragment as NavHostFragment
    /**
     * The fragment of the current nav destination; throws if none is set.
     */
    private fun shown(main: MainActivity): Fragment = navHost(main).childFragmentManager.primaryNavigationFragment!!

    /** Clicks the control, reads the user names in the list dialog that opens, and closes it. */
    private fun listed(main: MainActivity, view: View): List<String> {
        val home = shown(main)
        view.performClick()
        val list = dialog(home.childFragmentManager, "userList")
        val users = texts(list.dialog!!.window!!.decorView).filter { it in names }
        list.dismiss()
        // Removes the dismissed dialog at once, so the next listed call cannot find this one under
        // the same userList tag.
        home.childFragmentManager.executePendingTransactions()
        return users
    }

    @Test
    fun dashboardShowsTheAccountAndFollowsLoading() {
        val main = home()
        assertEquals("Hello, Me", text(main, R.id.tv_main_tool_username))
        waitFor { texts(main.findViewById(R.id.recyclerview_dashboard)).containsAll(listOf("Followers", "4")) }
        // In the default world, user 2 follows both ways, 4 is only followed, and 3, 6 and 7 only
        // follow. Of story viewers 2 and 5, only 5 is in neither list. The expected 1, 1, 3, 1
        // match these groups.
        assertEquals(listOf("1", "1", "3", "1"), listOf(R.id.txt_followings_follow_count, R.id.txt_not_followings_count,
            R.id.txt_followers_you_not_follow_count, R.id.txt_profile_viewers_count).map { text(main, it) })
        // Observer count before loading shows, compared with the count after it ends.
        val observers = (main.lifecycle as LifecycleRegistry).observerCount
        // The charging constraint keeps this stats work from finishing in the test, so the loading
        // layout stays up until the work is cancelled.
        val charging = Constraints.Builder().setRequiresCharging(true).build()
        val work = OneTimeWorkRequestBuilder<RefreshUserStatsWorkManager>().setConstraints(charging).addTag("MainDataWorkers").build()
        WorkManager.getInstance(app).enqueue(work)
        waitFor { main.findViewById<View>(R.id.lyt_data_loading).visibility == View.VISIBLE }
        WorkManager.getInstance(app).cancelWorkById(work.id)
        waitFor { main.findViewById<View>(R.id.lyt_data_loading).visibility == View.GONE }
        // What loading's end re-reads leaves no observer behind on the activity.
        waitFor { (main.lifecycle as LifecycleRegistry).observerCount <= observers }
    }

    @Test
    fun ratioBarsWidenASmallShareAndStayEmptyWithoutFollowings() {
        world(followers = "2", following = "2,3,4,5,6,7,8")
        var main = home()
        fun weights() = listOf(R.id.lyt_followings, R.id.lyt_not_followings).map {
            (main.findViewById<View>(it).layoutParams as LinearLayout.LayoutParams).weight
        }
        // One of seven followed users follows back, a share of 1/7 or about 0.14, shown widened as
        // 0.2 with 0.8 for the rest.
        assertEquals(listOf(0.2f, 0.8f), weights())
        world(following = "")
        main = home()
        // With no followings both weights stay 0.
        assertEquals(listOf(0f, 0f), weights())
    }

    @Test
    fun swipeRefreshShowsGainedLostBlockedAndClosedFollowers() {
        val main = home()
        // Followers go from 2, 3, 6, 7 to 8 and 2, so eight is gained. Of those gone, six now
        // blocks me and seven is closed, leaving only three as lost. That puts each of the four
        // counts at 1.
        world(followers = "8,2", six = ""","blocked":[1]""", seven = ""","closed":true""")
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.lyt_swipe)
        // The private listener is read by reflection and called directly, standing in for a swipe
        // gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val counts = listOf(R.id.txt_earned_followers_count, R.id.txt_lost_followers_count, R.id.txt_blockers_count, R.id.txt_close_account_count)
        waitFor { counts.all { text(main, it) == "1" } }
        assertEquals(listOf("eight"), listed(main, main.findViewById(R.id.lyt_gained_users)))
        assertEquals(listOf("three"), listed(main, main.findViewById(R.id.lyt_lost_followers)))
        assertEquals(listOf("seven"), listed(main, main.findViewById(R.id.lyt_closed_followers)))
    }

    @Test
    fun listsShowTheirUsersAndARowOpensTheProfile() {
        val main = home()
        assertEquals(listOf("four"), listed(main, main.findViewById(R.id.lyt_3)))
        assertEquals(setOf("three", "six", "seven"), listed(main, main.findViewById(R.id.lyt_4)).toSet())
        assertEquals(listOf("two"), listed(main, main.findViewById(R.id.lyt_5)))
        val followers = main.findViewById<RecyclerView>(R.id.recyclerview_dashboard)
        // The first dashboard card lists all four default followers.
        assertEquals(setOf("two", "three", "six", "seven"), listed(main, followers.getChildAt(0)).toSet())
        main.findViewById<View>(R.id.lyt_5).performClick()
        val rows = dialog(shown(main).childFragmentManager, "userList").dialog!!.window!!.decorView
        // single() needs exactly one view showing two; its parent row is what takes the click.
        val row = ArrayList<View>().also { rows.findViewsWithText(it, "two", View.FIND_VIEWS_WITH_TEXT) }.single()
        (row.parent as View).performClick()
        waitFor { navHost(main).navController.currentDestination?.id == R.id.userProfileFragment2 }
        assertEquals("two", text(main, R.id.txt_username))
    }

    @Test
    fun premiumGateKeepsBlockersAndViewersClosedUntilPaid() {
        val main = home()
        val home = shown(main)
        // Each call clicks the blockers card and returns the AlertDialog shown under the tag show.
        fun gate(): AlertDialog {
            main.findViewById<View>(R.id.lyt_blockme_followers).performClick()
            return dialog(home.childFragmentManager, "show").dialog as AlertDialog
        }
        // waitFor { true } only idles the main looper once, so the click's effects have run.
        fun choose(button: Int) = gate().getButton(button).performClick().also { waitFor { true } }
        // Positive answers with the no_ad toast. Negative without a purchase leaves premium unset,
        // and with paidForTest it stores premium.
        choose(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.no_ad), ShadowToast.getTextOfLatestToast())
        choose(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(false, storage.getBoolean("IS_USER_PREMIUM", false))
        Iap.paidForTest = true
        choose(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(true, storage.getBoolean("IS_USER_PREMIUM", false))
        // Once premium, the blockers list opens and is empty in the default world, and lyt_6 lists
        // five.
        assertEquals(emptyList<String>(), listed(main, main.findViewById(R.id.lyt_blockme_followers)))
        assertEquals(listOf("five"), listed(main, main.findViewById(R.id.lyt_6)))
    }

    @Test
    fun popularPostOpensPostViewAndEngagedUserOpensProfile() {
        val main = home()
        waitFor { main.findViewById<RecyclerView>(R.id.recyclerview_most_popular_posts).childCount > 0 }
        main.findViewById<RecyclerView>(R.id.recyclerview_most_popular_posts).getChildAt(0).performClick()
        // The intent the home screen started is launched by hand, since Robolectric does not start
        // it.
        val post = launch(PostViewActivity::class.java, started(main))
        // P1 has likers 2 and 3 and commenter 2.
        waitFor { text(post, R.id.txt_count) == "2 likes · 1 comments" }
        waitFor { main.findViewById<RecyclerView>(R.id.recyclerview_most_engagaed_people).childCount > 0 }
        // The first engaged row is two, who liked and commented on P1, while three only liked it.
        main.findViewById<RecyclerView>(R.id.recyclerview_most_engagaed_people).getChildAt(0).performClick()
        waitFor { navHost(main).navController.currentDestination?.id == R.id.userProfileFragment2 }
        assertEquals("two", text(main, R.id.txt_username))
    }

    @Test
    fun buttonsOpenSettingsInsightsSearchAndDownloads() {
        val main = home()
        main.findViewById<View>(R.id.btn_settings).performClick()
        val settings = launch(SettingsActivity::class.java, started(main))
        main.findViewById<View>(R.id.img_download).performClick()
        // Only the downloads intent is checked; that screen is not launched.
        assertEquals(DownloadedFilesActivity::class.java.name, started(main).component?.className)
        main.findViewById<View>(R.id.lyt_insights).performClick()
        // Insights sums the world: four followers, two followings and post P1.
        waitFor { texts(main.window.decorView).any { it.contains("4 followers, 2 following, 1 posts") } }
        // Back to home, waiting for its view before the next click.
        navHost(main).navController.popBackStack()
        waitFor { shown(main).view != null }
        main.findViewById<View>(R.id.img_search_user).performClick()
        waitFor { navHost(main).navController.currentDestination?.id == R.id.searchFragment2 && shown(main).view != null }
        // The search layout is read by position: child 0 must be the query field and child 1 the
        // button.
        val search = shown(main)
        (search.view as ViewGroup).run {
            (getChildAt(0) as EditText).setText("thr")
            (getChildAt(1) as Button).performClick()
        }
        val found = dialog(search.childFragmentManager, "userList")
        assertEquals(listOf("three"), texts(found.dialog!!.window!!.decorView).filter { it in names })
        // The first child of the settings content logs out: Intro opens and the default app user
        // is cleared.
        settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertEquals(IntroNewActivity::class.java.name, started(settings).component?.className)
        assertEquals(null, repo.defaultAppUser)
    }

    @Test
    fun accountSwitchLogsInWithTheChosenAccount() {
        // Two accounts are saved; me logs in last and is current.
        login("two")
        login()
        val main = home()
        main.findViewById<View>(R.id.lyt_profile_photo).performClick()
        val accounts = dialog(shown(main).childFragmentManager, "userChange").dialog as AlertDialog
        // Waits for the list's three rows. Position 0 is two's row, as the check below expects.
        waitFor { accounts.listView.adapter.count == 3 }
        accounts.listView.performItemClick(null, 0, 0)
        assertEquals(MainActivity::class.java.name, started(main).component?.className)
        assertEquals("two", BaseActivity.currentUser()?.userName)
    }

    @Test
    fun quickRefreshStartsOnlyForGrowthBelowAThousand() {
        // Stores lastCount as the previously fetched follower count and opens MainActivity through
        // create and start only. It then counts the quick refresh works under their tag.
        fun quickRefreshes(lastCount: Int): Int {
            login()
            refresh()
            storage.storeInt("LastFetchedFollowerCountKey", lastCount)
            val main = Robolectric.buildActivity(MainActivity::class.java).create().start()
            // The profile that the view asks for arrives first, while loading has ended, as after a restart.
            Thread.sleep(1000)
            BaseActivity.loadingState().value = false
            main.resume().visible()
            // A changed value shows the app has compared and stored the new count.
            waitFor { storage.getInt("LastFetchedFollowerCountKey", 0) != lastCount }
            return WorkManager.getInstance(app).getWorkInfosByTag(QuickFollowerRefreshWorkManager::class.java.name).get().size
        }
        // Four followers against a stored 2.
        assertEquals(1, quickRefreshes(2))
        // Followers become 10 to 1009, with 1000 users added to the world. Against a stored 999,
        // the count of quick refresh works stays 1.
        world(followers = (10..1009).joinToString(","), more = (10..1009).joinToString("") { """,{"pk":$it,"username":"u$it"}""" })
        assertEquals(1, quickRefreshes(999))
    }

    @Test
    fun changedPasswordEndsTheSession() {
        login()
        // The world's password changes after login, so opening MainActivity ends the session:
        // Intro opens with the logout toast.
        world(password = "new")
        val main = launch(MainActivity::class.java)
        assertEquals(IntroNewActivity::class.java.name, started(main).component?.className)
        assertEquals(app.getString(R.string.user_automatically_logout), ShadowToast.getTextOfLatestToast())
    }
}
