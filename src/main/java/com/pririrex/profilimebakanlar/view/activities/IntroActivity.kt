/*
 * Shows the intro screen, whose login button opens LoginActivity.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.content.Intent
import android.os.Bundle
import com.pririrex.profilimebakanlar.R
import android.widget.Button

class IntroActivity : BaseActivity() {
    private val btn_login by lazy { findViewById<Button>(R.id.btn_login) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_intro)

        btn_login.setOnClickListener {
            val i = Intent(this, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK clears the existing task, so LoginActivity becomes its only
            // activity and back cannot return to the intro.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(i)

        }
    }

}
