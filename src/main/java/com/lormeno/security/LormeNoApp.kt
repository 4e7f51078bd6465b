package com.lormeno.security

import android.app.Application

class LormeNoApp : Application() {
    /**
     * onCreate adds nothing beyond the platform's own Application setup.
     */
    override fun onCreate() {
        super.onCreate()
    }
}
