/*
 * Checks that validateAndTestKey accepts a key the Gemini stub takes, even with spaces around it,
 * and passes on the stub's error for a key it rejects. A blank key gets a fixed message, and
 * validation stores nothing, since isConfigured stays false.
 */
package com.example.service

import androidx.test.core.app.ApplicationProvider
import com.example.data.byok.ByokKeyManager
import com.example.data.byok.ByokValidationResult
import com.example.stubs.GeminiStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ByokKeyManagerTest {
    @Test fun validateAndTestKeyCallsGenerateContent() = runBlocking {
        GeminiStub().use { stub ->
            System.setProperty("gemini.base.url", stub.url)
            try {
                val keys = ByokKeyManager(ApplicationProvider.getApplicationContext())
                assertTrue(keys.validateAndTestKey(" AIzaGoodKey ", "gemini-3.1-pro").isValid)
                val bad = keys.validateAndTestKey("wrong", "gemini-3.1-pro")
                assertFalse(bad.isValid)
                assertTrue(bad.message, bad.message.contains("API key not valid"))
                assertEquals(ByokValidationResult(false, "API key cannot be empty."), keys.validateAndTestKey("  ", "gemini-3.1-pro"))
                assertFalse(keys.isConfigured)
            } finally {
                System.clearProperty("gemini.base.url")
            }
        }
    }
}
