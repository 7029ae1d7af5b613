/*
 * Shows one post, looked up by the postShortcode extra, as an image with its like and comment
 * counts.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.pririrex.profilimebakanlar.R
import com.pririrex.profilimebakanlar.utils.loadImage

class PostViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_view)
        // For a video the thumbnail is shown instead of the source. A null post shows no image and
        // 0 for both counts.
        getViewModel().getPost(intent.getStringExtra("postShortcode")).observe(this) { post ->
            findViewById<ImageView>(R.id.img).loadImage(if (post?.isVideo == true) post.thumbnailUrl else post?.sourceUrl)
            findViewById<TextView>(R.id.txt_count).text =
                getString(R.string.likes_comments, post?.likeCount ?: 0, post?.commentCount ?: 0)
        }
    }
}
