package com.example.ui.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.textMuted
import com.example.ui.theme.textSecondary

/**
 * This icon stands alone with no label, so it carries its own "Close" description for
 * accessibility. The icons that sit next to text pass null instead.
 */
internal val inAppUpdateCloseIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Close",
        tint = textMuted
    )
}

/**
 * The RowScope receiver lets this fill a Button's content slot. The icon is decorative and the
 * text names the action.
 */
internal val downloadInstallButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Download,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text("Download & Install Update", fontWeight = FontWeight.Bold, fontSize = 14.sp)
}

/**
 * Text only, in textSecondary at 13sp, so it reads as the weaker choice beside the download
 * button.
 */
internal val remindLaterButtonContent: @Composable RowScope.() -> Unit = {
    Text("Remind Me Later", color = textSecondary, fontSize = 13.sp)
}
