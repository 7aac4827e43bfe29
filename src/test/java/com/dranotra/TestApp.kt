package com.dranotra

import androidx.work.impl.WorkManagerImpl

/** Robolectric uses this in place of [App] (Test + the manifest's class name): a fresh WorkManager per test. */
class TestApp : App() {
    override fun onCreate() {
        WorkManagerImpl.setDelegate(null)
        super.onCreate()
    }
}
