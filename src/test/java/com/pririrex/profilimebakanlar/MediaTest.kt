/*
 * Covers the media screens: profile buttons that open stories and highlights, story download and
 * video playback, the highlights list and the downloads list. Each test logs in or writes files
 * first, then waits on what the screen shows.
 */
package com.pririrex.profilimebakanlar

import android.content.Intent
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.google.android.exoplayer2.ui.PlayerView
import com.pririrex.profilimebakanlar.view.activities.BaseActivity
import com.pririrex.profilimebakanlar.view.activities.DownloadedFilesActivity
import com.pririrex.profilimebakanlar.view.activities.HighlightActivity
import com.pririrex.profilimebakanlar.view.activities.MainActivity
import com.pririrex.profilimebakanlar.view.activities.StoryViewActivity
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MediaTest : AppTest() {
    @Test
    fun profileShowsTheUserAndOpensStoriesAndHighlights() {
        login()
        val main = launch(MainActivity::class.java)
        val host = main.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        // Navigates straight to the profile with a user argument for account 2.
        host.navController.navigate(R.id.userProfileFragment2, bundleOf("user" to InstaUserMetadataModel(2, "two", "Two Person")))
        waitFor { texts(main.window.decorView).containsAll(listOf("two", "Two Person")) }
        for ((button, screen) in listOf(R.id.btn_stories to StoryViewActivity::class.java, R.id.btn_highlights to HighlightActivity::class.java)) {
            main.findViewById<android.view.View>(button).performClick()
            val intent = started(main)
            assertEquals(screen.name, intent.component?.className)
            // Both screens get the profile's user id as the userId extra.
            assertEquals(2L, intent.getLongExtra("userId", 0))
        }
    }

    @Test
    fun storyDownloadsItsMediaOnceThenSaysItIsSaved() {
        login()
        val story = Intent(app, StoryViewActivity::class.java).putExtra("userId", 1L)
        launch(StoryViewActivity::class.java, story)
        val saved = File(BaseActivity.downloadFolder(app), "p.png")
        // The story's image is p.png, written as three bytes in resetApp, so a length of 3 marks a
        // complete copy.
        waitFor { saved.length() == 3L }
        launch(StoryViewActivity::class.java, story)
        // A second launch of the same story finds the file already saved and shows the
        // already-downloaded toast.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.file_already_downloaded_warning) }
        // User 10's story is a video (media_type 2), and its playback is seen as a PlayerView
        // first in the container with playWhenReady set.
        world(more = """,{"pk":10,"username":"ten","stories":[{"pk":11,"media_type":2,"video_url":"p.png","video_duration":4}]}""")
        val video = launch(StoryViewActivity::class.java, Intent(app, StoryViewActivity::class.java).putExtra("userId", 10L))
        waitFor { (video.findViewById<ViewGroup>(R.id.container).getChildAt(0) as? PlayerView)?.player?.playWhenReady == true }
    }

    @Test
    fun highlightsListTheUsersTitles() {
        login()
        val highlights = launch(HighlightActivity::class.java, Intent(app, HighlightActivity::class.java).putExtra("userId", 1L))
        waitFor { "Trip" in texts(highlights.window.decorView) }
    }

    @Test
    fun downloadsListTheSavedFiles() {
        // Written straight into the download folder, so the list needs no download first.
        File(BaseActivity.downloadFolder(app), "clip.mp4").writeText("x")
        val downloads = launch(DownloadedFilesActivity::class.java)
        waitFor { "clip.mp4" in texts(downloads.window.decorView) }
    }
}
