package com.telberel.mydasma

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.telberel.mydasma.stubs.AndroidKeyStoreStub
import com.telberel.mydasma.stubs.StubBackend
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource

/**
 * Runs before the activity starts: the keystore stand-in and a fresh replacement backend.
 */
class StubBackendRule(private val seed: StubBackend.() -> Unit = {}) : ExternalResource() {
    override fun before() {
        runDroppedComposeDispatch()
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
        // FileProvider keeps its roots statically; each test's app has new directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Robolectric drops what the main looper holds between tests. Compose's UI dispatcher is one per
     * JVM and posts its callback only while none is pending, so a dropped one would leave it, and the
     * snapshot changes it applies, stopped for every later test: its callback runs here instead.
     */
    private fun runDroppedComposeDispatch() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Runnable).run()
    }
}
