/*
 * Provides five composable lambdas for the BYOK settings dialog, each allocated once with the
 * object and then reused. The two RowScope lambdas render the save and clear button contents. The
 * remaining three fill icon and placeholder slots of the dialog and its key field. All colours
 * come from the theme.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.BearishRed
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.TextMuted

// Shared, non-capturing composable lambdas used by the BYOK settings dialog.
internal object ComposableSingletonsByokSettingsDialogKt {
    val saveSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Save Settings", color = DarkBackground, fontWeight = FontWeight.Bold)
    }

    /**
     * Icon and label share BearishRed so the whole clear action shows in one colour. The 16 dp
     * icon has no description since the text beside it names the action.
     */
    val clearKeyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(size = 16.dp),
            tint = BearishRed,
        )
        Spacer(modifier = Modifier.width(width = 4.dp))
        Text(text = "Clear Key", color = BearishRed)
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = TextMuted)
    }

    /**
     * Fixed hint text in TextMuted at 13 sp for the key input's placeholder slot.
     */
    val apiKeyPlaceholder: @Composable () -> Unit = {
        Text(text = "AIzaSy...", color = TextMuted, fontSize = 13.sp)
    }

    /**
     * This icon carries its own "Paste" description because no text label is drawn inside this
     * lambda.
     */
    val pasteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentPaste,
            contentDescription = "Paste",
            modifier = Modifier.size(size = 18.dp),
            tint = AccentCyan,
        )
    }
}
