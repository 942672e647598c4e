/*
 * Draws the trade audit dialog and the frame that the AI dialogs share. AiTradeAuditDialog fills
 * the frame with the analysis text it is given, a copy button, and a button that passes control to
 * BYOK settings through onOpenByok. It keeps no state of its own. AiDialogFrame owns the Dialog
 * window, the bordered surface and the title row, and runs the caller's content below that row.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGold
import com.example.ui.theme.BorderStroke as BorderStrokeColor
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.DarkSurfaceElevated
import com.example.ui.theme.TextPrimary

/**
 * Shows an AI (or on-device) trade audit with copy and BYOK settings buttons.
 */
@Composable
fun AiTradeAuditDialog(
    analysisText: String,
    modelName: String,
    onDismiss: () -> Unit,
    onOpenByok: () -> Unit
) {
    val clipboardManager = LocalClipboardManager.current

    AiDialogFrame(
        title = "AI Trade Audit",
        subtitle = modelName,
        closeIcon = ComposableSingletonsAiTradeAuditDialogKt.closeIcon,
        onDismiss = onDismiss
    ) {
        Spacer(modifier = Modifier.height(12.dp))

        Surface(shape = RoundedCornerShape(10.dp), color = DarkSurfaceElevated) {
            // The 420 dp limit with vertical scroll keeps long reports inside the dialog. The
            // padding comes after the scroll modifier, so it scrolls along with the text.
            Text(
                analysisText,
                color = TextPrimary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp)
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Puts the full report on the clipboard exactly as it was passed in.
            Button(
                onClick = { clipboardManager.setText(AnnotatedString(analysisText)) },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentCyan, contentColor = DarkBackground),
                content = ComposableSingletonsAiTradeAuditDialogKt.copyReportButtonContent
            )
            // Only reports the tap; the caller decides whether the audit dialog closes when the
            // settings open.
            OutlinedButton(
                onClick = { onOpenByok() },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AccentGold),
                content = ComposableSingletonsAiTradeAuditDialogKt.byokSettingsButtonContent
            )
        }
    }
}

/**
 * The frame the three AI dialogs share: a bordered surface whose title row holds the title, the
 * model name when given, and the close button, above the dialog's own content.
 */
@Composable
internal fun AiDialogFrame(
    title: String,
    subtitle: String?,
    closeIcon: @Composable () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // A back press or a tap outside the surface reaches onDismissRequest, which calls the same
    // onDismiss as the close button.
    Dialog(onDismissRequest = { onDismiss() }) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = DarkSurface,
            shadowElevation = 16.dp,
            border = BorderStroke(1.dp, BorderStrokeColor)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column {
                        Text(title, style = MaterialTheme.typography.titleMedium, color = TextPrimary, fontWeight = FontWeight.Bold)
                        // The BYOK settings dialog passes null here, which drops the second line
                        // entirely.
                        if (subtitle != null) Text(subtitle, color = AccentGold, fontSize = 11.sp)
                    }
                    IconButton(onClick = { onDismiss() }, content = closeIcon)
                }
                // The content runs in this Column's scope right after the title row, so each
                // caller starts with its own Spacer to keep clear of the title.
                content()
            }
        }
    }
}
