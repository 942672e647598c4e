package com.example.ui.license

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.textMuted

/**
 * Icon-only dismiss control, so it needs its own "Dismiss" description. It is sized 14dp to suit
 * the banner.
 */
internal val dismissIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Dismiss",
        tint = textMuted,
        modifier = Modifier.size(14.dp)
    )
}
