/*
 * Tests the entry screens: splash routing, update and premium checks, intro buttons, login errors
 * and the first analysis. Remote config comes from a properties file named by the
 * remoteconfig.file system property. Purchases come from Iap.paidForTest.
 */
package com.pririrex.profilimebakanlar

import android.widget.Button
import android.widget.EditText
import com.huawei.hms.iap.Iap
import com.pririrex.profilimebakanlar.view.activities.InitialAnalyzeActivity
import com.pririrex.profilimebakanlar.view.activities.IntroActivity
import com.pririrex.profilimebakanlar.view.activities.IntroNewActivity
import com.pririrex.profilimebakanlar.view.activities.LoginActivity
import com.pririrex.profilimebakanlar.view.activities.MainActivity
import com.pririrex.profilimebakanlar.view.activities.SplashActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class StartTest : AppTest() {
    @Test
    fun splashOpensIntroWithoutAccountAndMainWithOne() {
        // With no saved account, splash opens IntroNewActivity; after login it opens MainActivity.
        assertEquals(IntroNewActivity::class.java.name, started(launch(SplashActivity::class.java)).component?.className)
        login()
        assertEquals(MainActivity::class.java.name, started(launch(SplashActivity::class.java)).component?.className)
    }

    @Test
    fun splashStoresOnlyANewerVersionAsUpdate() {
        val config = File.createTempFile("config", ".properties")
        System.setProperty("remoteconfig.file", config.path)
        // Each row gives a version, the required flag and the expected stored type. 1.0.1 required
        // gives 1; 1.1.0 and the shorter 1.1, not required, give 2; 1.x and 1.0.0 store nothing. A
        // null right after a 2 shows that each splash clears the type stored before.
        for ((version, required, type) in listOf(Triple("1.0.1", true, 1), Triple("1.1.0", false, 2), Triple("1.1", false, 2), Triple("1.x", false, null), Triple("1.0.0", false, null))) {
            config.writeText("android_update_me_current_version=$version\nandroid_update_me_required=$required\nandroid_update_me_store_url=http://store/app\n")
            launch(SplashActivity::class.java)
            assertEquals(version, type, storage.getInt("UPDATE_AVAILABLE_TYPE", null))
        }
        assertEquals("http://store/app", storage.getString("playStoreUrl", null))
        // Cleared so that later tests do not read this file.
        System.clearProperty("remoteconfig.file")
    }

    @Test
    fun splashKeepsPremiumOnlyWhenItIsOwned() {
        storage.storeBoolean("IS_USER_PREMIUM", true)
        launch(SplashActivity::class.java)
        // A stored premium flag with nothing owned is turned off.
        assertEquals(false, storage.getBoolean("IS_USER_PREMIUM", true))
        Iap.paidForTest = true
        // With the purchase flag set, the request completes a purchase that the next splash finds
        // owned.
        launch(IntroActivity::class.java).requestPremiumAccess {}
        launch(SplashActivity::class.java)
        assertEquals(true, storage.getBoolean("IS_USER_PREMIUM", false))
    }

    @Test
    fun introLoginControlsOpenLogin() {
        val intro = launch(IntroNewActivity::class.java)
        intro.findViewById<android.view.View>(R.id.layoutLogin).performClick()
        assertEquals(LoginActivity::class.java.name, started(intro).component?.className)
        val old = launch(IntroActivity::class.java)
        old.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals(LoginActivity::class.java.name, started(old).component?.className)
    }

    @Test
    fun loginSaysWhatIsWrongAndSavesTheAccount() {
        val login = launch(LoginActivity::class.java)
        fun attempt(username: String, password: String) {
            login.findViewById<EditText>(R.id.edt_username).setText(username)
            login.findViewById<EditText>(R.id.edt_password).setText(password)
            login.findViewById<Button>(R.id.btn_login).performClick()
        }
        // An empty password is refused with the login_empty toast.
        attempt("me", "")
        assertEquals(app.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast())
        attempt("me", "wrong")
        // The wrong password answers with some other toast, and no account is saved.
        waitFor { ShadowToast.getTextOfLatestToast() != app.getString(R.string.login_empty) }
        assertEquals(null, repo.defaultAppUser)
        attempt("me", "pw")
        // The right password saves account 1 and opens the first analysis.
        assertEquals(InitialAnalyzeActivity::class.java.name, started(login).component?.className)
        assertEquals(1L, repo.defaultAppUser?.userId)
    }

    @Test
    fun initialAnalysisRunsTheChainThenOpensMain() {
        login()
        // setup runs the whole start; the controller is kept so the activity can be destroyed
        // later.
        val controller = Robolectric.buildActivity(InitialAnalyzeActivity::class.java).setup()
        val analyze = controller.get()
        assertEquals(MainActivity::class.java.name, started(analyze).component?.className)
        assertEquals(1, repo.stats().size)
        // The completion key starts with the user id, 1 here.
        assertEquals(true, storage.getBoolean("1_IsInitCompleted", false))
        // Once the screen is destroyed, its status ticker shows at most the line already due.
        controller.destroy()
        analyze.statusMessages.run { clear(); add("b"); add("c") }
        // 6.5 seconds lets the ticker keep running after destroy.
        Thread.sleep(6500)
        assertEquals("c", analyze.statusMessages.lastOrNull())
    }
}
