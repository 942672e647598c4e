package com.example.ui.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.textSecondary

/**
 * Button row content. The icon passes a null contentDescription because the label text beside it
 * already names the action, so screen readers do not read it twice. The Spacer keeps the 18dp icon
 * 8dp from the label.
 */
internal val activateLicenseKeyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Key,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text("Activate License Key", fontWeight = FontWeight.Bold, fontSize = 15.sp)
}

/**
 * Same layout as the activate button, but the label is 14sp instead of 15sp, so the two stacked
 * actions do not look equal in weight.
 */
internal val buyLicenseKeyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.ShoppingCart,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text("Buy License Key", fontWeight = FontWeight.Bold, fontSize = 14.sp)
}

/**
 * Secondary action with a smaller icon and text, tinted textSecondary. The icon stays decorative
 * because the label carries the meaning.
 */
internal val manageDevicesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.OpenInNew,
        contentDescription = null,
        tint = textSecondary,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text("Manage Registered Devices", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}
