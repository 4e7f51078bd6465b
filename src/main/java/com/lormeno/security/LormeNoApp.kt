package com.lormeno.security

import android.app.Application
import androidx.work.Configuration
import com.lormeno.security.automation.SecurityTaskCoordinator

class LormeNoApp : Application(), Configuration.Provider {
    /**
     * onCreate registers the enabled scan and privacy schedules, so they run without the user
     * opening Automation.
     */
    override fun onCreate() {
        super.onCreate()
        SecurityTaskCoordinator.getInstance(this).initializeAutomation()
    }

    /**
     * WorkManager initializes itself on first use from this configuration: library manifests are
     * not merged here, so no androidx.startup entry does it.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
