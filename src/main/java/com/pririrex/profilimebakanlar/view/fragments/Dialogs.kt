/*
 * Dialog fragments for the app's pop-ups and for the login form. UserListDialog shows users in a
 * grid and opens a profile on tap. DialogLauncher offers a rewarded ad or premium for locked
 * content. UserChangeDialog lists the saved accounts with an add-account row last. LoginDialog
 * checks the input, calls login on the view model and saves the account. In each, newInstance sets
 * the data and callbacks directly on fields.
 */
package com.pririrex.profilimebakanlar.view.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.navigation.NavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.pririrex.profilimebakanlar.R
import com.pririrex.profilimebakanlar.ui.adapter.EngagedUsersAdapter
import com.pririrex.profilimebakanlar.view.activities.BaseActivity
import com.pririrex.profilimebakanlar.viewmodel.MainViewModel
import com.yazilimekibi.instalib.database.models.AppUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel

class UserListDialog : DialogFragment() {
    /**
     * This is set only through newInstance.
     */
    private var users: List<EngagedUserWithMetadataModel>? = null
    private var navController: NavController? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // A null or empty list gives a plain message dialog instead of a grid.
        if (users.isNullOrEmpty()) return builder.setMessage(R.string.empty).create()
        val list = RecyclerView(requireContext())
        // Shows three users per row.
        list.layoutManager = GridLayoutManager(requireContext(), 3)
        list.adapter = EngagedUsersAdapter(users.orEmpty()) {
            // The dialog is dismissed before navigating so it does not stay over the profile.
            dismiss()
            // The tapped user's metadata is passed as the "user" argument that UserProfileFragment
            // reads.
            navController?.navigate(R.id.userProfileFragment2, bundleOf("user" to it?.userMetadataModel))
        }
        return builder.setView(list).create()
    }

    companion object {
        fun newInstance(list: List<EngagedUserWithMetadataModel>?, navController: NavController, viewModel: MainViewModel) =
            UserListDialog().also { it.users = list; it.navController = navController }
    }
}

class DialogLauncher : DialogFragment() {
    /**
     * Receives false when the ad fails to load.
     */
    private var onResult: ((Boolean) -> Unit)? = null
    private var onPremium: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.locked)
        .setPositiveButton(R.string.watch_ad) { _, _ ->
            val context = requireContext().applicationContext
            // Access is granted only for an earned reward; an ad that fails to load grants none.
            RewardedAd.load(context, "ca-app-pub-3940256099942544/5224354917", AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    // This callback uses the application context because pressing a button
                    // dismisses the dialog before the load finishes.
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        onResult?.invoke(false)
                        Toast.makeText(context, R.string.no_ad, Toast.LENGTH_SHORT).show()
                    }
                })
        }
        .setNegativeButton(R.string.premium) { _, _ -> onPremium?.invoke() }
        .create()

    companion object {
        fun newInstance(onResult: (Boolean) -> Unit, onPremium: () -> Unit) =
            DialogLauncher().also { it.onResult = onResult; it.onPremium = onPremium }
    }
}

class UserChangeDialog : DialogFragment() {
    private var onAddAccount: (() -> Unit)? = null
    private var onSelect: ((AppUserModel?) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The list starts empty, so a tap before the accounts arrive can only mean add account.
        var users = emptyList<AppUserModel>()
        val addAccount = getString(R.string.add_account)
        // The adapter begins with just the add-account row until the accounts load.
        val names = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, arrayListOf(addAccount))
        (requireActivity() as BaseActivity).getViewModel().getAppUsers().observe(this) {
            // Observed with the dialog fragment as owner, so the rows refresh while the dialog is
            // shown.
            users = it.orEmpty()
            names.clear()
            // A user without a name is shown by userId, and add account stays last; two accounts
            // give rows 0 and 1, with add account at 2.
            names.addAll(users.map { user -> user.userName ?: "${user.userId}" } + addAccount)
        }
        // Tapping row i picks users[i] while i is below users.size, and the final row calls
        // onAddAccount.
        return AlertDialog.Builder(requireContext()).setTitle(R.string.accounts).setAdapter(names) { _, i ->
            if (i < users.size) onSelect?.invoke(users[i]) else onAddAccount?.invoke()
        }.create()
    }

    companion object {
        fun newInstance(onAddAccount: () -> Unit, onSelect: (AppUserModel?) -> Unit) =
            UserChangeDialog().also { it.onAddAccount = onAddAccount; it.onSelect = onSelect }
    }
}

/** The login form; LoginActivity embeds it as its content, HomeFragment shows it as a dialog. */
class LoginDialog : DialogFragment() {
    private var viewModel: MainViewModel? = null
    private var onLoggedIn: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_login, container, false)
        val button = view.findViewById<Button>(R.id.btn_login)
        button.setOnClickListener {
            // The username is trimmed, while the password is kept exactly as typed.
            val username = view.findViewById<EditText>(R.id.edt_username).text.toString().trim()
            val password = view.findViewById<EditText>(R.id.edt_password).text.toString()
            // If either field is empty, a toast is shown and no request is sent.
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(requireContext(), R.string.login_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button is disabled until a result arrives, to stop repeated submits, and any
            // result enables it again.
            button.isEnabled = false
            viewModel?.login(username, password)?.observe(viewLifecycleOwner) { result ->
                button.isEnabled = true
                // On success the account is saved as the current user before the dialog closes and
                // onLoggedIn runs.
                result?.onSuccess {
                    (requireActivity() as BaseActivity).saveUser(it)
                    // showsDialog is false when the fragment is embedded as content, so dismiss
                    // runs only in the dialog form.
                    if (showsDialog) dismiss()
                    onLoggedIn?.invoke()
                }?.onFailure {
                    // A failure shows the exception's message.
                    Toast.makeText(requireContext(), it.message, Toast.LENGTH_LONG).show()
                }
            }
        }
        return view
    }

    companion object {
        fun newInstance(viewModel: MainViewModel, onLoggedIn: () -> Unit) =
            LoginDialog().also { it.viewModel = viewModel; it.onLoggedIn = onLoggedIn }
    }
}
