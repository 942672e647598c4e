/*
 * Supplies three composable lambdas for the AI trade audit dialog, created once with the object
 * and reused on every read. Two are RowScope lambdas for button content that pair an icon, a
 * spacer and a label. The third is a close icon tinted TextMuted.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.TextMuted

// Shared, non-capturing composable lambdas used by the AI trade audit dialog.
internal object ComposableSingletonsAiTradeAuditDialogKt {
    /**
     * The icon sets no tint, so it takes the local content colour of wherever it is placed. The
     * label is fixed to DarkBackground and bold.
     */
    val copyReportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(size = 16.dp),
        )
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = "Copy Report", color = DarkBackground, fontWeight = FontWeight.Bold)
    }

    /**
     * Unlike the copilot dialog's version, neither icon nor text sets a colour here, so both
     * follow the enclosing content colour.
     */
    val byokSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Key,
            contentDescription = null,
            modifier = Modifier.size(size = 14.dp),
        )
        Spacer(modifier = Modifier.width(width = 4.dp))
        Text(text = "BYOK Settings", fontSize = 12.sp)
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = TextMuted)
    }
}
