/*
 * Sets up the splash screen and routes the user onward. It first sets Remote Config settings and
 * defaults, prepares the premium state, and starts Mobile Ads. It then compares the remote version
 * with the app's own version name and stores update flags. Every path of that check ends in
 * checkUserAndNavigate, which starts MainActivity when a default user exists and IntroNewActivity
 * otherwise.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.content.Intent
import android.os.Bundle
import com.pririrex.profilimebakanlar.App
import com.pririrex.profilimebakanlar.AppStorageProvider
import com.pririrex.profilimebakanlar.R
import com.google.android.gms.ads.MobileAds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : BaseActivity() {
    /**
     * Reads Remote Config values that may be defaults or earlier activated values, because the
     * fetchAndActivate started in onCreate is not awaited.
     */
    private fun checkForUpdate() {
        try {
            AppStorageProvider.storage().storeBoolean("HIDE_ANALYTICS_PROFILEV", false)
            val latestVersionName: String = Firebase.remoteConfig["android_update_me_current_version"].asString()
            // Dots are stripped, so "1.2.3" becomes 123; a non-numeric part throws and lands in
            // the catch below.
            val latestVersion: Int = latestVersionName.replace(".", "").toInt()
            // The versions are compared part by part, a missing part counting as 0, so "1.10" is
            // newer than "1.9.1" and "1.1" is the same as "1.1.0".
            val latestParts = latestVersionName.split(".").map { it.toInt() }
            val currentParts = getString(R.string.versionName).split(".").map { it.toInt() }
            // For example, latest "1.10" and current "1.9.1" give parts [1,10] and [1,9,1]. The
            // differences are [0,1,-1], so the first nonzero one is 1 and an update is flagged.
            val firstDifference = (0 until maxOf(latestParts.size, currentParts.size))
                .map { latestParts.getOrElse(it) { 0 } - currentParts.getOrElse(it) { 0 } }
                .firstOrNull { it != 0 } ?: 0
            val hasToUpdateApp: Boolean =
                Firebase.remoteConfig["android_update_me_required"].asBoolean()
            // Only a strictly newer remote version counts; equal versions give 0 and older ones
            // give a negative value.
            if (firstDifference > 0) {
                AppStorageProvider.storage().storeInt("UPDATE_AVAILABLE_VERSION", latestVersion)
                // Type 1 marks a required update and type 2 an optional one.
                if (hasToUpdateApp) {
                    AppStorageProvider.storage().storeInt("UPDATE_AVAILABLE_TYPE", 1)
                } else {
                    AppStorageProvider.storage().storeInt("UPDATE_AVAILABLE_TYPE", 2)
                }
                AppStorageProvider.storage().storeString(
                    "playStoreUrl",
                    Firebase.remoteConfig["android_update_me_store_url"].asString()
                )
                checkUserAndNavigate()
            } else {
                // Clearing the key drops any update type stored by an earlier launch once the app
                // is current.
                AppStorageProvider.storage().remove("UPDATE_AVAILABLE_TYPE")
                checkUserAndNavigate()
            }
        } catch (e: java.lang.Exception) {
            // A parse or config failure is reported, the update flag is cleared, and navigation
            // still goes ahead, so the splash never stalls.
            FirebaseCrashlytics.getInstance().recordException(e)
            AppStorageProvider.storage().remove("UPDATE_AVAILABLE_TYPE")
            checkUserAndNavigate()
        }
    }

    private fun checkUserAndNavigate() {
        // The default user is read off the main thread, and the save and activity start happen
        // back on Main.
        GlobalScope.launch{
            val defaultAppUser = InstalibSDK.repository.defaultAppUser
            withContext(Dispatchers.Main) {
                if(defaultAppUser != null){
                    saveUser(defaultAppUser)
                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    // Clearing the task removes the splash from the back stack.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }else{
                    val intent = Intent(this@SplashActivity, IntroNewActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Firebase.remoteConfig.apply {
            // Fetches are throttled to once every 1800 seconds, that is 30 minutes.
            setConfigSettingsAsync(remoteConfigSettings{
                minimumFetchIntervalInSeconds = 1800
            })
            setDefaultsAsync(
                mapOf(
                    "android_update_me_store_url" to "com.pririrex.profilimebakanlar",
                    "android_update_me_current_version" to getString(R.string.versionName),
                    "android_update_me_required" to false,
                    "android_custom_ad_is_show" to false,
                    "android_custom_ad_text" to "",
                    "android_custom_ad_text_en" to "",
                    "android_custom_ad_open_url" to "",
                    "hide_analytics_profile_v" to false
                )
            )
            fetchAndActivate()
        }

        if(App.premiumHolder.manager().isPremium(this)){
            // Premium starts stored as false and becomes true only when the observer reports both
            // initiated and premium.
            AppStorageProvider.storage().storeBoolean("IS_USER_PREMIUM", false)
            App.premiumHolder.manager().setPremiumListener{ succss ->
                if(succss){
                    App.premiumHolder.manager().observePremium{ initiated, premium ->
                        if(initiated && premium){
                            AppStorageProvider.storage().storeBoolean("IS_USER_PREMIUM", true)
                        }else{
                            AppStorageProvider.storage().storeBoolean("IS_USER_PREMIUM", false)
                        }
                    }
                }}
        }else{
            App.premiumHolder.repository().setValue(null)
            App.premiumHolder.repository().addListener {
            }
        }

        MobileAds.initialize(this) { _ ->
        }

        AppStorageProvider.storage().storeBoolean("LanguageChange", false)

        // Called last, after the Remote Config defaults are in place.
        checkForUpdate()
    }
}
