/*
 * Simple list screens. TextListFragment builds a ListView and fills it with the strings its
 * subclass delivers: stats history, highlights for a userId, or downloaded file names.
 */
package com.pririrex.profilimebakanlar.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.pririrex.profilimebakanlar.R
import com.pririrex.profilimebakanlar.view.activities.BaseActivity
import java.text.DateFormat
import java.util.Date

/** A screen that lists the lines load() hands over, one text line each. */
abstract class TextListFragment : BaseFragment() {
    abstract fun load(show: (List<String>?) -> Unit)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(requireContext())
        // show can run more than once as LiveData updates arrive; each call swaps in a new
        // adapter, and a null list shows as empty.
        load { list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, it.orEmpty()) }
        return list
    }
}

class GraphicsFragment : TextListFragment() {
    override fun load(show: (List<String>?) -> Unit) = mainViewModel().getStats().observe(viewLifecycleOwner) { stats ->
        show(stats?.map {
            // Each line gives the record's time in the default locale's date-time style, then the
            // follower, following, media, like and comment counts.
            getString(R.string.stat_line, DateFormat.getDateTimeInstance().format(Date(it.time)),
                it.followerCount, it.followingCount, it.mediaCount, it.likeCount, it.commentCount)
        })
    }
}

class HighlightsFragment : TextListFragment() {
    /**
     * A missing userId argument loads with 0.
     */
    override fun load(show: (List<String>?) -> Unit) =
        mainViewModel().getHighlights(arguments?.getLong("userId") ?: 0).observe(viewLifecycleOwner) { show(it) }
}

class DownloadsFragment : TextListFragment() {
    /**
     * Names are sorted alphabetically, and a folder that cannot be listed gives null, which shows
     * as an empty list.
     */
    override fun load(show: (List<String>?) -> Unit) = show(BaseActivity.downloadFolder(requireContext()).list()?.sorted())
}
