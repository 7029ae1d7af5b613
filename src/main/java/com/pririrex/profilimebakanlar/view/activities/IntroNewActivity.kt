/*
 * Shows the newer intro screen, where tapping the login area opens LoginActivity.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.content.Intent
import android.os.Bundle
import com.pririrex.profilimebakanlar.R
import android.view.View

class IntroNewActivity : BaseActivity() {
    private val layoutLogin by lazy { findViewById<View>(R.id.layoutLogin) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro_new)
        layoutLogin.setOnClickListener {
            val i = Intent(this, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK clears the existing task, so LoginActivity becomes its only
            // activity and back cannot return to this intro.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(i)
        }
    }

}
