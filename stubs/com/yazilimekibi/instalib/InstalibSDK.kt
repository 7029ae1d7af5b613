// Stands in for the com.yazilimekibi.instalib library: its entry point, which opens the SQLite store.
package com.yazilimekibi.instalib

import android.content.Context

object InstalibSDK {
    private var app: Context? = null
    lateinit var repository: InstaRepository
        private set

    fun init(context: Context) {
        val c = context.applicationContext ?: context
        if (c !== app) {
            app = c
            repository = InstaRepository(c)
        }
    }
}
