package com.example.ui.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.accentGold
import com.example.ui.theme.bearishRed
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Icon-only control, so it keeps a "Close" description. The labeled buttons below use null
 * instead.
 */
internal val licenseStatusCloseIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Close",
        tint = textMuted
    )
}

/**
 * The bearishRed icon marks the action as destructive. The label still names it, so the icon
 * description stays null.
 */
internal val unlinkThisDeviceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.LinkOff,
        contentDescription = null,
        tint = bearishRed,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text("Unlink This Device", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}

/**
 * A 16dp icon and 13sp text, smaller than the lockout screen's activate button, which uses 18dp
 * and 15sp.
 */
internal val statusActivateLicenseKeyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Key,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text("Activate License Key", fontWeight = FontWeight.Bold, fontSize = 13.sp)
}

/**
 * Text-only link styled with accentGold.
 */
internal val visitStoreButtonContent: @Composable RowScope.() -> Unit = {
    Text("Visit Store", color = accentGold, fontSize = 12.sp)
}

/**
 * Text-only link in textSecondary, so it ranks below the store link.
 */
internal val customerPortalButtonContent: @Composable RowScope.() -> Unit = {
    Text("Customer Portal", color = textSecondary, fontSize = 12.sp)
}

/**
 * Title of the confirmation step shown before the device is unlinked.
 */
internal val unlinkDeviceConfirmTitle: @Composable () -> Unit = {
    Text("Unlink This Device?", color = textPrimary, fontWeight = FontWeight.Bold)
}

/**
 * Explains what unlinking does and that the key can be activated again, before the user confirms.
 */
internal val unlinkDescription: @Composable () -> Unit = {
    Text("Unlinking will remove your license from this hardware fingerprint and return this device to unactivated state. You can re-activate it or use the key on another device.", color = textSecondary, fontSize = 13.sp)
}

/**
 * Confirm label. Its color comes from the enclosing button, since no color is set here.
 */
internal val unlinkDeviceButtonContent: @Composable RowScope.() -> Unit = {
    Text("Unlink Device", fontWeight = FontWeight.Bold)
}

/**
 * Cancel label, muted with textSecondary so it stands apart from the confirm action.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = textSecondary)
}
