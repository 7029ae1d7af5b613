/*
 * Common base for the app's screens. It reaches the current and saved accounts through
 * InstalibSDK.repository and gives each activity its MainViewModel. It also saves media files
 * under filesDir/downloads, buys premium and shows simple dialogs. The companion holds the shared
 * loading flag and the download-folder rules, which fragments use without an activity instance.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.pririrex.profilimebakanlar.App
import com.pririrex.profilimebakanlar.AppStorageProvider
import com.pririrex.profilimebakanlar.R
import com.pririrex.profilimebakanlar.viewmodel.MainViewModel
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel
import com.yazilimekibi.instalib.models.FeedNodeModel
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BaseActivity : AppCompatActivity() {
    /**
     * This is read fresh on every access, so it follows setCurrentUser at once.
     */
    val appUser: AppUserModel? get() = currentUser()

    /**
     * The view model is scoped to this activity, so fragments calling mainViewModel get this same
     * instance.
     */
    fun getViewModel() = ViewModelProvider(this)[MainViewModel::class.java]

    /**
     * Whatever saveAppUser returns becomes the current user.
     */
    fun saveUser(user: AppUserModel) = setCurrentUser(InstalibSDK.repository.saveAppUser(user))

    /**
     * A null url answers false without touching the disk.
     */
    fun checkAlreadyDownloaded(url: String?, result: (Boolean) -> Unit) =
        result(url != null && downloadedFile(this, url).exists())

    /** Saves the media's sourceUrl into the download folder, then says how it went. */
    fun downloadMedia(feedNode: FeedNodeModel?, container: View) {
        // A missing node or a null source URL returns before any work starts.
        val url = feedNode?.getSourceUrl() ?: return
        GlobalScope.launch(Dispatchers.IO) {
            // The name comes from downloadedFile, so downloading the same URL again overwrites
            // this file.
            val file = downloadedFile(container.context, url)
            // On failure the partly written file is deleted, so checkAlreadyDownloaded does not
            // count it as downloaded.
            val saved = runCatching {
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            }.onFailure { file.delete() }.isSuccess
            // The toast must be shown on the main thread.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    container.context,
                    if (saved) R.string.download_complete else R.string.download_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun logout() {
        // The account is removed from the repository before the current user is cleared.
        InstalibSDK.repository.removeAppUser(currentUser())
        setCurrentUser(null)
        val intent = Intent(this, IntroNewActivity::class.java)
        // CLEAR_TASK with NEW_TASK drops every open screen, so back cannot return to the
        // logged-out account.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * The body runs through runOnUiThread, so this can be called from background callbacks.
     */
    fun showMessageDialog(
        message: String, title: String, positive: String, positiveAction: (() -> Unit)?,
        negative: String?, negativeAction: (() -> Unit)?
    ) = runOnUiThread {
        val builder = AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(positive) { _, _ -> positiveAction?.invoke() }
        // When negative is null, the dialog has only the positive button.
        if (negative != null) builder.setNegativeButton(negative) { _, _ -> negativeAction?.invoke() }
        builder.show()
    }

    /** Buys premium; IS_USER_PREMIUM is stored only when the purchase went through. */
    fun requestPremiumAccess(result: (Boolean) -> Unit) = App.premiumHolder.manager().purchase { premium ->
        if (premium) AppStorageProvider.storage().storeBoolean("IS_USER_PREMIUM", true)
        result(premium)
    }

    companion object {
        /**
         * One flag is shared across all activities: MainActivity posts to it and BaseFragment
         * reads it.
         */
        private val loadingState = MutableLiveData<Boolean>()

        fun currentUser() = InstalibSDK.repository.currentUser
        fun setCurrentUser(user: AppUserModel?) {
            InstalibSDK.repository.currentUser = user
        }

        fun loadingState() = loadingState
        /**
         * mkdirs runs on every call, so the folder exists before any file in it is read or
         * written.
         */
        fun downloadFolder(context: Context) = File(context.filesDir, "downloads").apply { mkdirs() }
        /**
         * The last path segment becomes the file name, so a path ending in /p/abc.jpg gives
         * abc.jpg. With no segment, the URL's hashCode is used instead.
         */
        private fun downloadedFile(context: Context, url: String) =
            File(downloadFolder(context), Uri.parse(url).lastPathSegment ?: url.hashCode().toString())
    }
}
