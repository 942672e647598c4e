/*
 * Renders the full-screen lockout shown once the free trial has ended. It offers three ways out.
 * The main button calls the caller's onOpenActivationDialog. The other two buttons open the store
 * and portal pages from LicenseConfig through ACTION_VIEW intents. The screen keeps no state of
 * its own: the device id and model come from the caller and are only displayed. The three
 * button-content lambdas are built once at top level and passed into each button's content slot.
 */
package com.example.ui.license

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.license.LicenseConfig
import com.example.ui.theme.accentGold
import com.example.ui.theme.bearishRed
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkBackground
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Row content for the primary activation button. The icon has no content description because the
 * text beside it already labels the button for accessibility services.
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
 * Row content for the outlined store button. It sets no colour itself, so the icon and text take
 * the accentGold content colour that the button passes down.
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
 * Row content for the portal link. The icon is tinted textSecondary explicitly so it matches the
 * colour the TextButton gives its text.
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

/**
 * Stateless composable that recomposes only when its arguments change. It never activates anything
 * itself: every action is either the caller's callback or an external intent.
 */
@Composable
fun HardLockoutScreen(
    deviceId: String,
    deviceModel: String,
    onOpenActivationDialog: () -> Unit
) {
    // The context is read during composition because LocalContext can only be accessed in a
    // composable scope. The onClick lambdas below run later, outside that scope, and reuse the
    // captured value.
    val context = LocalContext.current
    // The background is applied before the padding, so the dark colour covers the whole screen,
    // including the 24dp padded border. The content is centred on both axes.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(darkBackground)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The lock icon is tinted bearishRed and is purely decorative, so it has a null content
        // description.
        Icon(Icons.Default.Lock, contentDescription = null, tint = bearishRed, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(16.dp))
        Text("Free Trial Ended", color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            "Activate a license key to keep using ${LicenseConfig.APP_NAME}.",
            color = textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        // The device model and id are shown in muted small text. The id is set in a monospace font
        // so every character has the same width and can be read off exactly.
        Text(deviceModel, color = textMuted, fontSize = 11.sp)
        Text("Device ID: $deviceId", color = textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(20.dp))
        // This button does not open the dialog itself; it forwards the tap to
        // onOpenActivationDialog. Its 48dp height and full width make it the largest target on the
        // screen.
        Button(
            onClick = onOpenActivationDialog,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = bullishGreen, contentColor = darkBackground),
            content = activateLicenseKeyButtonContent
        )
        Spacer(Modifier.height(8.dp))
        // The tap builds an ACTION_VIEW intent from LicenseConfig.STORE_URL. The system hands that
        // URL to whichever app can view it, so the user leaves this screen.
        OutlinedButton(
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LicenseConfig.STORE_URL))) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = accentGold),
            content = buyLicenseKeyButtonContent
        )
        // Same hand-off as the store button, but for LicenseConfig.PORTAL_URL, and shown as a
        // lighter text button.
        TextButton(
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LicenseConfig.PORTAL_URL))) },
            colors = ButtonDefaults.textButtonColors(contentColor = textSecondary),
            content = manageDevicesButtonContent
        )
    }
}
