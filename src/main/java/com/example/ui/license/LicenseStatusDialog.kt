/*
 * Dialog summarising the current license. It lists tier, expiry, device id and model as
 * label/value rows. Below them are an update-check button and either an unlink or an activate
 * action, depending on licenseState.isActivated. Unlinking takes two steps: the first button only
 * sets the local confirmUnlink flag, which composes a separate AlertDialog, and onDeactivate runs
 * only from that alert's confirm button. Update checks, activation and deactivation are all left
 * to callbacks. The caller's isCheckingUpdate disables the update button and shows a spinner in
 * its place.
 */
package com.example.ui.license

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.example.license.LicenseConfig
import com.example.license.LicenseState
import com.example.ui.theme.accentGold
import com.example.ui.theme.bearishRed
import com.example.ui.theme.borderStroke
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkBackground
import com.example.ui.theme.darkSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * This icon is the only content of the close button, hence its "Close" content description.
 */
internal val licenseStatusCloseIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Close",
        tint = textMuted
    )
}

/**
 * Row content for the unlink button. The icon is tinted bearishRed itself, while the text takes
 * the same red from the OutlinedButton's contentColor.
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
 * Row content for the activate button. It takes darkBackground from the green button's content
 * colour.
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
 * This colour is set on the Text, so it overrides the TextButton's default.
 */
internal val visitStoreButtonContent: @Composable RowScope.() -> Unit = {
    Text("Visit Store", color = accentGold, fontSize = 12.sp)
}

internal val customerPortalButtonContent: @Composable RowScope.() -> Unit = {
    Text("Customer Portal", color = textSecondary, fontSize = 12.sp)
}

/**
 * Title slot content for the unlink confirmation alert.
 */
internal val unlinkDeviceConfirmTitle: @Composable () -> Unit = {
    Text("Unlink This Device?", color = textPrimary, fontWeight = FontWeight.Bold)
}

/**
 * Body slot content for the unlink confirmation alert. It only describes the result; the unlink
 * itself is whatever the caller's onDeactivate does.
 */
internal val unlinkDescription: @Composable () -> Unit = {
    Text("Unlinking will remove your license from this hardware fingerprint and return this device to unactivated state. You can re-activate it or use the key on another device.", color = textSecondary, fontSize = 13.sp)
}

/**
 * Takes bearishRed from the confirm TextButton's content colour, because no colour is set here.
 */
internal val unlinkDeviceButtonContent: @Composable RowScope.() -> Unit = {
    Text("Unlink Device", fontWeight = FontWeight.Bold)
}

/**
 * The colour is set explicitly, so Cancel looks muted next to the red confirm action.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = textSecondary)
}

/**
 * Stateless apart from confirmUnlink. Everything shown comes from licenseState and the device
 * arguments.
 */
@Composable
fun LicenseStatusDialog(
    licenseState: LicenseState,
    deviceId: String,
    deviceModel: String,
    isCheckingUpdate: Boolean,
    onDismiss: () -> Unit,
    onCheckUpdate: () -> Unit,
    onOpenActivationDialog: () -> Unit,
    onDeactivate: () -> Unit
) {
    val context = LocalContext.current
    // The flag lives outside the Dialog, so the AlertDialog further down can be composed alongside
    // it. remember resets the flag to false whenever this composable leaves composition.
    var confirmUnlink by remember { mutableStateOf(false) }
    // Back press and outside tap call onDismiss. The dialog closes only when the caller stops
    // composing it.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = darkSurface,
            border = BorderStroke(1.dp, borderStroke)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                // The title takes weight 1f, so it fills the spare width and the close icon sits
                // at the row's end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "License Status",
                        color = textPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onDismiss, content = licenseStatusCloseIcon)
                }
                // The list is rebuilt on each recomposition, so the rows always reflect the
                // current licenseState. Each row splits its width 35/65 between label and value,
                // which keeps the values aligned in one column. Text needs String values here, so
                // each paired value must be a String.
                listOf(
                    "Tier" to licenseState.tier,
                    "Expires" to licenseState.expiresAt,
                    "Device ID" to deviceId,
                    "Device" to deviceModel
                ).forEach { (label, value) ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                        Text(label, color = textMuted, fontSize = 12.sp, modifier = Modifier.weight(0.35f))
                        Text(value, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(0.65f))
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Disabled while isCheckingUpdate is true, so onCheckUpdate cannot be called again
                // until the caller clears the flag. The spinner then replaces the label.
                OutlinedButton(onClick = onCheckUpdate, enabled = !isCheckingUpdate, modifier = Modifier.fillMaxWidth()) {
                    if (isCheckingUpdate) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = accentGold, strokeWidth = 2.dp)
                    } else {
                        Text("Check for Updates", color = accentGold, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // An activated license offers only the unlink button, which merely opens the
                // confirmation. An unactivated one offers only the activation callback, so exactly
                // one of the two ever appears.
                if (licenseState.isActivated) {
                    OutlinedButton(
                        onClick = { confirmUnlink = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = bearishRed),
                        content = unlinkThisDeviceButtonContent
                    )
                } else {
                    Button(
                        onClick = onOpenActivationDialog,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = bullishGreen, contentColor = darkBackground),
                        content = statusActivateLicenseKeyButtonContent
                    )
                }
                // The store and portal links sit at opposite edges. Both open LicenseConfig URLs
                // through ACTION_VIEW and leave this dialog composed.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LicenseConfig.STORE_URL))) },
                        content = visitStoreButtonContent
                    )
                    TextButton(
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LicenseConfig.PORTAL_URL))) },
                        content = customerPortalButtonContent
                    )
                }
            }
        }
    }
    // The alert is composed after the Dialog and outside it, so it opens as its own window above
    // the status dialog. Cancel, back and outside tap only clear the flag. Confirm clears the flag
    // before calling onDeactivate, so the alert closes even if the caller keeps the status dialog
    // on screen.
    if (confirmUnlink) {
        AlertDialog(
            onDismissRequest = { confirmUnlink = false },
            title = unlinkDeviceConfirmTitle,
            text = unlinkDescription,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmUnlink = false
                        onDeactivate()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = bearishRed),
                    content = unlinkDeviceButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { confirmUnlink = false }, content = cancelButtonContent) },
            containerColor = darkSurface
        )
    }
}
