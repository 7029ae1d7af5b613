/*
 * A search screen built in code. It has a one-line username field and a button that searches
 * through the view model and shows the matches in UserListDialog.
 */
package com.pririrex.profilimebakanlar.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.navigation.fragment.findNavController
import com.pririrex.profilimebakanlar.R

class SearchFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val query = EditText(requireContext())
        query.setHint(R.string.username)
        query.isSingleLine = true
        val button = Button(requireContext())
        button.setText(R.string.search)
        button.setOnClickListener {
            val text = query.text.toString().trim()
            // A blank query sends no search.
            if (text.isNotEmpty()) mainViewModel().searchUsers(text).observe(viewLifecycleOwner) {
                // isStateSaved is checked because showing a dialog after the state is saved
                // throws; each result delivered shows a new dialog.
                if (!isStateSaved) UserListDialog.newInstance(it, findNavController(), mainViewModel()).show(childFragmentManager, "userList")
            }
        }
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(query)
        layout.addView(button)
        return layout
    }
}
