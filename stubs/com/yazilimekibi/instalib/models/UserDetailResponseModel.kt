// Stands in for the com.yazilimekibi.instalib library: a user's profile as the server answers it.
package com.yazilimekibi.instalib.models

class UserDetailResponseModel(val user: UserDetailModel?)

class UserDetailModel(val pk: Long, val username: String?, val full_name: String?, val profile_pic_url: String?, val follower_count: Int?, val following_count: Int?)
