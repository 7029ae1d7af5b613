/*
 * Plays a user's stories as a timed sequence, loading the story list by user id from the view
 * model and handing one Momentz item per story, with an inflated image or video view, to Momentz.
 * Momentz calls back into onBindMedia to fill each view, using a fresh ExoPlayer for videos and a
 * PhotoView for images. It also calls onStoryChanged, which turns the current story into a
 * FeedNodeModel and passes it to the download flow. The feedNode field carries that model from
 * onStoryChanged into checkPermissionAndDownload and, after a permission prompt, into
 * onRequestPermissionsResult. The activity's own lifecycle pauses and resumes the Momentz timer
 * and releases the player on stop.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.pririrex.profilimebakanlar.R
import com.pririrex.profilimebakanlar.helper.momentz.Momentz
import com.pririrex.profilimebakanlar.helper.momentz.MomentzCallback
import com.pririrex.profilimebakanlar.helper.momentz.MomentzItem
import com.pririrex.profilimebakanlar.utils.loadImage
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.StoryItemModel
import com.yazilimekibi.instalib.models.UserStoryResponseModel
import android.widget.FrameLayout

class StoryViewActivity : BaseActivity(), MomentzCallback {

    /**
     * Sent with the storage permission request and matched again when the result arrives, so other
     * requests are ignored.
     */
    private val permissionRequestCode = 100
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    /**
     * Replaced every time a video is bound; the previous instance is released first in
     * onBindMedia.
     */
    private var player: SimpleExoPlayer? = null
    private var momentz: Momentz? = null

    /**
     * Set by onStoryChanged and read when the download starts. A download that waited for
     * permission therefore uses whatever story is current when the result comes back.
     */
    private var feedNode: FeedNodeModel? = null
    private var storyItems: List<StoryItemModel>? = null
    private val container by lazy { findViewById<FrameLayout>(R.id.container) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because only one permission is requested. An empty
        // result array yields null, so nothing is downloaded.
        if (requestCode == permissionRequestCode && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            downloadMedia(feedNode, container)
        }
    }

    private fun checkPermissionAndDownload() {
        // Above P and below M the download starts at once. Only on M through P is
        // WRITE_EXTERNAL_STORAGE checked and requested at runtime.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            downloadMedia(feedNode, container)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // The download goes on in onRequestPermissionsResult once the request is granted.
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    permissionRequestCode
                )
            } else downloadMedia(feedNode, container)
        } else {
            downloadMedia(feedNode, container)
        }
    }

    /**
     * Builds a new player and data source factory on each call and stores the player in the field,
     * so the caller must release any earlier player first.
     */
    private fun preparePlayer(
        playerView: PlayerView,
        videoPath: String?,
        momentz: Momentz,
        index: Int
    ) {
        player = SimpleExoPlayer.Builder(this).build()

        val userAgent = Util.getUserAgent(this, "mediaPlayerSample")

        mediaDataSourceFactory = DefaultDataSourceFactory(
            this,
            userAgent
        )
        player?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // The duration is in milliseconds and is cut to whole seconds, so 15400 ms
                    // becomes 15.0. If player is null, 10.0 is used instead.
                    momentz.updateDuration(index, (player?.duration?.div(1000))?.toDouble() ?: 10.0)
                    // Resumes the timer paused in onBindMedia, so a video's progress starts only
                    // once it can play and its length is known. While the screen is paused,
                    // onResume resumes it instead.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) momentz.resume()
                }
            }
        })

        val videoSource: ProgressiveMediaSource =
            ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(videoPath))

        player?.prepare(videoSource, false, false)
        player?.playWhenReady = true
        // Hides the playback controls and makes the shutter transparent, so only the video frame
        // shows while Momentz drives progress.
        playerView.useController = false
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.player = player
        playerView.requestFocus()

    }

    override fun onReleased() {

    }

    override fun onStoryChanged(index: Int) {
        // index must be a valid position in storyItems. The Momentz items are built from the same
        // list in the same order in onCreate, so their indices line up.
        val storyItemModel = storyItems?.get(index)
        val feedModel = FeedNodeModel()
        // media type 1 is an image, anything else is treated as a video
        when (storyItemModel?.getMedia_type()) {
            1 -> {
                // Images use the last candidate URL, while the thumbnail below uses the first
                // candidate.
                feedModel.setSourceUrl(storyItemModel?.getImage_versions2()?.getCandidates()?.lastOrNull()?.getUrl())
            }

            else -> {
                feedModel.setSourceUrl(storyItemModel?.getVideo_versions()?.firstOrNull()?.getUrl())
            }
        }

        when (storyItemModel?.getMedia_type()) {
            1 -> {
                feedModel.set__typename("GraphImage")
            }

            else -> {
                feedModel.set__typename("GraphVideo")
            }
        }

        // If storyItemModel is null, toString on the null pk gives the text "null" as the id.
        feedModel.setId(storyItemModel?.getPk().toString())

        when (storyItemModel?.getMedia_type()) {
            1 -> {
                feedModel.setVideo(false)
            }

            else -> {
                feedModel.setVideo(true)
            }
        }

        feedModel.setThumbnailUrl(storyItemModel?.getImage_versions2()?.getCandidates()?.firstOrNull()?.getUrl())
        feedModel.setUserId(storyItemModel?.getUser()?.getPk())
        feedModel.setUserName(storyItemModel?.getUser()?.getUsername())
        feedModel.setUserProfilePicture(storyItemModel?.getUser()?.getProfile_pic_url())
        feedModel.setFullName(storyItemModel?.getUser()?.getFull_name())
        this.feedNode = feedModel

        // When the callback reports true, only a toast is shown. Otherwise the API-level and
        // permission checks decide when downloadMedia runs.
        checkAlreadyDownloaded(feedNode?.getSourceUrl()) {
            if (!it) {
                checkPermissionAndDownload()
            } else {
                Toast.makeText(this, getString(R.string.file_already_downloaded_warning), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * The previous player is stopped and released on both branches, so a video never keeps playing
     * under the next story.
     */
    override fun onBindMedia(view: View, momentz: Momentz, index: Int) {
        if (view is PlayerView) {
            player?.playWhenReady = false
            player?.release()
            momentz.pause(true)
            preparePlayer(view, storyItems?.get(index)?.getVideo_versions()?.firstOrNull()?.getUrl(), momentz, index)
        } else {
            player?.playWhenReady = false
            player?.release()
            // Any bound view that is not a PlayerView must be a PhotoView, or this cast throws.
            val photoView = view as PhotoView
            photoView.loadImage(
                storyItems?.get(index)?.getImage_versions2()?.getCandidates()?.lastOrNull()?.getUrl()
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story_view)

        // Stories are requested only for a positive id. When the extra is missing, the default 0
        // leaves the screen empty and momentz null.
        val userId = intent.getLongExtra("userId", 0)

        if(userId > 0) {
            getViewModel().getUserStories(userId).observe(this, object : Observer<UserStoryResponseModel> {

                override fun onChanged(t: UserStoryResponseModel?) {
                    if (t != null) {
                        // Kept so that onBindMedia and onStoryChanged can look up the story behind
                        // a Momentz index.
                        this@StoryViewActivity.storyItems = t.getItems()

                        val storyModels = mutableListOf<MomentzItem>()

                        t.getItems()?.forEach { storyItem ->
                            when (storyItem.getMedia_type()) {
                                1 -> {
                                    storyModels.add(
                                        MomentzItem(
                                            LayoutInflater.from(this@StoryViewActivity).inflate(R.layout.custom_story_image_view, null),
                                            8.0,
                                            storyItem
                                        )
                                    )
                                }

                                else -> {
                                    storyModels.add(
                                        MomentzItem(
                                            LayoutInflater.from(this@StoryViewActivity)
                                                .inflate(R.layout.custom_story_video_view, null), storyItem.getVideo_duration() ?: 8.0, storyItem)
                                    )
                                }
                            }
                        }

                        // Momentz is created only when there is at least one item. Otherwise
                        // momentz stays null and the lifecycle calls below do nothing.
                        if (storyModels.size > 0) {
                            // The activity is passed as the callback, so Momentz reaches
                            // onBindMedia and onStoryChanged here.
                            momentz = Momentz(this@StoryViewActivity, storyModels, container, this@StoryViewActivity)
                            momentz?.start()
                        }
                    }
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the story timer while the screen is not in front.
        momentz?.pause(false)
    }

    override fun onResume() {
        super.onResume()
        momentz?.resume()
    }

    override fun onStop() {
        super.onStop()
        // The field keeps the released instance. A new player is built only when onBindMedia next
        // receives a PlayerView.
        player?.release()
    }
}
