/*
 * Builds the copilot dialog inside the shared AI dialog frame: a scanner button, a result panel, a
 * one-line question field, and a footer for settings and closing. The only state it holds is the
 * typed question. The processing flag and the response come from the caller, and every action goes
 * out through a callback, so the caller decides what a scan or a query does and when a result
 * arrives.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.BorderStroke as BorderStrokeColor
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.DarkSurfaceElevated
import com.example.ui.theme.TextPrimary

/**
 * AI copilot: runs the market scanner or sends a question; the answer comes back through
 * copilotResponse and can be copied.
 */
@Composable
fun AiCopilotDialog(
    modelName: String,
    isProcessing: Boolean,
    copilotResponse: String?,
    onDismiss: () -> Unit,
    onRunScanner: () -> Unit,
    onSendQuery: (String) -> Unit,
    onOpenSettings: () -> Unit
) {
    // Kept across recompositions, but starts empty each time the dialog enters composition.
    // Sending a question does not clear it.
    var question by remember { mutableStateOf("") }
    val clipboardManager = LocalClipboardManager.current

    // The model name appears as the frame's subtitle. The frame's close button and any dismiss
    // request both call onDismiss.
    AiDialogFrame(
        title = "AI Trading Copilot",
        subtitle = modelName,
        closeIcon = ComposableSingletonsAiCopilotDialogKt.closeIcon,
        onDismiss = onDismiss
    ) {
        Spacer(modifier = Modifier.height(12.dp))

        // Disabled while a request is in flight, so no second scan or query can start from this
        // dialog until isProcessing turns false.
        Button(
            onClick = { onRunScanner() },
            enabled = !isProcessing,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AccentCyan, contentColor = DarkBackground),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Run Market Scanner", fontWeight = FontWeight.Bold)
        }

        Spacer(modifier = Modifier.height(12.dp))

        Surface(shape = RoundedCornerShape(10.dp), color = DarkSurfaceElevated, modifier = Modifier.fillMaxWidth()) {
            Box(modifier = Modifier.padding(12.dp)) {
                // The spinner replaces any earlier response. With no response yet, the panel stays
                // an empty padded box.
                if (isProcessing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp).align(Alignment.Center),
                        color = AccentCyan,
                        strokeWidth = 2.dp
                    )
                } else if (copilotResponse != null) {
                    Column {
                        // Long answers scroll within a 320 dp limit so the copy button below stays
                        // in view.
                        Text(
                            copilotResponse,
                            color = TextPrimary,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())
                        )
                        // Copies the whole response text, not only the part on screen.
                        IconButton(
                            onClick = { clipboardManager.setText(AnnotatedString(copilotResponse)) },
                            modifier = Modifier.align(Alignment.End),
                            content = ComposableSingletonsAiCopilotDialogKt.copyIcon
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the field take whatever row width the send button leaves.
            OutlinedTextField(
                value = question,
                onValueChange = { question = it },
                placeholder = ComposableSingletonsAiCopilotDialogKt.questionPlaceholder,
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.weight(1f),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    focusedContainerColor = DarkSurfaceElevated,
                    unfocusedContainerColor = DarkSurfaceElevated,
                    focusedBorderColor = AccentCyan,
                    unfocusedBorderColor = BorderStrokeColor
                )
            )
            // The question is sent trimmed, and only when it has non-blank text and nothing is
            // processing.
            IconButton(
                onClick = { onSendQuery(question.trim()) },
                enabled = question.isNotBlank() && !isProcessing
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = AccentCyan)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Only reports the tap; the caller shows the settings. The close button beside it
            // calls the same onDismiss as the title-bar close.
            TextButton(
                onClick = { onOpenSettings() },
                content = ComposableSingletonsAiCopilotDialogKt.byokSettingsButtonContent
            )
            TextButton(
                onClick = { onDismiss() },
                content = ComposableSingletonsAiCopilotDialogKt.closeButtonContent
            )
        }
    }
}
