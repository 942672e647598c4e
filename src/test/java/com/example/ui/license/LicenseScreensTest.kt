/*
 * Robolectric tests that compose one licence screen at a time and click it by label. Each callback
 * appends a tag or the entered key to `clicks`, and each test checks that list in order. Buttons
 * that open links record nothing there. Instead, the started intent is read back from
 * Robolectric's record of activities launched by the application.
 */
package com.example.ui.license

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.license.AppUpdateInfo
import com.example.license.LicenseConfig
import com.example.license.LicenseState
import org.junit.Assert.assertEquals
import com.example.composeHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseScreensTest {
    // createComposeRule hosts the content in ComponentActivity, which the app's manifest does not name
    @get:Rule(order = 0)
    val hostActivity = composeHost()

    @get:Rule(order = 1)
    val rule = createComposeRule()
    private val clicks = mutableListOf<String>()
    /**
     * Each call takes the next started intent off Robolectric's queue, so the calls must follow
     * the order of the clicks.
     */
    private fun openedUrl() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString

    @Test
    fun activationDialogSendsTheTrimmedKeyAndShowsTheRefusal() {
        rule.setContent {
            LicenseActivationDialog(isValidating = false, errorMessage = "Key is not valid.", onDismiss = { clicks += "dismiss" }, onActivate = { clicks += it })
        }
        rule.onNodeWithText("Key is not valid.").assertExists()
        // Adding hasClickAction narrows the match to the clickable node carrying this text; onNode
        // throws if several nodes still match.
        val activate = rule.onNode(hasText("Activate License") and hasClickAction())
        activate.assertIsNotEnabled()
        // The field is found by its placeholder text. The typed " frxsgnl-ab12 " reaches
        // onActivate trimmed and upper-cased as "FRXSGNL-AB12".
        rule.onNodeWithText("FRXSGNL-XXXX-XXXX").performTextInput(" frxsgnl-ab12 ")
        activate.performClick()
        rule.onNodeWithContentDescription("Close").performClick()
        assertEquals(listOf("FRXSGNL-AB12", "dismiss"), clicks)
    }

    @Test
    fun handshakeScreenRetriesAndOpensActivation() {
        rule.setContent {
            // The error message passed here is expected to appear as text on the screen.
            InitialHandshakeScreen("dev-1", "Robo Phone", false, "Connection failed.", { clicks += "retry" }, { clicks += "activate" })
        }
        rule.onNodeWithText("Connection failed.").assertExists()
        rule.onNodeWithText("Retry Connection").performClick()
        rule.onNodeWithText("I Have a License Key").performClick()
        assertEquals(listOf("retry", "activate"), clicks)
    }

    @Test
    fun lockoutScreenOpensActivationAndTheStore() {
        // The trailing lambda is the activation callback. The store and portal buttons start
        // activities instead, so `clicks` ends with only "activate".
        rule.setContent { HardLockoutScreen("dev-1", "Robo Phone") { clicks += "activate" } }
        rule.onNodeWithText("Activate License Key").performClick()
        rule.onNodeWithText("Buy License Key").performClick()
        assertEquals(LicenseConfig.STORE_URL, openedUrl())
        rule.onNodeWithText("Manage Registered Devices").performClick()
        // The second openedUrl call reads the intent queued after the store link.
        assertEquals(LicenseConfig.PORTAL_URL, openedUrl())
        assertEquals(listOf("activate"), clicks)
    }

    @Test
    fun trialBannerShowsDaysAndDismisses() {
        // A count of 5 renders as "Free trial: 5 days left".
        rule.setContent { TrialStartupBanner(5, { clicks += "activate" }, { clicks += "dismiss" }) }
        rule.onNodeWithText("Free trial: 5 days left").assertExists()
        rule.onNodeWithText("Activate").performClick()
        rule.onNodeWithContentDescription("Dismiss").performClick()
        assertEquals(listOf("activate", "dismiss"), clicks)
    }

    @Test
    fun statusDialogChecksUpdatesAndUnlinksAfterConfirming() {
        // The tier, expiry and device id are expected to appear verbatim as separate text nodes.
        val state = LicenseState(isActivated = true, tier = "PRO", expiresAt = "2030-01-01")
        rule.setContent {
            LicenseStatusDialog(state, "dev-1", "Robo Phone", false, { clicks += "dismiss" }, { clicks += "update" }, { clicks += "activate" }, { clicks += "unlink" })
        }
        rule.onNodeWithText("PRO").assertExists()
        rule.onNodeWithText("2030-01-01").assertExists()
        rule.onNodeWithText("dev-1").assertExists()
        rule.onNodeWithText("Check for Updates").performClick()
        rule.onNodeWithText("Unlink This Device").performClick()
        // The first click only asks for confirmation; "unlink" is recorded only after "Unlink
        // Device" is clicked.
        rule.onNodeWithText("Unlink Device").performClick()
        assertEquals(listOf("update", "unlink"), clicks)
    }

    @Test
    fun updateDialogDownloadsOrRemindsLater() {
        val info = AppUpdateInfo(appName = "Forex Signals", latestVersion = "1.2.0", downloadUrl = "http://127.0.0.1/app-1.2.0.apk", isUpdateAvailable = true)
        rule.setContent { InAppUpdateDialog(info) { clicks += "dismiss" } }
        // The expected line joins appName with latestVersion as "v1.2.0".
        rule.onNodeWithText("Forex Signals v1.2.0 (installed v1.0.0)").assertExists()
        rule.onNodeWithText("Download & Install Update").performClick()
        // Download opens downloadUrl as an activity and does not call the dismiss callback, which
        // leaves "dismiss" from Remind Me Later as the only entry.
        assertEquals(info.downloadUrl, openedUrl())
        rule.onNodeWithText("Remind Me Later").performClick()
        assertEquals(listOf("dismiss"), clicks)
    }
}
