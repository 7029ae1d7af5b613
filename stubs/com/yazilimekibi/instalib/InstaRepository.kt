// Stands in for the com.yazilimekibi.instalib library: accounts, refreshes from the server and queries over SQLite.
package com.yazilimekibi.instalib

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.yazilimekibi.instalib.database.models.*
import com.yazilimekibi.instalib.models.*
import instagram.InstagramServer
import instagram.Session
import instagram.User

class InstaLoginException(message: String) : Exception(message)

private const val U = "userId, userName, fullName, profilePictureUrl"
private const val FRIEND = "FROM friend f JOIN meta USING(userId) WHERE owner=? AND latest=1 AND kind=?"
private const val LEFT = "SELECT userId FROM friend f WHERE owner=? AND kind=0 AND latest=? AND userId NOT IN (SELECT userId FROM friend WHERE owner=f.owner AND kind=0 AND latest=1-f.latest)"
private const val SCHEMA = """CREATE TABLE app_user(uid INTEGER PRIMARY KEY AUTOINCREMENT, userId INT UNIQUE, userName, fullName, profilePictureUrl, cookie, isDefault INT);
CREATE TABLE meta(userId INTEGER PRIMARY KEY, userName, fullName, profilePictureUrl);
CREATE TABLE friend(owner INT, kind INT, latest INT, userId INT);
CREATE TABLE snapshot(owner INTEGER PRIMARY KEY);
CREATE TABLE diff(owner INT, kind INT, userId INT);
CREATE TABLE media(owner INT, shortcode, url);
CREATE TABLE engage(owner INT, shortcode, userId INT, comment INT);
CREATE TABLE viewer(owner INT, story INT, userId INT, time INT, seen INT DEFAULT 0, UNIQUE(owner, story, userId));
CREATE TABLE stats(owner INT, time, followers, followings, media, likes, comments)"""

class InstaRepository(context: Context) {
    private val db = object : SQLiteOpenHelper(context, "instalib.db", null, 1) {
        override fun onCreate(d: SQLiteDatabase) = SCHEMA.split(";").forEach(d::execSQL)
        override fun onUpgrade(d: SQLiteDatabase, old: Int, new: Int) {}
    }.writableDatabase

    var currentUser: AppUserModel? = null
    val defaultAppUser get() = accounts("isDefault DESC, uid DESC LIMIT 1").firstOrNull()
    private val owner get() = currentUser?.userId ?: 0L

    private fun <T> q(sql: String, vararg a: Any, row: (Cursor) -> T) =
        db.rawQuery(sql, Array(a.size) { a[it].toString() }).use { c -> List(c.count) { c.moveToPosition(it); row(c) } }
    private fun n(sql: String, vararg a: Any) = q(sql, *a) { it.getInt(0) }[0]
    private fun exec(sql: String, vararg a: Any?) = db.execSQL(sql, a)
    private fun tx(block: () -> Unit) {
        db.beginTransaction()
        try { block(); db.setTransactionSuccessful() } finally { db.endTransaction() }
    }
    private fun server() = InstagramServer.connect(currentUser?.cookie)
    private fun signedIn() = server().let { it to (it.me ?: error("Invalid session")) }
    private fun User.meta() = InstaUserMetadataModel(pk, username, fullName, profilePicUrl)
    private fun save(u: User) = exec("INSERT OR REPLACE INTO meta VALUES(?,?,?,?)", u.pk, u.username, u.fullName, u.profilePicUrl)
    private fun back(op: String) = " AND userId $op (SELECT userId FROM friend WHERE owner=f.owner AND latest=1 AND kind=1-f.kind)"
    private fun accounts(order: String) = q("SELECT * FROM app_user ORDER BY $order") {
        AppUserModel(it.getLong(0), it.getLong(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5))
    }
    private fun engaged(sql: String, vararg a: Any) = q(sql, *a) {
        EngagedUserWithMetadataModel(InstaUserMetadataModel(it.getLong(0), it.getString(1), it.getString(2), it.getString(3)), EngagedUserModel(it.getLong(0), it.getInt(4), it.getInt(5)))
    }
    private fun friends(kind: Int, filter: String = "") = engaged("SELECT $U, 0, 0 $FRIEND$filter ORDER BY f.rowid DESC", owner, kind)
    private fun diff(kind: Int) = engaged("SELECT $U, 0, 0 FROM diff JOIN meta USING(userId) WHERE owner=? AND kind=? ORDER BY diff.rowid", owner, kind)
    private fun node(code: String, url: String?, likes: Int, comments: Int, u: InstaUserMetadataModel) = FeedNodeModel().apply {
        id = code; shortcode = code; __typename = "GraphImage"; sourceUrl = url; thumbnailUrl = url; likeCount = likes; commentCount = comments
        userId = u.userId; userName = u.userName; fullName = u.fullName; userProfilePicture = u.profilePictureUrl
    }
    private fun Session.detail(u: User?) = u?.let { UserDetailResponseModel(UserDetailModel(it.pk, it.username, it.fullName, it.profilePicUrl, followers(it).size, following(it).size)) }

    fun appUsers() = accounts("uid")

    fun saveAppUser(user: AppUserModel): AppUserModel {
        val id = requireNotNull(user.userId)
        tx {
            exec("UPDATE app_user SET isDefault=0")
            exec("INSERT OR IGNORE INTO app_user(userId) VALUES(?)", id)
            updateAppUser(user)
            exec("UPDATE app_user SET isDefault=1 WHERE userId=?", id)
        }
        user.uid = q("SELECT uid FROM app_user WHERE userId=?", id) { it.getLong(0) }[0]
        return user
    }

    fun updateAppUser(user: AppUserModel?) {
        user?.userId?.let { exec("UPDATE app_user SET userName=?, fullName=?, profilePictureUrl=?, cookie=IFNULL(?, cookie) WHERE userId=?", user.userName, user.fullName, user.profilePictureUrl, user.cookie, it) }
    }

    fun removeAppUser(user: AppUserModel?) {
        val id = user?.userId ?: return
        exec("DELETE FROM app_user WHERE userId=?", id)
        if (currentUser?.userId == id) currentUser = null
    }

    fun login(username: String, password: String): AppUserModel =
        InstagramServer.login(username, password)?.let { loginWithCookie(it) } ?: throw InstaLoginException("Incorrect username or password")

    fun loginWithCookie(cookie: String): AppUserModel? {
        val me = InstagramServer.connect(cookie).me ?: return null
        val user = AppUserModel(null, me.pk, me.username, me.fullName, me.profilePicUrl, cookie)
        if (appUsers().any { it.userId == me.pk }) saveAppUser(user)
        currentUser = user
        return user
    }

    fun refreshCurrentUser(): AppUserModel? {
        val me = server().me ?: return null
        return currentUser?.apply { userName = me.username; fullName = me.fullName; profilePictureUrl = me.profilePicUrl }?.also(::updateAppUser)
    }

    fun validateSession() = server().run { detail(me) }
    fun getUserDetail(userId: Long?) = server().run { detail(user(userId ?: me?.pk)) }

    fun refreshFriendship() {
        val (s, me) = signedIn()
        val o = me.pk
        tx {
            val had = n("SELECT COUNT(*) FROM snapshot WHERE owner=?", o) > 0
            exec("INSERT OR IGNORE INTO snapshot VALUES(?)", o)
            exec("DELETE FROM friend WHERE owner=? AND latest=0", o)
            exec("UPDATE friend SET latest=0 WHERE owner=?", o)
            exec("DELETE FROM diff WHERE owner=?", o)
            listOf(s.followers(me), s.following(me)).forEachIndexed { kind, users ->
                users.asReversed().forEach { save(it); exec("INSERT INTO friend VALUES(?,?,1,?)", o, kind, it.pk) }
            }
            if (had) q(LEFT, o, 1) { it.getLong(0) }.forEach { exec("INSERT INTO diff VALUES(?,0,?)", o, it) }
            q(LEFT, o, 0) { it.getLong(0) }.forEach { id ->
                val seen = s.user(id)
                val anonymous = s.user(id, null)
                (seen ?: anonymous)?.let(::save)
                exec("INSERT INTO diff VALUES(?,?,?)", o, if (seen != null) 1 else if (anonymous != null) 2 else 3, id)
            }
        }
    }

    fun refreshNewFollowers(count: Int) {
        val (s, me) = signedIn()
        val o = me.pk
        tx {
            s.followers(me).take(count.coerceAtLeast(0)).asReversed().forEach {
                if (n("SELECT COUNT(*) FROM friend WHERE owner=? AND latest=1 AND kind=0 AND userId=?", o, it.pk) == 0) {
                    save(it)
                    exec("INSERT INTO friend VALUES(?,0,1,?)", o, it.pk)
                    exec("DELETE FROM diff WHERE owner=? AND userId=?", o, it.pk)
                    exec("INSERT INTO diff VALUES(?,0,?)", o, it.pk)
                }
            }
        }
    }

    fun refreshMedia() = media(false)
    fun refreshLastMedia() = media(true)

    private fun media(lastOnly: Boolean) {
        val (s, me) = signedIn()
        val o = me.pk
        tx {
            if (!lastOnly) listOf("media", "engage").forEach { exec("DELETE FROM $it WHERE owner=?", o) }
            (if (lastOnly) me.media.take(1) else me.media).asReversed().forEach { m ->
                listOf("media", "engage").forEach { exec("DELETE FROM $it WHERE owner=? AND shortcode=?", o, m.shortcode) }
                exec("INSERT INTO media VALUES(?,?,?)", o, m.shortcode, m.imageUrl)
                listOf(m.likers, m.commenters).forEachIndexed { comment, ids ->
                    ids.forEach { id ->
                        s.user(id)?.let(::save)
                        exec("INSERT INTO engage VALUES(?,?,?,?)", o, m.shortcode, id, comment)
                    }
                }
            }
        }
    }

    fun refreshStories() {
        val (s, me) = signedIn()
        val now = System.currentTimeMillis()
        tx {
            me.stories.forEach { story ->
                story.viewers.forEach { id ->
                    s.user(id)?.let(::save)
                    exec("INSERT OR IGNORE INTO viewer(owner, story, userId, time) VALUES(?,?,?,?)", me.pk, story.pk, id, now)
                }
            }
        }
    }

    fun refreshStats() {
        val (s, me) = signedIn()
        val d = dashboardDetail()
        exec("INSERT INTO stats VALUES(?,?,?,?,?,?,?)", me.pk, System.currentTimeMillis(), s.followers(me).size, s.following(me).size, d.totalMediaCount, d.totalLikeCount, d.totalCommentCount)
    }

    fun dashboardDetail(): UserDashboardDetailView {
        val count = "SELECT COUNT(*) FROM friend f WHERE owner=? AND latest=1 AND kind=?"
        val e = "SELECT COUNT(*) FROM engage WHERE owner=? AND comment=?"
        val d = "SELECT COUNT(*) FROM diff WHERE owner=? AND kind=?"
        return UserDashboardDetailView(
            n("SELECT COUNT(*) FROM media WHERE owner=?", owner), n(e, owner, 0), n(e, owner, 1), n(count, owner, 1),
            n(count + back("IN"), owner, 1), n(count + back("NOT IN"), owner, 1), n(count + back("NOT IN"), owner, 0),
            n(d, owner, 0), n(d, owner, 1), n(d, owner, 2), n(d, owner, 3)
        )
    }

    fun followers() = friends(0)
    fun followings() = friends(1)
    fun gainedFollowers() = diff(0)
    fun lostFollowers() = diff(1)
    fun blockers() = diff(2)
    fun closedAccounts() = diff(3).map { it.userMetadataModel }
    fun mutualUsers() = friends(1, back("IN"))
    fun notFollowingBack() = friends(1, back("NOT IN"))
    fun notFollowedBack() = friends(0, back("NOT IN"))

    fun mostEngagedUsers() = engaged("SELECT $U, SUM(comment=0), SUM(comment) FROM engage JOIN meta USING(userId) WHERE owner=? AND userId<>owner GROUP BY userId ORDER BY COUNT(*) DESC, userId", owner)

    fun mostPopularPosts(): List<FeedNodeModel> {
        val me = currentUser.let { InstaUserMetadataModel(it?.userId, it?.userName, it?.fullName, it?.profilePictureUrl) }
        return q("SELECT m.shortcode, url, TOTAL(comment=0), TOTAL(comment) FROM media m LEFT JOIN engage e ON e.owner=m.owner AND e.shortcode=m.shortcode WHERE m.owner=? GROUP BY m.rowid ORDER BY COUNT(e.rowid) DESC, m.rowid DESC", owner) {
            node(it.getString(0), it.getString(1), it.getInt(2), it.getInt(3), me)
        }
    }

    fun profileViewers() = engaged(
        "SELECT $U, 0, 0 FROM viewer v JOIN meta USING(userId) WHERE owner=? AND time>? AND userId NOT IN (SELECT userId FROM friend WHERE owner=v.owner AND latest=1 AND kind=0) GROUP BY userId ORDER BY MAX(time) DESC, userId",
        owner, System.currentTimeMillis() - 7 * 86_400_000L
    ).map { StalkerCandidateWithMetadataModel(it.userMetadataModel, it.engagedUserModel) }

    fun markProfileViewersSeen() = exec("UPDATE viewer SET seen=1 WHERE owner=?", owner)

    fun userStories(userId: Long): UserStoryResponseModel? {
        val u = server().user(userId) ?: return null
        fun urls(url: String?) = listOfNotNull(url).map { StoryItemModel.Candidate().apply { this.url = it } }
        return UserStoryResponseModel().apply {
            items = u.stories.map { s ->
                StoryItemModel().apply {
                    pk = s.pk; media_type = s.mediaType; video_duration = s.videoDuration; video_versions = urls(s.videoUrl)
                    image_versions2 = StoryItemModel.ImageVersions().apply { candidates = urls(s.imageUrl) }
                    user = StoryItemModel.User().apply { pk = u.pk; username = u.username; full_name = u.fullName; profile_pic_url = u.profilePicUrl }
                }
            }
        }
    }

    fun highlights(userId: Long) = server().user(userId)?.highlights ?: emptyList()
    fun searchUsers(query: String) = server().all.filter { it.username.contains(query.trim(), true) }.map { it.meta() }

    fun stats() = q("SELECT * FROM stats WHERE owner=? ORDER BY rowid", owner) {
        UserStatsModel(it.getLong(1), it.getInt(2), it.getInt(3), it.getInt(4), it.getInt(5), it.getInt(6))
    }

    fun post(shortcode: String): FeedNodeModel? {
        for (u in server().all) u.media.find { it.shortcode == shortcode }?.let { return node(shortcode, it.imageUrl, it.likers.size, it.commenters.size, u.meta()) }
        return null
    }
}
