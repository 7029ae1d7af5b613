/*
 * Sets up the app-wide singletons when the process starts and supplies WorkManager's
 * configuration. onCreate initializes AppStorageProvider, then InstalibSDK, then the shared
 * PremiumHolder, and later code relies on all three.
 */
package com.pririrex.profilimebakanlar

import android.app.Application
import androidx.work.Configuration
import com.pririrex.profilimebakanlar.utils.PremiumHolder
import com.yazilimekibi.instalib.InstalibSDK
import java.util.concurrent.Executors

class App : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        AppStorageProvider.init(this)
        InstalibSDK.init(this)
        premiumHolder = PremiumHolder(this)
    }

    // WorkManager starts on first use with this configuration; no initializer provider is declared.
    override fun getWorkManagerConfiguration() =
        Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()

    companion object {
        // This is lateinit, so reading it before onCreate has assigned it throws.
        lateinit var premiumHolder: PremiumHolder
    }
}
