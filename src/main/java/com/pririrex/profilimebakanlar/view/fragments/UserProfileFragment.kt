/*
 * Shows a user's profile picture, username and full name from the "user" argument, and opens that
 * user's stories or highlights.
 */
package com.pririrex.profilimebakanlar.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pririrex.profilimebakanlar.R
import com.pririrex.profilimebakanlar.utils.loadImage
import com.pririrex.profilimebakanlar.view.activities.HighlightActivity
import com.pririrex.profilimebakanlar.view.activities.StoryViewActivity
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel

class UserProfileFragment : Fragment(R.layout.fragment_user_profile) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing or mismatched argument gives null, which leaves the views empty.
        val user = arguments?.getSerializable("user") as? InstaUserMetadataModel
        view.findViewById<ImageView>(R.id.img).loadImage(user?.profilePictureUrl)
        view.findViewById<TextView>(R.id.txt_username).text = user?.userName
        view.findViewById<TextView>(R.id.txt_full_name).text = user?.fullName
        // Each button id maps to the screen it opens, so one loop wires both buttons.
        mapOf(R.id.btn_stories to StoryViewActivity::class.java, R.id.btn_highlights to HighlightActivity::class.java)
            .forEach { (id, screen) ->
                view.findViewById<Button>(id).setOnClickListener {
                    // userId is passed as a Long, and as 0 when there is no user.
                    startActivity(Intent(context, screen).putExtra("userId", user?.userId ?: 0L))
                }
            }
    }
}
