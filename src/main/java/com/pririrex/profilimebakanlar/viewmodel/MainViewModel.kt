/*
 * Gives the screens the repository's queries and updates as LiveData. Every public method hands
 * one repository call to load. load starts the call on the IO dispatcher inside viewModelScope and
 * returns a new, still empty LiveData at once. The value is posted when the call ends, or null if
 * it threw. users only fixes the element type for the user-list calls, and since nothing is kept
 * between calls, each method call runs the repository again.
 */
package com.pririrex.profilimebakanlar.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.StalkerCandidateWithMetadataModel
import com.yazilimekibi.instalib.database.models.UserDashboardDetailView
import com.yazilimekibi.instalib.database.models.UserStatsModel
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.UserDetailResponseModel
import com.yazilimekibi.instalib.models.UserStoryResponseModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    /**
     * A getter, not a stored value: each call reads whatever repository the SDK holds at that
     * moment.
     */
    private val repository get() = InstalibSDK.repository

    /** Runs the repository call off the main thread; a failed call posts null. */
    private fun <T> load(call: () -> T): LiveData<T> {
        val data = MutableLiveData<T>()
        // postValue is needed because this runs off the main thread. runCatching catches every
        // throwable, so a call that returns null and a call that fails look the same to the
        // observer.
        viewModelScope.launch(Dispatchers.IO) { data.postValue(runCatching(call).getOrNull()) }
        return data
    }

    fun getUserDetail(userId: Long?) = load<UserDetailResponseModel?> { repository.getUserDetail(userId) }
    fun updateAppUser(user: AppUserModel?) = load { repository.updateAppUser(user) }
    fun getDashboardDetail() = load<UserDashboardDetailView> { repository.dashboardDetail() }
    fun getProfileViewers() = load<List<StalkerCandidateWithMetadataModel>> { repository.profileViewers() }
    fun markProfileViewersSeen() = load { repository.markProfileViewersSeen() }
    fun getMostPopularPosts() = load<List<FeedNodeModel>?> { repository.mostPopularPosts() }
    fun getMostEngagedUsers() = users { repository.mostEngagedUsers() }
    fun validateSession() = load<UserDetailResponseModel?> { repository.validateSession() }
    fun getFollowers() = users { repository.followers() }
    fun getFollowings() = users { repository.followings() }
    fun getGainedFollowers() = users { repository.gainedFollowers() }
    fun getLostFollowers() = users { repository.lostFollowers() }
    fun getBlockers() = users { repository.blockers() }
    fun getClosedAccounts() = load<List<InstaUserMetadataModel>?> { repository.closedAccounts() }
    fun getNotFollowingBackUsers() = users { repository.notFollowingBack() }
    fun getNotFollowedBackUsers() = users { repository.notFollowedBack() }
    fun getMutualUsers() = users { repository.mutualUsers() }
    fun loginWithCookie(cookie: String) = load<AppUserModel?> { repository.loginWithCookie(cookie) }
    /**
     * A null from the repository becomes an empty UserStoryResponseModel, so here null reaches the
     * observer only when the call fails.
     */
    fun getUserStories(userId: Long) = load { repository.userStories(userId) ?: UserStoryResponseModel() }
    /**
     * The inner runCatching turns a failed login into a Result.failure carrying the exception, so
     * the observer gets the cause instead of the bare null that load would post.
     */
    fun login(username: String, password: String) =
        load { runCatching { repository.login(username, password) } }
    fun getAppUsers() = load<List<AppUserModel>> { repository.appUsers() }
    fun getHighlights(userId: Long) = load<List<String>?> { repository.highlights(userId) }
    /**
     * Search hits carry only metadata, so each is paired with an EngagedUserModel built from its
     * userId alone, giving the same list type as the follower lists.
     */
    fun searchUsers(query: String) = users {
        repository.searchUsers(query).map { EngagedUserWithMetadataModel(it, EngagedUserModel(it.userId)) }
    }
    fun getStats() = load<List<UserStatsModel>?> { repository.stats() }
    /**
     * A null shortcode posts null without calling the repository.
     */
    fun getPost(shortcode: String?) = load<FeedNodeModel?> { shortcode?.let { repository.post(it) } }

    /**
     * Pins the nullable list type so each user-list method stays a one-liner.
     */
    private fun users(call: () -> List<EngagedUserWithMetadataModel>) = load<List<EngagedUserWithMetadataModel>?>(call)
}
