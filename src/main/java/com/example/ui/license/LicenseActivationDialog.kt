package com.example.ui.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.accentGold
import com.example.ui.theme.textMuted
import com.example.ui.theme.textSecondary

/**
 * The close icon has no text beside it, so it supplies its own "Close" description.
 */
internal val licenseActivationCloseIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Close",
        tint = textMuted
    )
}

/**
 * Shows the key format in muted text. Monospace gives every character the same width, so the
 * groups line up.
 */
internal val monospaceKeyText: @Composable () -> Unit = {
    Text(
        "FRXSGNL-XXXX-XXXX",
        color = textMuted,
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace
    )
}

/**
 * A compact link-style action: a 15dp icon, a 6dp gap and 12sp text. Both icon and text are tinted
 * accentGold so they read as one unit.
 */
internal val buyLicenseButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.ShoppingCart,
        contentDescription = null,
        tint = accentGold,
        modifier = Modifier.size(15.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Buy License", color = accentGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Matches the buy button's sizing but uses textSecondary, so it ranks below it visually.
 */
internal val resetDevicesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.OpenInNew,
        contentDescription = null,
        tint = textSecondary,
        modifier = Modifier.size(15.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Reset Devices", color = textSecondary, fontSize = 12.sp)
}
