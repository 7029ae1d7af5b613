// Stands in for Instagram: an in-process server answering from a JSON world file (system property instagram.world).
package instagram

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class Media(val shortcode: String, val imageUrl: String?, val likers: List<Long>, val commenters: List<Long>)

class Story(val pk: Long, val mediaType: Int, val imageUrl: String?, val videoUrl: String?, val videoDuration: Double?, val viewers: List<Long>)

class User(
    val pk: Long, val username: String, val fullName: String?, val profilePicUrl: String?, val closed: Boolean,
    val followers: List<Long>, val following: List<Long>, val blocked: List<Long>,
    val media: List<Media>, val stories: List<Story>, val highlights: List<String>, private val password: String
) {
    internal val cookie = "sessionid=$pk:" + MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
    internal fun login(password: String) = cookie.takeIf { password == this.password && !closed }
}

class Session(users: List<User>, cookie: String?) {
    private val byPk = users.associateBy { it.pk }
    val me = users.find { !it.closed && it.cookie == cookie }
    val all = users.filter { user(it.pk) != null }

    fun user(pk: Long?, viewer: User? = me) = byPk[pk]?.takeIf { !it.closed && (viewer == null || viewer.pk !in it.blocked) }
    fun followers(u: User) = u.followers.mapNotNull { user(it, u) }
    fun following(u: User) = u.following.mapNotNull { user(it, u) }
}

object InstagramServer {
    fun connect(cookie: String?) = Session(world(), cookie)
    fun login(username: String, password: String) = world().find { it.username == username }?.login(password)

    private fun world(): List<User> {
        val file = File(System.getProperty("instagram.world") ?: "stubs/instagram/world.json").absoluteFile
        fun JSONObject.url(k: String) = optString(k).takeIf { it.isNotEmpty() }?.let { File(file.parentFile, it).toURI().toString() }
        fun JSONObject.pks(k: String) = optJSONArray(k).let { a -> List(a?.length() ?: 0) { a!!.getLong(it) } }
        fun <T> JSONObject.each(k: String, f: JSONObject.() -> T) = optJSONArray(k).let { a -> List(a?.length() ?: 0) { a!!.getJSONObject(it).f() } }
        return JSONObject(file.readText()).each("users") {
            User(
                getLong("pk"), getString("username"), optString("full_name"), url("profile_pic_url"), optBoolean("closed"),
                pks("followers"), pks("following"), pks("blocked"),
                each("media") { Media(getString("shortcode"), url("image_url"), pks("likers"), pks("commenters")) },
                each("stories") {
                    Story(getLong("pk"), optInt("media_type", 1), url("image_url"), url("video_url"),
                        if (has("video_duration")) getDouble("video_duration") else null, pks("viewers"))
                },
                each("highlights") { getString("title") }, optString("password")
            )
        }
    }
}
