/*
 * Runs the first data analysis for the signed-in user and shows its progress before moving on to
 * MainActivity. On the first visit for a user id, it chains four background WorkManager jobs
 * (friendship, media, stories, stats) and stores their ids and a per-user started flag in
 * AppStorageProvider. A WorkManager observer on the "AllWorkers" tag turns running jobs into
 * status strings in statusMessages. A self-rescheduling timer shows those strings one at a time.
 * When no tagged job is running or enqueued, it stores completion keys and, after a short delay,
 * replaces the task with MainActivity.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.transition.TransitionManager
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pririrex.profilimebakanlar.AppStorageProvider
import com.pririrex.profilimebakanlar.R
import com.pririrex.profilimebakanlar.utils.loadImage
import com.pririrex.profilimebakanlar.workmanager.RefreshMediaWorkManager
import com.pririrex.profilimebakanlar.workmanager.RefreshStoriesWorkManager
import com.pririrex.profilimebakanlar.workmanager.RefreshUserFriendshipWorkManager
import com.pririrex.profilimebakanlar.workmanager.RefreshUserStatsWorkManager
import java.util.Collections
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.pririrex.profilimebakanlar.ui.widget.FadingTextView
import com.pririrex.profilimebakanlar.ui.widget.PulseView

class InitialAnalyzeActivity : BaseActivity() {
    private val pulseView by lazy { findViewById<PulseView>(R.id.pulseView) }
    private val imageViewProfile by lazy { findViewById<ImageView>(R.id.imageViewProfile) }
    private val txt_user_welcome by lazy { findViewById<TextView>(R.id.txt_user_welcome) }
    private val fadingTextView by lazy { findViewById<FadingTextView>(R.id.fadingTextView) }
    private val text_container by lazy { findViewById<ViewGroup>(R.id.text_container) }
    /**
     * Synchronized because timer threads and the main-thread observer both add to it, and the
     * ticker's background thread removes from it.
     */
    val statusMessages: MutableList<String> = Collections.synchronizedList(ArrayList())


    // Shows the oldest queued status message and reschedules itself every 3 seconds until the
    // activity is destroyed
    fun startStatusTicker() {
        // Each tick creates a new java.util.Timer, so the run body executes on that timer's
        // background thread, not on the UI thread.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (statusMessages.size > 0) {
                    var message = statusMessages.first()
                    statusMessages.removeFirst()
                    // The view can only be changed on the main thread, so the message is posted
                    // there.
                    runOnUiThread {
                        fadingTextView.showText(message)
                    }
                }
                // The isDestroyed check is the only thing that ends the chain, and it does so
                // whether or not a message was shown.
                if (!isDestroyed) startStatusTicker()
            }

        }, 3000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_initial_analyze)
        pulseView.startPulse()
        imageViewProfile.loadImage(
            appUser?.profilePictureUrl
        )
        // The key is built from the user id. If appUser is null, the template gives
        // "null_IsInitStarted".
        var isInitStarted =
            AppStorageProvider.storage().getBoolean("${appUser?.userId}_IsInitStarted", false)
        // Clears records of work that has already finished before new requests are built.
        WorkManager.getInstance(this).pruneWork()
        // Every job below waits until a network connection is available.
        val workConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // Removes any comma from the greeting resource before adding the name. For example, a
        // greeting of "Hi," with the name Ann gives "Hi Ann".
        txt_user_welcome.text = "${getString(R.string.hello).replace(",", "")} ${appUser?.fullName}"
        // The ticker starts before any message is queued, so the first messages appear on its next
        // 3-second tick.
        this.startStatusTicker()
        // Jobs are enqueued only when this user has no started flag. A return visit during a run
        // only observes the existing work.
        if (!isInitStarted) {
            // "AllWorkers" is the tag the observer watches. The RunningTaskFor* tags choose the
            // status message, so the stats job, which has none, never produces one.
            var friendshipWork = OneTimeWorkRequest.Builder(RefreshUserFriendshipWorkManager::class.java)
                .setConstraints(workConstraints).addTag("AllWorkers").addTag("MainDataWorkers")
                .addTag("RunningTaskForFollowers").build()
            var mediaWork = OneTimeWorkRequest.Builder(RefreshMediaWorkManager::class.java)
                .setConstraints(workConstraints).addTag("AllWorkers").addTag("MainDataWorkers")
                .addTag("RunningTaskForMedia").build()
            var storyWork = OneTimeWorkRequest.Builder(RefreshStoriesWorkManager::class.java)
                .setConstraints(workConstraints).addTag("AllWorkers").addTag("MainDataWorkers")
                .addTag("RunningTaskForStory").build()
            var statWork = OneTimeWorkRequest.Builder(RefreshUserStatsWorkManager::class.java)
                .setConstraints(workConstraints).addTag("AllWorkers").addTag("OtherWorkers").build()

            // Each request's UUID is persisted under a fixed key before the chain is enqueued.
            AppStorageProvider.storage().storeObject("RunningTaskForMedia", mediaWork.id)
            AppStorageProvider.storage().storeObject("RunningTaskForFollowers", friendshipWork.id)
            AppStorageProvider.storage().storeObject("RunningTaskForStory", storyWork.id)
            AppStorageProvider.storage().storeObject("RunningTaskForStats", statWork.id)

            // The chain starts 2 s later. Friendship, media, stories and stats run in that order,
            // and each one starts only after the previous job succeeds.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    statusMessages.add(getString(R.string.analyzer_start))
                    WorkManager.getInstance(this@InitialAnalyzeActivity).beginWith(friendshipWork)
                        .then(mediaWork).then(storyWork).then(statWork).enqueue()
                }
            }, 2000)
            // The flag is written right away, not when the 2 s timer fires, so a recreated
            // activity in that window does not build a second chain.
            AppStorageProvider.storage().storeBoolean("${appUser?.userId}_IsInitStarted", true)
        }


        // This fires at 3 s, after the 2 s enqueue timer, so the observer attaches once the chain
        // already exists.
        Timer().schedule(object : TimerTask() {
            override fun run() {

                // LiveData.observe must be called on the main thread, as must the view changes.
                runOnUiThread {
                    TransitionManager.beginDelayedTransition(text_container)
                    fadingTextView.visibility = View.VISIBLE
                    WorkManager.getInstance(this@InitialAnalyzeActivity)
                        .getWorkInfosByTagLiveData("AllWorkers")
                        .observe(this@InitialAnalyzeActivity, object : Observer<List<WorkInfo>> {
                            override fun onChanged(t: List<WorkInfo>?) {
                                // Only RUNNING and ENQUEUED count. Chained jobs still waiting on a
                                // predecessor are BLOCKED, and finished ones are SUCCEEDED, FAILED
                                // or CANCELLED, so all of these are excluded.
                                val activeWork = t?.filter {
                                    it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED
                                }
                                activeWork?.let {
                                    for (obj in it) {
                                        var status = obj.state
                                        // Every emission that finds a job running queues that
                                        // job's message again, so the same text can appear more
                                        // than once.
                                        if (status == WorkInfo.State.RUNNING) {
                                            // The when takes the first matching tag. Each job
                                            // carries at most one RunningTaskFor* tag.
                                            when {
                                                obj.tags
                                                    .contains("RunningTaskForFollowers") ->
                                                    statusMessages.add(getString(R.string.analyzer_followers))
                                                obj.tags
                                                    .contains("RunningTaskForMedia") ->
                                                    statusMessages.add(getString(R.string.analyzer_posts))
                                                obj.tags
                                                    .contains("RunningTaskForStory") ->
                                                    statusMessages.add(getString(R.string.analyzer_stories))
                                            }
                                        }
                                    }

                                    // An empty list means no tagged job is running or enqueued.
                                    // This includes a chain that ended in failure or cancellation,
                                    // and the case where no tagged work exists at all.
                                    if (it.isEmpty()) {
                                        statusMessages.add(getString(R.string.analyzer_complete))
                                        // The completed flag is stored, the started flag is
                                        // removed, and the completion time is recorded in epoch
                                        // milliseconds as a string.
                                        AppStorageProvider.storage()
                                            .storeBoolean("${appUser?.userId}_IsInitCompleted", true)
                                        AppStorageProvider.storage()
                                            .remove("${appUser?.userId}_IsInitStarted")
                                        AppStorageProvider.storage()
                                            .storeString(
                                                "${appUser?.userId}_LastSuccessFollowerTask",
                                                Date().time.toString()
                                            )
                                        // The 3 s wait matches the ticker period, giving the
                                        // completion message a tick in which it can be shown
                                        // before the screen changes.
                                        Timer().schedule(object : TimerTask() {
                                            override fun run() {
                                                var i = Intent(
                                                    this@InitialAnalyzeActivity,
                                                    MainActivity::class.java
                                                )
                                                // NEW_TASK with CLEAR_TASK makes MainActivity the
                                                // only activity in a new task, so back does not
                                                // return here.
                                                i.setFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                )
                                                startActivity(i)
                                            }
                                        }, 3000)

                                    }
                                }
                            }
                        })
                }

            }
        }, 3000)

    }
}
