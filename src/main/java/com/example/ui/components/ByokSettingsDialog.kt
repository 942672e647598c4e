/*
 * Lets the user type or paste their own Gemini key, pick a model from the manager's list, test the
 * key, and save or clear it. The text field and the chosen chip hold local copies, and nothing
 * reaches storage until Save or Clear Key is tapped. The test is handed to testByokKey in the
 * dialog's coroutine scope, along with the same state holders the UI reads. Save closes the
 * dialog; Clear leaves it open.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.byok.ByokKeyManager
import com.example.data.byok.ByokValidationResult
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGold
import com.example.ui.theme.BearishRed
import com.example.ui.theme.BorderStroke as BorderStrokeColor
import com.example.ui.theme.BullishGreen
import com.example.ui.theme.DarkSurfaceElevated
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Edits the user's own Gemini key and model directly on the key manager. onKeyUpdated is called
 * after a save or a clear.
 */
@Composable
fun ByokSettingsDialog(
    byokKeyManager: ByokKeyManager,
    onDismiss: () -> Unit,
    onKeyUpdated: () -> Unit
) {
    // Read once when the dialog enters composition. A change to the stored key made elsewhere
    // while the dialog is open is not picked up.
    val apiKeyInput = remember { mutableStateOf(byokKeyManager.getApiKey()) }
    // If the saved model is not in AVAILABLE_MODELS, no chip is selected, and Save keeps that
    // value unless a chip is tapped.
    val selectedModel = remember { mutableStateOf(byokKeyManager.selectedModel) }
    val isTestingKey = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<ByokValidationResult?>(null) }
    val clipboardManager = LocalClipboardManager.current
    // Tied to the dialog's composition, so a key test still running is cancelled when the dialog
    // closes.
    val scope = rememberCoroutineScope()

    AiDialogFrame(
        title = "BYOK AI Settings",
        subtitle = null,
        closeIcon = ComposableSingletonsByokSettingsDialogKt.closeIcon,
        onDismiss = onDismiss
    ) {
        Text(
            "Paste your Google Gemini API key. It is stored on this device only.",
            color = TextSecondary,
            fontSize = 12.sp
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The paste button replaces the whole field with the clipboard text. When the clipboard
        // holds no text, the field stays as it is.
        OutlinedTextField(
            value = apiKeyInput.value,
            onValueChange = { apiKeyInput.value = it },
            placeholder = ComposableSingletonsByokSettingsDialogKt.apiKeyPlaceholder,
            trailingIcon = {
                IconButton(
                    onClick = { clipboardManager.getText()?.let { apiKeyInput.value = it.text } },
                    content = ComposableSingletonsByokSettingsDialogKt.pasteIcon
                )
            },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedContainerColor = DarkSurfaceElevated,
                unfocusedContainerColor = DarkSurfaceElevated,
                focusedBorderColor = AccentCyan,
                unfocusedBorderColor = BorderStrokeColor
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        Text("Model", color = TextSecondary, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per model in the manager's list. A tap changes only the local choice.
            ByokKeyManager.AVAILABLE_MODELS.forEach { model ->
                FilterChip(
                    selected = selectedModel.value == model,
                    onClick = { selectedModel.value = model },
                    label = { Text(model, fontSize = 12.sp) }
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // The state holders themselves are passed, not their current values. The button is
        // disabled while isTestingKey is true.
        OutlinedButton(
            onClick = {
                scope.launch { testByokKey(byokKeyManager, isTestingKey, testResult, apiKeyInput, selectedModel) }
            },
            enabled = !isTestingKey.value,
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            if (isTestingKey.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = AccentCyan, strokeWidth = 2.dp)
            } else {
                Text("Test Key", color = AccentCyan)
            }
        }

        // Stays on screen until the next test or a clear, coloured by whether the key passed.
        testResult.value?.let { result ->
            Spacer(modifier = Modifier.height(8.dp))
            Text(result.message, color = if (result.isValid) BullishGreen else BearishRed, fontSize = 12.sp)
        }

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Only the stored key is removed; the saved model stays, and the dialog remains open.
            TextButton(
                onClick = {
                    byokKeyManager.clearKey()
                    apiKeyInput.value = ""
                    testResult.value = null
                    onKeyUpdated()
                },
                content = ComposableSingletonsByokSettingsDialogKt.clearKeyButtonContent
            )
            // The raw field text is saved and the manager trims it. A blank key is stored as
            // empty, which isConfigured treats as not set. onKeyUpdated runs before onDismiss.
            Button(
                onClick = {
                    byokKeyManager.saveSettings(apiKeyInput.value, selectedModel.value)
                    onKeyUpdated()
                    onDismiss()
                },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentGold),
                content = ComposableSingletonsByokSettingsDialogKt.saveSettingsButtonContent
            )
        }
    }
}
