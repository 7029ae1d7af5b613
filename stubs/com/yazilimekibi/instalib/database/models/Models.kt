// Stands in for the com.yazilimekibi.instalib library: the models of its stored data.
package com.yazilimekibi.instalib.database.models

class AppUserModel(var uid: Long? = null, var userId: Long? = null, var userName: String? = null, var fullName: String? = null, var profilePictureUrl: String? = null, var cookie: String? = null)

class InstaUserMetadataModel(var userId: Long? = null, var userName: String? = null, var fullName: String? = null, var profilePictureUrl: String? = null) : java.io.Serializable

class EngagedUserModel(var userId: Long? = null, var likeCount: Int = 0, var commentCount: Int = 0)

class EngagedUserWithMetadataModel(val userMetadataModel: InstaUserMetadataModel, val engagedUserModel: EngagedUserModel)

class StalkerCandidateWithMetadataModel(val userMetadataModel: InstaUserMetadataModel?, val engagedUserModel: EngagedUserModel?)

class UserDashboardDetailView(
    val totalMediaCount: Int, val totalLikeCount: Int, val totalCommentCount: Int, val followingCount: Int,
    val followingFollowCount: Int, val followingNotFollowCount: Int, val followerNotFollow: Int, val newFollowerCount: Int,
    val lostFollowerCount: Int, val blockFollowerCount: Int, val closedAccountsCount: Int
)

class UserStatsModel(val time: Long, val followerCount: Int, val followingCount: Int, val mediaCount: Int, val likeCount: Int, val commentCount: Int)
