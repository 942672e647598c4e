/*
 * Holds five composable lambdas for the AI copilot dialog. Each is built once, when the object is
 * first accessed, and the same instance is handed out on every later read. The two RowScope
 * lambdas suit button content slots and place their children left to right. The other three suit
 * plain slots such as an icon or a text-field placeholder. Colours come from the app theme, and no
 * lambda reads or writes shared state.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentGold
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

// Shared, non-capturing composable lambdas used by the AI copilot dialog.
internal object ComposableSingletonsAiCopilotDialogKt {
    /**
     * Text-only label whose RowScope receiver goes unused, but the receiver lets it be passed
     * where a button expects row content.
     */
    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
            color = TextPrimary,
        )
    }

    /**
     * The 14 dp icon has no content description because the adjacent text already names the
     * action. The 4 dp spacer keeps the icon off the label, and both are tinted AccentGold.
     */
    val byokSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Key,
            contentDescription = null,
            modifier = Modifier.size(size = 14.dp),
            tint = AccentGold,
        )
        Spacer(modifier = Modifier.width(width = 4.dp))
        Text(
            text = "BYOK Settings",
            color = AccentGold,
            fontSize = 12.sp,
        )
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = TextMuted)
    }

    val questionPlaceholder: @Composable () -> Unit = {
        Text(text = "Ask trading question...", color = TextMuted, fontSize = 12.sp)
    }

    val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy",
            modifier = Modifier.size(size = 14.dp),
            tint = TextMuted,
        )
    }
}
