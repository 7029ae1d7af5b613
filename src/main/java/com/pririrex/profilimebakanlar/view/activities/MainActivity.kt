/*
 * The main screen. It mirrors the state of WorkManager's MainDataWorkers jobs into the shared
 * loading flag. When storage marks an update, it prompts the user to open the store.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.work.WorkManager
import com.pririrex.profilimebakanlar.AppStorageProvider
import com.pririrex.profilimebakanlar.R

class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Loading is true while any tagged work is unfinished, and false once all of it is done or
        // none exists.
        WorkManager.getInstance(this).getWorkInfosByTagLiveData("MainDataWorkers").observe(this) { works ->
            loadingState().postValue(works.any { !it.state.isFinished })
        }

        // Type 1 means the update is required, 2 means it is optional.
        val updateType = AppStorageProvider.storage().getInt("UPDATE_AVAILABLE_TYPE", 0)
        // Any other value, including the default 0 when the key is missing, shows no prompt.
        if (updateType == 1 || updateType == 2) {
            showMessageDialog(getString(R.string.update_message), getString(R.string.update_title), getString(R.string.update), {
                val url = AppStorageProvider.storage().getString("playStoreUrl", "") ?: ""
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (":" in url) url else "market://details?id=$url")))
                }
                // For a required update the screen closes after the button is pressed, and no
                // "later" button is offered.
                if (updateType == 1) finish()
            }, if (updateType == 2) getString(R.string.later) else null, null)
        }
    }
}
