/*
 * Hosts the login form as the whole screen and opens InitialAnalyzeActivity after a successful
 * login.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.content.Intent
import android.os.Bundle
import com.pririrex.profilimebakanlar.view.fragments.LoginDialog

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added to a container, the dialog fragment shows its form as this screen's content.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, LoginDialog.newInstance(getViewModel()) {
            val i = Intent(this, InitialAnalyzeActivity::class.java)
            // These flags clear the task, so pressing back on the analysis screen does not return
            // to login.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(i)
        }).commit()
    }
}
