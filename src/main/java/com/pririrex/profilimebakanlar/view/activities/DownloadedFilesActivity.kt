/*
 * Hosts the downloads navigation graph in a single activity and hands the graph the extras of the
 * intent that opened it.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.os.Bundle
import androidx.navigation.findNavController
import com.pririrex.profilimebakanlar.R

class DownloadedFilesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloaded_files)
        val navController = findNavController(R.id.nav_host_fragment)

        // Passing intent.extras as the start destination's arguments lets the caller's extras
        // reach the first downloads screen unchanged.
        navController.setGraph(
            R.navigation.nav_downloads,
            intent.extras
        )
    }
}
