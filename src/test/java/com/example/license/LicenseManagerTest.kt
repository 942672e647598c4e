/*
 * Drives LicenseManager against a licence stub server, or against a URL with no server behind it,
 * and checks what it keeps in the app_license_vault preferences. A refused activation saves
 * nothing, a refused trial is cached as expired, and a first offline start asks for the handshake.
 * Offline, a cached trial is judged by the stored clock values, update checks depend on the
 * server's version, and deactivation clears the saved licence.
 */
package com.example.license

import android.content.Context
import com.example.stubs.LicenseServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the manager reads, so tests can plant cached trial and licence
     * values directly.
     */
    private val prefs = context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE)
    private val manager = LicenseManager(context)

    /**
     * Starts a stub reporting latestVersion, points the manager at it through the system property,
     * runs the block and closes the server once the block returns.
     */
    private fun <T> withServer(latestVersion: String = "1.0.0", block: suspend () -> T): T =
        LicenseServerStub(latestVersion).use {
            System.setProperty("license.server.url", it.url)
            runBlocking { block() }
        }

    @After
    fun clearServer() {
        // System properties are shared by the whole JVM, so the URL is cleared before the next
        // test.
        System.clearProperty("license.server.url")
    }

    @Test
    fun activationIsRefusedWithTheServersTextAndNothingIsSaved() = withServer {
        val empty = manager.activate("   ")
        assertEquals("License key cannot be empty.", empty.exceptionOrNull()?.message)

        // The refusal text is the server's, with the key upper-cased.
        val refused = manager.activate("frxsgnl-abcd-efgh")
        assertEquals("License key FRXSGNL-ABCD-EFGH is not valid for frxsgnl.", refused.exceptionOrNull()?.message)
        assertFalse(manager.isActivated)
        assertNull(manager.savedKey)
    }

    @Test
    fun refusedTrialIsCachedAsExpired() = withServer {
        val status = manager.checkTrial()
        assertFalse(status.isTrialActive)
        val state = manager.getCurrentLicenseState()
        assertTrue(state.isExpired)
        assertFalse(state.trialActive)
        assertFalse(state.isHandshakeRequired)
        assertEquals("EXPIRED", state.tier)
    }

    @Test
    fun firstStartWithoutServerNeedsTheHandshake() {
        // use closes the stub before its URL is stored, so the manager finds nothing listening
        // there.
        System.setProperty("license.server.url", LicenseServerStub("1.0.0").use { it.url })
        val status = runBlocking { manager.checkTrial() }
        assertTrue(status.isHandshakeRequired)
        assertTrue(manager.getCurrentLicenseState().isHandshakeRequired)
    }

    @Test
    fun offlineCachedTrialLocksOnRollbackOrExpiryElseCountsDaysLeft() {
        System.setProperty("license.server.url", LicenseServerStub("1.0.0").use { it.url })
        val day = 86_400_000L
        fun offline(lastKnown: Long, expires: Long): TrialStatus {
            prefs.edit().putBoolean("trial_initialized", true).putBoolean("cached_trial_active", true)
                .putLong("trial_last_known_epoch", lastKnown).putLong("trial_expires_epoch", expires).commit()
            return runBlocking { manager.checkTrial() }
        }
        val now = System.currentTimeMillis()

        // A last-known time one day in the future looks like a clock rolled back, so the trial is
        // locked even though it would expire in five days.
        val rolledBack = offline(lastKnown = now + day, expires = now + 5 * day)
        assertFalse(rolledBack.isTrialActive)
        assertTrue(manager.getCurrentLicenseState().isExpired)

        assertFalse(offline(lastKnown = now - day, expires = now - 1000).isTrialActive)
        assertTrue(manager.getCurrentLicenseState().isExpired)

        // 2 days 23 h 59 min left is expected as 3 days, both in the returned status and in the
        // saved state.
        val running = offline(lastKnown = now - day, expires = now + 3 * day - 60_000)
        assertTrue(running.isTrialActive)
        assertEquals(3, running.trialDaysLeft)
        val state = manager.getCurrentLicenseState()
        assertFalse(state.isExpired)
        assertEquals(3, state.trialDaysLeft)
    }

    @Test
    fun updateIsAvailableOnlyWhenTheServersVersionIsNewer() {
        // A server version of 1.2.0 gives an update; 1.0.0 gives none.
        val newer = withServer("1.2.0") { manager.checkUpdate() }!!
        assertTrue(newer.isUpdateAvailable)
        assertEquals("1.2.0", newer.latestVersion)
        assertFalse(withServer("1.0.0") { manager.checkUpdate() }!!.isUpdateAvailable)
    }

    @Test
    fun deactivateClearsTheSavedLicence() = withServer {
        prefs.edit().putBoolean("is_activated", true).putString("license_key", "FRXSGNL-1234")
            .putString("tier", "PRO").commit()
        assertTrue(manager.deactivate().isSuccess)
        assertFalse(manager.isActivated)
        assertNull(manager.savedKey)
        assertEquals("FREE", manager.tier)
    }
}
