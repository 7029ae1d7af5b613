/*
 * Binds lists into the shared card layout for a RecyclerView. ItemAdapter handles inflation, the
 * item count, finding the views and tap handling. Each subclass only fills the image, count and
 * title for its own item type: dashboard figures, engaged users or posts.
 */
package com.pririrex.profilimebakanlar.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pririrex.profilimebakanlar.R
import com.pririrex.profilimebakanlar.models.FollowerDataItemModel
import com.pririrex.profilimebakanlar.utils.loadImage
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.models.FeedNodeModel

/** Shows each item in an item_card (img, txt_count, txt_title); a tap hands the item to onClick. */
abstract class ItemAdapter<T>(private val items: List<T>, private val onClick: (T?) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This runs on every bind, including for recycled views, so it must set each view it relies
     * on.
     */
    abstract fun bind(item: T, image: ImageView, count: TextView, title: TextView)

    /**
     * The holder is an empty anonymous subclass, so the views are found again by id on each bind
     * instead of being cached.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)) {}

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        bind(item, view.findViewById(R.id.img), view.findViewById(R.id.txt_count), view.findViewById(R.id.txt_title))
        // The listener is set on each bind so that a recycled card taps through to the item it now
        // shows, not the one it first held.
        view.setOnClickListener { onClick(item) }
    }
}

class DashboardAdapter(items: List<FollowerDataItemModel>, onClick: (FollowerDataItemModel?) -> Unit) :
    ItemAdapter<FollowerDataItemModel>(items, onClick) {
    override fun bind(item: FollowerDataItemModel, image: ImageView, count: TextView, title: TextView) {
        image.setImageResource(item.icon)
        // The count is shown as plain digits, so 12 gives "12".
        count.text = "${item.count}"
        title.text = item.title
    }
}

class EngagedUsersAdapter(items: List<EngagedUserWithMetadataModel>, onClick: (EngagedUserWithMetadataModel?) -> Unit) :
    ItemAdapter<EngagedUserWithMetadataModel>(items, onClick) {
    override fun bind(item: EngagedUserWithMetadataModel, image: ImageView, count: TextView, title: TextView) {
        image.loadImage(item.userMetadataModel.profilePictureUrl)
        title.text = item.userMetadataModel.userName
        val engaged = item.engagedUserModel
        // When likes and comments are both 0, the count line is emptied rather than showing zeros.
        count.text = if (engaged.likeCount + engaged.commentCount > 0)
            count.context.getString(R.string.likes_comments, engaged.likeCount, engaged.commentCount) else null
    }
}

class PopularPostsAdapter(items: List<FeedNodeModel>, onClick: (FeedNodeModel?) -> Unit) :
    ItemAdapter<FeedNodeModel>(items, onClick) {
    override fun bind(item: FeedNodeModel, image: ImageView, count: TextView, title: TextView) {
        // Falls back to sourceUrl when the post has no thumbnail.
        image.loadImage(item.thumbnailUrl ?: item.sourceUrl)
        // title is never set here, so it keeps whatever the layout gives it.
        count.text = count.context.getString(R.string.likes_comments, item.likeCount, item.commentCount)
    }
}
