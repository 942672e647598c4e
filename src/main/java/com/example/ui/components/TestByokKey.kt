/*
 * Tests the entered API key with the chosen model, flagging busy during the call and storing the
 * result in Compose state.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.byok.ByokKeyManager
import com.example.data.byok.ByokValidationResult

suspend fun testByokKey(
    byokKeyManager: ByokKeyManager,
    isTestingKey: MutableState<Boolean>,
    testResult: MutableState<ByokValidationResult?>,
    apiKeyInput: MutableState<String>,
    selectedModel: MutableState<String>
) {
    isTestingKey.value = true
            // Clears any earlier result so it does not show during the new test.
            testResult.value = null
            val result = byokKeyManager.validateAndTestKey(apiKeyInput.value, selectedModel.value)
            testResult.value = result
            isTestingKey.value = false
}
