package com.telberel.mydasma

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.telberel.mydasma.stubs.AndroidKeyStoreStub
import com.telberel.mydasma.stubs.StubBackend
import org.junit.rules.ExternalResource

/** Runs before the activity starts: the keystore stand-in and a fresh replacement backend. */
class StubBackendRule(private val seed: StubBackend.() -> Unit = {}) : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStub.install()
        // Robolectric starts no content providers, so WorkManager's startup initializer never runs;
        // its test driver stands in, one fresh instance per test.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(), Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        StubBackend.start().reset()
        StubBackend.seed()
        // The vault keeps one preferences instance per process, so a session would outlive its test.
        SecureSessionStore(ApplicationProvider.getApplicationContext()).clearSession()
    }
}
