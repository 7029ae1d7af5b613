/*
 * Runs the home dashboard screen: it builds the layout, fills a five-item stats list plus
 * follow-back bars and counters from mainViewModel LiveData, and wires taps to user-list dialogs,
 * premium prompts, navigation and account switching. Results land in shared fields (the five
 * FollowerDataItemModel instances and dashboardDetail) and reach the list through
 * dashboardAdapter.notifyDataSetChanged. BaseActivity.loadingState() drives the refresh cycle. A
 * pull-to-refresh, or a profile showing more followers than last time, enqueues WorkManager jobs
 * and sets the flag true. When the flag turns false, the loading overlay hides and
 * fetchUserProfile, bindDashboardStats and bindPopularAndEngaged reload every section. The
 * follower count is persisted under "LastFetchedFollowerCountKey" so the next profile emission can
 * work out how many followers were gained.
 */
package com.pririrex.profilimebakanlar.view.fragments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pririrex.profilimebakanlar.AppStorageProvider
import com.pririrex.profilimebakanlar.R
import com.pririrex.profilimebakanlar.ui.adapter.DashboardAdapter
import com.pririrex.profilimebakanlar.ui.adapter.EngagedUsersAdapter
import com.pririrex.profilimebakanlar.ui.adapter.PopularPostsAdapter
import com.pririrex.profilimebakanlar.models.FollowerDataItemModel
import com.pririrex.profilimebakanlar.utils.EventBus
import com.pririrex.profilimebakanlar.utils.ImageLoaderUtils
import com.pririrex.profilimebakanlar.view.activities.BaseActivity
import com.pririrex.profilimebakanlar.view.activities.DownloadedFilesActivity
import com.pririrex.profilimebakanlar.view.activities.MainActivity
import com.pririrex.profilimebakanlar.view.activities.PostViewActivity
import com.pririrex.profilimebakanlar.view.activities.SettingsActivity
import com.pririrex.profilimebakanlar.workmanager.QuickFollowerRefreshWorkManager
import com.pririrex.profilimebakanlar.workmanager.RefreshLastMediaWorkManager
import com.pririrex.profilimebakanlar.workmanager.RefreshUserFriendshipWorkManager
import com.tapadoo.alerter.Alerter
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.StalkerCandidateWithMetadataModel
import com.yazilimekibi.instalib.database.models.UserDashboardDetailView
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : BaseFragment() {

    /**
     * The five item models are created once per fragment and changed in place. The adapter holds
     * these same objects, so a new count shows after notifyDataSetChanged without building a new
     * list.
     */
    private val followersModel = FollowerDataItemModel()
    private val followingModel = FollowerDataItemModel()
    private val postsModel = FollowerDataItemModel()
    private val likesModel = FollowerDataItemModel()
    private val commentsModel = FollowerDataItemModel()

    /**
     * Stays null until onCreateView builds the adapter. Every use goes through ?., so a count
     * update that arrives earlier only changes the models and redraws nothing.
     */
    private var dashboardAdapter: DashboardAdapter? = null

    /**
     * Keeps the latest dashboard stats so the blockers tap handler can show the real count after
     * the premium dialog. It is null until getDashboardDetail first emits, and in that case the
     * label is set to null text.
     */
    private var dashboardDetail: UserDashboardDetailView? = null

    private fun fetchUserProfile() {
        // Observes the current user's profile with observeOnce on the activity. This repeats the
        // profile part of the persistent observer in onCreateView but skips the quick-refresh
        // check. It is called from the loading-state observer each time loading finishes.
        mainViewModel().getUserDetail(BaseActivity.currentUser()?.userId).observeOnce(requireActivity()) { userProfileResponse ->
            if (userProfileResponse != null) {
                // The fragment's view property is null when no view exists, so each ?. chain turns
                // these UI writes into no-ops instead of crashes.
                view?.findViewById<CircleImageView>(R.id.profile_photo)?.let {
                    ImageLoaderUtils.loadInto(
                        it,
                        userProfileResponse.user?.profile_pic_url
                    )
                }
                // The greeting uses the full name when it is non-null and non-empty, and falls
                // back to the username otherwise. For example, full_name "" shows the
                // dashboard_txt_hello string, a space, then the username.
                if (!userProfileResponse.user?.full_name.isNullOrEmpty()) {
                    view?.findViewById<TextView>(R.id.tv_main_tool_username)?.text =
                        "${getString(R.string.dashboard_txt_hello)} " + userProfileResponse.user?.full_name
                } else {
                    view?.findViewById<TextView>(R.id.tv_main_tool_username)?.text =
                        "${getString(R.string.dashboard_txt_hello)} " + userProfileResponse.user?.username
                }

                // Each assignment is skipped when currentUser() returns null. updateAppUser is
                // only called for a non-null user, so the edited fields are persisted through the
                // view model.
                BaseActivity.currentUser()?.fullName = userProfileResponse.user?.full_name
                BaseActivity.currentUser()?.profilePictureUrl = userProfileResponse.user?.profile_pic_url
                BaseActivity.currentUser()?.userName = userProfileResponse.user?.username
                if (BaseActivity.currentUser() != null) {
                    mainViewModel().updateAppUser(BaseActivity.currentUser())
                }


                // A missing user or count falls back to 0. The followings label instead gets null
                // text when following_count is null, which a TextView shows as empty.
                followersModel.count = userProfileResponse.user?.follower_count ?: 0
                followingModel.count = userProfileResponse.user?.following_count ?: 0
                view?.findViewById<TextView>(R.id.txt_followings_count)?.text =
                    userProfileResponse.user?.following_count?.toString()
                dashboardAdapter?.notifyDataSetChanged()

                // This stored value is the baseline that the onCreateView profile observer
                // compares against to detect newly gained followers.
                userProfileResponse.user?.follower_count?.let {
                    AppStorageProvider.storage().storeInt(
                        "LastFetchedFollowerCountKey",
                        it
                    )
                }
            }
        }

    }


    /**
     * Fills the posts, likes and comments items, the two-part follow-back bar, and the counters
     * from the dashboard detail. It then loads the profile viewer count. The view is passed in
     * because it can run inside onCreateView, before the fragment's view property is set.
     */
    private fun bindDashboardStats(view: View?) {
        //follower / following info
        mainViewModel().getDashboardDetail().observeOnce(requireActivity()) { followerFollowingStats ->
            dashboardDetail = followerFollowingStats
            // These three items get counts only from the dashboard detail. Followers and following
            // are filled by the profile observers instead.
            postsModel.count = followerFollowingStats.totalMediaCount
            likesModel.count = followerFollowingStats.totalLikeCount
            commentsModel.count = followerFollowingStats.totalCommentCount
            dashboardAdapter?.notifyDataSetChanged()

            // Both shares are percentages of followingCount, rounded to the nearest integer. For
            // example, 250 followings with 30 following back gives 3000.0 / 250 = 12, and 220 not
            // following back gives 88. A followingCount of 0 gives 0 for both, which avoids a
            // division by zero.
            var followFollowPercentage = if (followerFollowingStats.followingCount != 0) {
                ((followerFollowingStats.followingFollowCount * 100).toDouble() / followerFollowingStats.followingCount).roundToInt()
            } else {
                0
            }
            var notFollowFollowPercentage = if (followerFollowingStats.followingCount != 0) {
                ((followerFollowingStats.followingNotFollowCount * 100).toDouble() / followerFollowingStats.followingCount).roundToInt()
            } else {
                0
            }

            // A small non-zero share is widened to 20% so both bars stay visible
            if (followFollowPercentage in 1..19) {
                followFollowPercentage = 20
                notFollowFollowPercentage = 80
            }

            // This runs after the first check. If the first check fired, notFollowFollowPercentage
            // is already 80, so this branch is skipped. A share of exactly 0 is left alone, so the
            // other bar can take the full weight.
            if (notFollowFollowPercentage in 1..19) {
                notFollowFollowPercentage = 20
                followFollowPercentage = 80
            }

            // Width 0 with a weight lets the parent LinearLayout split the space by weight. For
            // example, 20 becomes 0.2f and 80 becomes 0.8f.
            val notFollowingBackParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                notFollowFollowPercentage / 100f
            )
            val followingBackParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                followFollowPercentage / 100f
            )

            view?.findViewById<LinearLayout>(R.id.lyt_not_followings)?.layoutParams =
                notFollowingBackParams
            view?.findViewById<LinearLayout>(R.id.lyt_followings)?.layoutParams =
                followingBackParams
            // Two separate labels both show followingNotFollowCount.
            view?.findViewById<TextView>(R.id.txt_followings_not_follow_you_count)?.text =
                "${followerFollowingStats.followingNotFollowCount}"
            view?.findViewById<TextView>(R.id.txt_not_followings_count)?.text =
                "${followerFollowingStats.followingNotFollowCount}"
            view?.findViewById<TextView>(R.id.txt_followings_follow_count)?.text =
                "${followerFollowingStats.followingFollowCount}"

            view?.findViewById<TextView>(R.id.txt_earned_followers_count)?.text =
                "${followerFollowingStats.newFollowerCount}"
            view?.findViewById<TextView>(R.id.txt_lost_followers_count)?.text =
                "${followerFollowingStats.lostFollowerCount}"

            // The premium flag is read from storage with a default of false. Premium users always
            // see the number. Other users see it only when it is above 0, and see "?" when it is
            // 0.
            if (AppStorageProvider.storage().getBoolean("IS_USER_PREMIUM", false)) {
                view?.findViewById<TextView>(R.id.txt_blockers_count)?.text =
                    "${followerFollowingStats.blockFollowerCount}"
            } else {
                view?.findViewById<TextView>(R.id.txt_blockers_count)?.text =
                    if (followerFollowingStats.blockFollowerCount > 0)
                        "${followerFollowingStats.blockFollowerCount}" else "?"
            }

            view?.findViewById<TextView>(R.id.txt_close_account_count)?.text =
                "${followerFollowingStats.closedAccountsCount}"
            view?.findViewById<TextView>(R.id.txt_followers_you_not_follow_count)?.text =
                "${followerFollowingStats.followerNotFollow}"
            view?.findViewById<TextView>(R.id.txt_followers_you_follow_count)?.text =
                "${followerFollowingStats.followingFollowCount}"
        }

        // A local class holds the view so that a bound method reference can be passed as the
        // observer. Premium users see the list size, which is empty text for a null list. Other
        // users see "?" when the list is null or empty.
        class ProfileViewersObserver(private val view: View?) {
            fun updateViewersCount(response: List<StalkerCandidateWithMetadataModel>?) {
                val storage = AppStorageProvider.storage()
                if (storage.getBoolean("IS_USER_PREMIUM", false)) {
                    view?.findViewById<TextView>(R.id.txt_profile_viewers_count)?.text =
                        response?.size?.toString()
                } else {
                    view?.findViewById<TextView>(R.id.txt_profile_viewers_count)?.text =
                        if ((response?.size ?: 0) > 0) "${response?.size}" else "?"
                }
            }
        }
        // Runs after the stats observer is registered, but the two observers are independent and
        // can emit in either order.
        mainViewModel().getProfileViewers()
            .observeOnce(requireActivity(), ProfileViewersObserver(view)::updateViewersCount)
    }

    /**
     * Shows a placeholder layout for each empty section, or attaches a freshly built adapter. A
     * new adapter is created on every call, so reloads replace the previous list instead of adding
     * to it.
     */
    private fun bindPopularAndEngaged(view: View?) {
        //Popular posts
        mainViewModel().getMostPopularPosts().observeOnce(requireActivity()) { models ->
            if (models.isNullOrEmpty()) {
                view?.findViewById<RelativeLayout>(R.id.lyt_no_most_popular_posts)?.visibility =
                    View.VISIBLE
            } else {
                // A tap opens PostViewActivity with "postType" set to "post" and the tapped post's
                // shortcode. A null item passes a null shortcode.
                PopularPostsAdapter(models) {
                    val intent = Intent(context, PostViewActivity::class.java)
                    intent.putExtra("postType", "post")
                    intent.putExtra("postShortcode", it?.shortcode)
                    startActivity(intent)
                }.also {
                    view?.findViewById<RecyclerView>(R.id.recyclerview_most_popular_posts)?.adapter = it
                }

                view?.findViewById<RelativeLayout>(R.id.lyt_no_most_popular_posts)?.visibility =
                    View.GONE
            }
        }

        //Engaged people
        mainViewModel().getMostEngagedUsers().observeOnce(requireActivity()) { users ->
            if (users.isNullOrEmpty()) {
                view?.findViewById<RelativeLayout>(R.id.lyt_no_most_engagaed_people)?.visibility =
                    View.VISIBLE
            } else {
                // A tap goes through runIfLoggedIn and passes the user's metadata model in the
                // bundle under "user" to the profile destination.
                EngagedUsersAdapter(users) {
                    runIfLoggedIn {
                        findNavController().navigate(
                            R.id.action_homeFragment_to_userProfileFragment2,
                            bundleOf(Pair("user", it?.userMetadataModel))
                        )
                    }

                }.also {
                    view?.findViewById<RecyclerView>(R.id.recyclerview_most_engagaed_people)?.adapter =
                        it
                }

                view?.findViewById<RelativeLayout>(R.id.lyt_no_most_engagaed_people)?.visibility =
                    View.GONE
            }
        }

    }

    /**
     * Queues a full refresh: the friendship worker runs first and the last-media worker second,
     * and both need a connected network. The tags let these jobs be looked up or cancelled as a
     * group.
     */
    private fun enqueueSyncWork() {
        val constraint =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        val followerWorker =
            OneTimeWorkRequestBuilder<RefreshUserFriendshipWorkManager>()
                .setConstraints(constraint)
                .addTag("AllWorkers")
                .addTag("MainDataWorkers")
                .addTag("RunningTaskForFollowers")
                .build()

        val workerForLastMedia =
            OneTimeWorkRequestBuilder<RefreshLastMediaWorkManager>()
                .setConstraints(constraint)
                .addTag("AllWorkers")
                .addTag("MainDataWorkers")
                .addTag("RunningTaskForLastMediaKey")
                .build()

        // The request IDs exist as soon as the requests are built, so they are stored before the
        // jobs are queued. Other code can then find the running jobs under these keys.
        AppStorageProvider.storage()
            .storeObject("RunningTaskForLastMediaKey", workerForLastMedia.id)
        AppStorageProvider.storage()
            .storeObject("RunningTaskForFollowers", followerWorker.id)

        // A java.util.Timer runs this on a background thread after 600 ms. The isAdded check skips
        // everything if the fragment was detached in the meantime. The UI changes are posted to
        // the main thread.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (isAdded) {
                    // In a WorkManager chain, the last-media worker starts only after the
                    // friendship worker succeeds. If the first worker fails, the dependent one
                    // does not run.
                    WorkManager.getInstance(requireContext())
                        .beginWith(followerWorker)
                        .then(workerForLastMedia)
                        .enqueue()
                    requireActivity().runOnUiThread {
                        // Stops the pull-to-refresh spinner and raises the shared loading flag, so
                        // the full-screen overlay takes over as the progress indicator.
                        view?.findViewById<SwipeRefreshLayout>(R.id.lyt_swipe)?.isRefreshing =
                            false
                        BaseActivity.loadingState().postValue(true)
                    }
                }
            }
        }, 600)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // When cachedView() returns a view, it is returned unchanged and all the wiring below is
        // skipped. The listeners and observers from the first creation stay in place.
        if (cachedView() != null) {
            return cachedView()
        }

        val view = inflater.inflate(R.layout.fragment_home, container, false)

        view.findViewById<SwipeRefreshLayout>(R.id.lyt_swipe).setOnRefreshListener {
            enqueueSyncWork()
        }

        // The info message is shown only until "isFirstOpenApp" is stored as true. On API 23 and
        // higher it is an Alerter banner shown for 10000 ms. The flag is only set when the
        // fragment is still added, so a fragment detached within the 1000 ms delay shows the
        // message again on its next creation.
        if (!AppStorageProvider.storage().getBoolean("isFirstOpenApp", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        if (isAdded) {
                            Alerter.create(requireActivity())
                                .setTitle(getString(R.string.dashboard_title_info))
                                .setText(getString(R.string.dashboard_info_message))
                                .setDuration(10000)
                                .setTitleAppearance(R.style.AlerterTextStyle)
                                .setTextAppearance(R.style.AlerterTextStyle)
                                .setBackgroundColorRes(R.color.colorAccent)
                                .show()
                            AppStorageProvider.storage().storeBoolean("isFirstOpenApp", true)
                        }
                    }
                }, 1000)
            } else {
                // Below API 23 a BaseActivity message dialog is used instead. Any exception from
                // the cast or the dialog is swallowed, and the flag is stored either way.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        try {
                            (activity as BaseActivity).showMessageDialog(
                                getString(R.string.dashboard_info_message),
                                getString(R.string.dashboard_title_info),
                                "OK",
                                null,
                                null,
                                null
                            )
                        } catch (e: Exception) {

                        }
                        AppStorageProvider.storage().storeBoolean("isFirstOpenApp", true)
                    }
                }, 1000)
            }
        }

        // On each true connectivity emission the session is validated. A null session logs the
        // user out and shows a toast, but only while the fragment is attached. A false emission
        // shows the no-internet toast.
        internetState().observe(requireActivity()) {
            if (it) {
                mainViewModel().validateSession().observe(requireActivity()) { userSession ->
                    if (userSession == null) {
                        if (isAdded) {
                            val activity = requireActivity() as BaseActivity
                            activity.logout()
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.user_automatically_logout),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.internet_not_available),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // This is the central refresh hook. true shows the loading overlay. false hides it and
        // reloads the profile, stats and popular/engaged sections. Emissions that arrive while the
        // fragment is detached or its state is saved are ignored.
        BaseActivity.loadingState().observe(requireActivity()) { isLoading ->
            if (isAdded && !isStateSaved) {
                if (isLoading) {
                    view.findViewById<RelativeLayout>(R.id.lyt_data_loading).visibility =
                        View.VISIBLE
                } else {
                    view.findViewById<RelativeLayout>(R.id.lyt_data_loading).visibility =
                        View.GONE

                    fetchUserProfile()
                    bindDashboardStats(view)
                    bindPopularAndEngaged(view)
                }
            }
        }


        // The order of this list sets the on-screen order: followers, following, posts, likes,
        // comments. Every count starts at 0 until an observer fills it.
        val dataList = ArrayList<FollowerDataItemModel>()

        followersModel.count = 0
        followersModel.title = getString(R.string.dashboard_title_follower)
        followersModel.icon = R.drawable.ic_user_follower

        followingModel.count = 0
        followingModel.title = getString(R.string.dashboard_title_following)
        followingModel.icon = R.drawable.ic_user_following

        postsModel.count = 0
        postsModel.title = getString(R.string.dashboard_title_post)
        postsModel.icon = R.drawable.ic_post

        likesModel.count = 0
        likesModel.title = getString(R.string.dashboard_title_total_like)
        likesModel.icon = R.drawable.ic_like

        commentsModel.count = 0
        commentsModel.title = getString(R.string.dashboard_title_total_comments)
        commentsModel.icon = R.drawable.ic_comment

        dataList.addAll(
            listOf(
                followersModel,
                followingModel,
                postsModel,
                likesModel,
                commentsModel
            )
        )

        // A tapped item is identified by its icon resource, because the model carries no other
        // key. Only the followers and following items open a list; taps on the other three items
        // do nothing.
        dashboardAdapter = DashboardAdapter(dataList) {

            if (it?.icon == R.drawable.ic_user_follower) {
                mainViewModel().getFollowers().observe(requireActivity()) { followers ->
                    if (!isStateSaved) {
                        UserListDialog.newInstance(followers, findNavController(), mainViewModel())
                            .show(childFragmentManager, "userList")
                    }

                }
            } else if (it?.icon == R.drawable.ic_user_following) {
                mainViewModel().getFollowings().observe(requireActivity()) { followings ->
                    if (!isStateSaved) {
                        UserListDialog.newInstance(followings, findNavController(), mainViewModel())
                            .show(childFragmentManager, "userList")
                    }
                }
            }

        }.also {
            view.findViewById<RecyclerView>(R.id.recyclerview_dashboard).adapter = it
        }


        // After an unfollow event, the profile is fetched again and only the follower and
        // following counts are refreshed. The greeting, the photo and the stored baseline are left
        // unchanged.
        EventBus.observe("UnfollowUsersEvent", requireActivity(), Observer<Any> {
            mainViewModel().getUserDetail(BaseActivity.currentUser()?.userId)
                .observe(requireActivity()) { userProfileResponse ->
                    followersModel.count = userProfileResponse?.user?.follower_count ?: 0
                    followingModel.count = userProfileResponse?.user?.following_count ?: 0
                    view.findViewById<TextView>(R.id.txt_followings_count).text =
                        userProfileResponse?.user?.following_count?.toString()
                    dashboardAdapter?.notifyDataSetChanged()
                }

        })

        // This persistent profile observer does everything fetchUserProfile does. It also starts a
        // quick follower refresh when the count has grown since the stored baseline.
        mainViewModel().getUserDetail(BaseActivity.currentUser()?.userId).observe(requireActivity()) { userProfileResponse ->
            if (userProfileResponse != null) {
                view.findViewById<CircleImageView>(R.id.profile_photo)?.let {
                    ImageLoaderUtils.loadInto(
                        it,
                        userProfileResponse.user?.profile_pic_url
                    )
                }
                if (!userProfileResponse.user?.full_name.isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.tv_main_tool_username)?.text =
                        "${getString(R.string.dashboard_txt_hello)} " + userProfileResponse.user?.full_name
                } else {
                    view.findViewById<TextView>(R.id.tv_main_tool_username).text =
                        "${getString(R.string.dashboard_txt_hello)} " + userProfileResponse.user?.username
                }

                BaseActivity.currentUser()?.fullName = userProfileResponse.user?.full_name
                BaseActivity.currentUser()?.profilePictureUrl = userProfileResponse.user?.profile_pic_url
                BaseActivity.currentUser()?.userName = userProfileResponse.user?.username
                if (BaseActivity.currentUser() != null) {
                    mainViewModel().updateAppUser(BaseActivity.currentUser())
                }

                followersModel.count = userProfileResponse.user?.follower_count ?: 0
                followingModel.count = userProfileResponse.user?.following_count ?: 0
                view.findViewById<TextView>(R.id.txt_followings_count).text =
                    userProfileResponse.user?.following_count?.toString()
                dashboardAdapter?.notifyDataSetChanged()

                // The default of -1 covers a key that was never stored, and the ?: -1 also covers
                // a null result. Because the check below needs a baseline above 0, the first run
                // never triggers it.
                val lastFetchedCount =
                    AppStorageProvider.storage().getInt("LastFetchedFollowerCountKey", -1) ?: -1
                // Follower count grew since the last fetch: refresh only the new followers
                if (isAdded && BaseActivity.loadingState().value == false && lastFetchedCount > 0 && followersModel.count > lastFetchedCount) {
                    // Only counts below 1000 start the quick refresh. For example, baseline 500
                    // and a new count of 512 queue a worker with "userDiffCount" = 12.
                    if (followersModel.count < 1000) {
                        // Unlike enqueueSyncWork, no network constraint is set here.
                        val constraint =
                            Constraints.Builder().build()

                        val followerWorker =
                            OneTimeWorkRequestBuilder<QuickFollowerRefreshWorkManager>()
                                .setConstraints(constraint)
                                .addTag("AllWorkers")
                                .addTag("MainDataWorkers")
                                .setInputData(
                                    workDataOf(
                                        "userDiffCount" to (followersModel.count - lastFetchedCount)
                                    )
                                )
                                .build()

                        WorkManager.getInstance(requireContext()).enqueue(followerWorker)
                        // Raising the flag shows the overlay. WorkStateObserver lowers it once
                        // this worker reaches a terminal state, and that triggers the full reload
                        // in the loading-state observer.
                        BaseActivity.loadingState().postValue(true)

                        WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(followerWorker.id)
                            .observe(requireActivity(),WorkStateObserver)
                    }
                }

                // The baseline is stored after the comparison, so each emission is compared with
                // the previous value. A repeat emission of 512 after storing 512 does not queue
                // another worker.
                userProfileResponse.user?.follower_count?.let {
                    AppStorageProvider.storage().storeInt(
                        "LastFetchedFollowerCountKey",
                        it
                    )
                }
            }
        }

        // The initial binding runs without waiting for the loading flag, so cached data appears
        // straight away.
        bindDashboardStats(view)
        bindPopularAndEngaged(view)

        view.findViewById<ImageView>(R.id.btn_settings).setOnClickListener {
            startActivity(
                Intent(
                    requireContext(),
                    SettingsActivity::class.java
                )
            )
        }

        // The isAdded guard stops navigation from a fragment that is no longer attached.
        view.findViewById<RelativeLayout>(R.id.lyt_insights).setOnClickListener {
            if (isAdded)
                findNavController().navigate(
                    R.id.action_homeFragment_to_graphicsFragment
                )
        }

        view.findViewById<ImageView>(R.id.img_download)?.setOnClickListener {
            startActivity(
                Intent(
                    requireContext(),
                    DownloadedFilesActivity::class.java
                )
            )
        }

        view.findViewById<ImageView>(R.id.img_search_user)?.setOnClickListener {
            if (isAdded) findNavController()
                .navigate(R.id.action_homeFragment_to_searchFragment2)
        }

        // The gained-followers list opens only through runIfLoggedIn. The dialog is skipped once
        // the fragment's state is saved, because showing a dialog then is not allowed.
        view.findViewById<RelativeLayout>(R.id.lyt_gained_users).setOnClickListener {
            runIfLoggedIn {
                mainViewModel().getGainedFollowers().observe(requireActivity()) {
                    if (!isStateSaved) {
                        UserListDialog.newInstance(
                            it,
                            findNavController(),
                            mainViewModel()
                        )
                            .show(childFragmentManager, "userList")
                    }

                }
            }

        }

        // Premium users get the blockers list. Other users get a DialogLauncher with two
        // callbacks. The first callback reveals the count from dashboardDetail when accepted is
        // true. The second calls requestPremiumAccess and reveals the count whatever value its
        // callback receives.
        view.findViewById<RelativeLayout>(R.id.lyt_blockme_followers).setOnClickListener {
            if (AppStorageProvider.storage().getBoolean("IS_USER_PREMIUM", false)) {
                mainViewModel().getBlockers().observe(requireActivity()) {
                    if (!isStateSaved) {
                        UserListDialog.newInstance(
                            it,
                            findNavController(),
                            mainViewModel()
                        )
                            .show(childFragmentManager, "userList")
                    }
                }
            } else {
                DialogLauncher.newInstance({ accepted ->
                    if (accepted) {
                        if (isAdded)
                            requireActivity().runOnUiThread {
                                view.findViewById<TextView>(R.id.txt_blockers_count)?.text =
                                    dashboardDetail?.blockFollowerCount?.toString()
                            }
                    }
                }, {
                    (requireActivity() as BaseActivity).requestPremiumAccess { accepted ->
                        requireActivity().runOnUiThread {
                            view.findViewById<TextView>(R.id.txt_blockers_count)?.text =
                                dashboardDetail?.blockFollowerCount?.toString()
                        }
                    }
                }).show(childFragmentManager, "show")

            }

        }

        view.findViewById<RelativeLayout>(R.id.lyt_lost_followers).setOnClickListener {
            runIfLoggedIn {
                mainViewModel().getLostFollowers().observe(requireActivity()) {
                    if (!isStateSaved) {
                        UserListDialog.newInstance(
                            it,
                            findNavController(),
                            mainViewModel()
                        )
                            .show(childFragmentManager, "userList")
                    }
                }
            }

        }

        // Each closed account's metadata is paired with an empty EngagedUserModel, so the list
        // matches the element type that UserListDialog takes.
        view.findViewById<RelativeLayout>(R.id.lyt_closed_followers).setOnClickListener {
            mainViewModel().getClosedAccounts().observe(requireActivity()) {
                if (!isStateSaved) {
                    val data = ArrayList<EngagedUserWithMetadataModel>()
                    it?.forEach {
                        data.add(
                            EngagedUserWithMetadataModel(
                                userMetadataModel = it,
                                engagedUserModel = EngagedUserModel()
                            )
                        )
                    }
                    UserListDialog.newInstance(
                        data,
                        findNavController(),
                        mainViewModel()
                    )
                        .show(childFragmentManager, "userList")
                }

            }
        }

        // lyt_4, lyt_3 and lyt_5 each open a list through runIfLoggedIn: not-followed-back users,
        // not-following-back users and mutual users, in that order.
        view.findViewById<RelativeLayout>(R.id.lyt_4).setOnClickListener {
            runIfLoggedIn {
                mainViewModel().getNotFollowedBackUsers().observe(requireActivity()) {
                    if (!isStateSaved) {
                        UserListDialog.newInstance(
                            it,
                            findNavController(),
                            mainViewModel()
                        )
                            .show(childFragmentManager, "userList")
                    }

                }
            }

        }

        view.findViewById<RelativeLayout>(R.id.lyt_3).setOnClickListener {
            runIfLoggedIn {
                mainViewModel().getNotFollowingBackUsers().observe(requireActivity()) {
                    if (!isStateSaved) {
                        UserListDialog.newInstance(
                            it,
                            findNavController(),
                            mainViewModel()
                        )
                            .show(childFragmentManager, "userList")
                    }

                }
            }

        }

        view.findViewById<RelativeLayout>(R.id.lyt_5).setOnClickListener {
            runIfLoggedIn {
                mainViewModel().getMutualUsers().observe(requireActivity()) {
                    if (!isStateSaved) {
                        UserListDialog.newInstance(
                            it,
                            findNavController(),
                            mainViewModel()
                        )
                            .show(childFragmentManager, "userList")
                    }

                }
            }

        }

        // Premium users get the viewer list directly. Missing metadata or engagement models are
        // replaced with empty ones, and viewers are marked as seen only when the dialog is
        // actually shown.
        view.findViewById<RelativeLayout>(R.id.lyt_6).setOnClickListener {
            if (AppStorageProvider.storage().getBoolean("IS_USER_PREMIUM", false)) {
                mainViewModel().getProfileViewers().observe(requireActivity()) {
                    val usersProfileViewLast7Days = ArrayList<EngagedUserWithMetadataModel>()
                    it?.forEach {
                        val metadataModel = it.userMetadataModel ?: InstaUserMetadataModel()
                        val engagedModel = it.engagedUserModel ?: EngagedUserModel()
                        usersProfileViewLast7Days.add(
                            EngagedUserWithMetadataModel(
                                userMetadataModel = metadataModel,
                                engagedUserModel = engagedModel
                            )
                        )
                    }
                    if (!isStateSaved) {
                        UserListDialog.newInstance(
                            usersProfileViewLast7Days,
                            findNavController(),
                            mainViewModel()
                        )
                            .show(childFragmentManager, "userList")
                        mainViewModel().markProfileViewersSeen()
                    }

                }
            } else {
                // Other users first see a DialogLauncher. On acceptance the same list is built,
                // the count label is updated, the dialog is shown and viewers are marked as seen.
                // The second callback does nothing.
                DialogLauncher.newInstance({ accepted ->
                    if (accepted) {
                        if (isAdded)
                            requireActivity().runOnUiThread {
                                mainViewModel().getProfileViewers().observe(requireActivity()) {
                                    val usersProfileViewLast7Days =
                                        ArrayList<EngagedUserWithMetadataModel>()
                                    it?.forEach {
                                        val metadataModel = it.userMetadataModel
                                            ?: InstaUserMetadataModel()
                                        val engagedModel =
                                            it.engagedUserModel ?: EngagedUserModel()
                                        usersProfileViewLast7Days.add(
                                            EngagedUserWithMetadataModel(
                                                userMetadataModel = metadataModel,
                                                engagedUserModel = engagedModel
                                            )
                                        )
                                    }
                                    if (!isStateSaved) {
                                        view.findViewById<TextView>(R.id.txt_profile_viewers_count)?.text =
                                            it?.size?.toString()
                                        UserListDialog.newInstance(
                                            usersProfileViewLast7Days,
                                            findNavController(),
                                            mainViewModel()
                                        )
                                            .show(childFragmentManager, "userList")
                                        mainViewModel().markProfileViewersSeen()
                                    }
                                }
                            }
                    }
                }, {
                }).show(childFragmentManager, "show")
            }
        }

        // A tap on the profile photo opens the account switcher. Its first callback opens the
        // login dialog and recreates the activity after a login. Its second callback switches to
        // the chosen account, and choosing the current account does nothing.
        view.findViewById<RelativeLayout>(R.id.lyt_profile_photo).setOnClickListener {
            UserChangeDialog.newInstance(
                {
                    LoginDialog.newInstance(mainViewModel()) {
                        requireActivity().recreate()
                    }.show(childFragmentManager, "login")
                },
                { user ->
                    val isSame = BaseActivity.currentUser()?.userId == user?.userId

                    if (!isSame) {
                        // The chosen account's ID, uid, username and cookie are each persisted
                        // only when non-null. It then becomes the current user.
                        user?.userId?.let {
                            AppStorageProvider.storage()
                                .storeString("CurrentUserInstaId", it.toString())
                        }
                        user?.uid?.let {
                            AppStorageProvider.storage().storeObject("CurrentUserId", it)
                        }
                        user?.userName?.let {
                            AppStorageProvider.storage().storeString("CurrentUserName", it)
                        }
                        user?.cookie?.let {
                            AppStorageProvider.storage().storeString("InstaCookies", it)
                        }
                        BaseActivity.setCurrentUser(user)

                        // The cookie login runs only when the cookie is non-empty. After it emits,
                        // the SDK refreshes the current user on GlobalScope so the work is not
                        // tied to this fragment. MainActivity is then restarted on the main
                        // thread, clearing the old task.
                        if (BaseActivity.currentUser()?.cookie.isNullOrEmpty().not()) {
                            mainViewModel().loginWithCookie(BaseActivity.currentUser()?.cookie!!)
                                .observe(requireActivity()) {
                                    GlobalScope.launch {
                                        InstalibSDK.repository.refreshCurrentUser()
                                        withContext(Dispatchers.Main) {
                                            val intent =
                                                Intent(context, MainActivity::class.java)
                                            intent.flags =
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(intent)
                                            activity?.finish()
                                        }
                                    }
                                }

                        }
                    }
                }).show(childFragmentManager, "userChange")
        }

        runWhenVisible(view)

        return view

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * "LanguageChange" defaults to true, so on a fresh install the first resume restarts
     * MainActivity once. The flag is cleared before the restart so the new instance does not
     * restart again. Later resumes do nothing until the flag is stored as true again.
     */
    override fun onResume() {
        super.onResume()
        if (AppStorageProvider.storage()
                .getBoolean("LanguageChange", true) && isAdded && activity != null
        ) {
            AppStorageProvider.storage().storeBoolean("LanguageChange", false)
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            activity?.finish()
        }
    }

    /**
     * This is a singleton with no reference to the fragment, so it can be observed against the
     * activity. Only SUCCEEDED, FAILED and CANCELLED lower the loading flag. ENQUEUED, RUNNING and
     * BLOCKED are ignored.
     */
    private object WorkStateObserver : Observer<WorkInfo?> {
        override fun onChanged(workInfo: WorkInfo?) {
            if (workInfo != null && (workInfo.state == WorkInfo.State.SUCCEEDED
                        || workInfo.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED)
            ) {
                BaseActivity.loadingState().postValue(false)
            }
        }


    }

    /**
     * Hides the overlay directly without touching loadingState, so no reload is triggered.
     */
    override fun hideDataLoading() {
        view?.findViewById<RelativeLayout>(R.id.lyt_data_loading)?.visibility = View.GONE
    }
}
