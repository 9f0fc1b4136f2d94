package com.telberel.mydasma

import androidx.test.core.app.ApplicationProvider
import com.telberel.mydasma.stubs.AndroidKeyStoreStub
import com.telberel.mydasma.stubs.StubBackend
import org.junit.rules.ExternalResource

/** Runs before the activity starts: the keystore stand-in and a fresh replacement backend. */
class StubBackendRule(private val seed: StubBackend.() -> Unit = {}) : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStub.install()
        StubBackend.start().reset()
        StubBackend.seed()
        // The vault keeps one preferences instance per process, so a session would outlive its test.
        SecureSessionStore(ApplicationProvider.getApplicationContext()).clearSession()
    }
}
