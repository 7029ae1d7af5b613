/*
 * A settings screen made of a single logout button, which signs the current account out and
 * returns to the intro screen.
 */
package com.pririrex.profilimebakanlar.view.activities

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import com.pririrex.profilimebakanlar.R

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val button = Button(this)
        button.setText(R.string.logout)
        button.setOnClickListener { logout() }
        setContentView(button, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
