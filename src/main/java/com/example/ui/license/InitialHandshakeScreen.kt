/*
 * Renders the full-screen prompt shown before the trial has started, asking for a one-time
 * connection. It is driven entirely by caller state. isHandshakeLoading disables the retry button
 * and swaps its label for a spinner. handshakeError, when it is not blank, appears in red under
 * the device details. Retrying and opening key activation are both delegated to callbacks, so this
 * screen never performs the handshake itself.
 */
package com.example.ui.license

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
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.accentGold
import com.example.ui.theme.bearishRed
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkBackground
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Row content for the key link. The icon is tinted accentGold explicitly, while the text keeps the
 * TextButton's default content colour.
 */
internal val haveLicenseKeyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Key,
        contentDescription = null,
        tint = accentGold,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text("I Have a License Key", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
}

/**
 * Stateless composable. To show progress and errors, the caller flips isHandshakeLoading and
 * handshakeError around each onRetryHandshake call.
 */
@Composable
fun InitialHandshakeScreen(
    deviceId: String,
    deviceModel: String,
    isHandshakeLoading: Boolean,
    handshakeError: String?,
    onRetryHandshake: () -> Unit,
    onOpenActivationDialog: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(darkBackground)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A WifiOff icon, tinted accentGold, signals that a network connection is the missing
        // step.
        Icon(Icons.Default.WifiOff, contentDescription = null, tint = accentGold, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(16.dp))
        Text("Connect to Start Your Free Trial", color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 20.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(
            "One-time internet connection required to start your free trial.",
            color = textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        Text(deviceModel, color = textMuted, fontSize = 11.sp)
        Text("Device ID: $deviceId", color = textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        // isNullOrBlank treats null, "" and whitespace alike as no error. Inside the branch Kotlin
        // smart-casts handshakeError to a non-null String, so Text accepts it directly.
        if (!handshakeError.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(handshakeError, color = bearishRed, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
        // While isHandshakeLoading is true the button is disabled. Taps are ignored, so
        // onRetryHandshake cannot fire again until the caller clears the flag.
        Button(
            onClick = onRetryHandshake,
            enabled = !isHandshakeLoading,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = bullishGreen, contentColor = darkBackground)
        ) {
            // The spinner replaces the label instead of sitting beside it. The fixed 48dp height
            // keeps the button the same size when its content switches.
            if (isHandshakeLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = darkBackground, strokeWidth = 2.dp)
            } else {
                Text("Retry Connection", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Opens key activation through the caller at any time, whether or not a handshake is
        // loading or has failed.
        TextButton(onClick = onOpenActivationDialog, content = haveLicenseKeyButtonContent)
    }
}
