/*
 * Robolectric Compose tests that drive the three AI dialogs through their visible labels and
 * content descriptions. Each callback appends a tag to `calls`, and copied text is read back from
 * the system clipboard. The BYOK test points `gemini.base.url` at a loopback GeminiStub before
 * anything is composed and clears the property afterwards.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.composeHost
import com.example.data.byok.ByokKeyManager
import com.example.stubs.GeminiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiDialogsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * A lower order makes this the outer rule, so whatever composeHost sets up is in place before
     * the compose rule starts hosting content.
     */
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * The non-null assertion fails construction if the runtime gives no clipboard service.
     */
    private val clipboard = context.getSystemService(ClipboardManager::class.java)!!
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private val calls = mutableListOf<String>()

    /**
     * When there is no clip, Kotlin's toString on null gives the string "null", so a missing copy
     * shows up as an assertion mismatch rather than an exception.
     */
    private fun clipText() = clipboard.primaryClip?.getItemAt(0)?.text.toString()

    /**
     * Copying records nothing in `calls`, so the expected order reflects BYOK being clicked before
     * Close.
     */
    @Test fun auditDialogCopiesTheReportAndOpensByok() {
        rule.setContent {
            AiTradeAuditDialog("AUDIT REPORT", "gemini-3.1-pro", { calls += "dismiss" }, { calls += "byok" })
        }
        rule.onNodeWithText("AUDIT REPORT").assertExists()
        rule.onNodeWithText("Copy Report").performClick()
        assertEquals("AUDIT REPORT", clipText())
        rule.onNodeWithText("BYOK Settings").performClick()
        rule.onNodeWithContentDescription("Close").performClick()
        assertEquals(listOf("byok", "dismiss"), calls)
    }

    @Test fun byokDialogPastesTestsSavesAndClearsTheKey() {
        GeminiStub().use { stub ->
            System.setProperty("gemini.base.url", stub.url)
            try {
                val keys = ByokKeyManager(context)
                // Seeding the clipboard gives the Paste button a known key to put into the field.
                clipboard.setPrimaryClip(ClipData.newPlainText("key", "AIzaPastedKey"))
                rule.setContent { ByokSettingsDialog(keys, { calls += "dismiss" }, { calls += "updated" }) }
                rule.onNodeWithContentDescription("Paste").performClick()
                // The model is chosen before testing, so the success message names gemini-3.1-pro.
                rule.onNodeWithText("gemini-3.1-pro").performClick()
                rule.onNodeWithText("Test Key").performClick()
                // The key test completes asynchronously, so this polls for up to 10 s;
                // onAllNodesWithText returns an empty list instead of throwing while the message
                // is absent.
                rule.waitUntil(10_000) { rule.onAllNodesWithText("✅ Key works with gemini-3.1-pro.").fetchSemanticsNodes().isNotEmpty() }
                rule.onNodeWithText("Save Settings").performClick()
                assertEquals("AIzaPastedKey" to "gemini-3.1-pro", keys.getApiKey() to keys.selectedModel)
                rule.onNodeWithText("Clear Key").performClick()
                assertFalse(keys.isConfigured)
                // Save records "updated" then "dismiss", and Clear Key records only "updated".
                assertEquals(listOf("updated", "dismiss", "updated"), calls)
            } finally {
                // The property is cleared even when an assertion fails, so later tests do not
                // reach the closed stub.
                System.clearProperty("gemini.base.url")
            }
        }
    }

    @Test fun copilotDialogRunsScannerAsksAndCopies() {
        rule.setContent {
            // Holding the response in remembered state lets the scanner and query callbacks change
            // what the dialog displays.
            var response by remember { mutableStateOf<String?>(null) }
            AiCopilotDialog(
                modelName = "gemini-3.5-flash",
                isProcessing = false,
                copilotResponse = response,
                onDismiss = { calls += "dismiss" },
                onRunScanner = { response = "SCAN RESULT" },
                onSendQuery = { q -> response = "ANSWER TO $q" },
                onOpenSettings = { calls += "settings" }
            )
        }
        rule.onNodeWithText("Run Market Scanner").performClick()
        rule.onNodeWithText("SCAN RESULT").assertExists()
        // onNode throws if more than one node matches, so this relies on the dialog having exactly
        // one editable field.
        rule.onNode(hasSetTextAction()).performTextInput("Gold outlook?")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.onNodeWithContentDescription("Copy").performClick()
        // Send replaced "SCAN RESULT", so Copy takes the latest answer.
        assertEquals("ANSWER TO Gold outlook?", clipText())
        rule.onNodeWithText("BYOK Settings").performClick()
        rule.onNodeWithText("Close").performClick()
        assertEquals(listOf("settings", "dismiss"), calls)
    }
}
