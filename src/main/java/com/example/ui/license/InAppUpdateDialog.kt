/*
 * Shows a modal describing an available update from an AppUpdateInfo. The header compares the
 * offered version with the installed LicenseConfig.APP_VERSION. The download button only opens
 * updateInfo.downloadUrl through an ACTION_VIEW intent, so downloading and installing happen
 * outside this composable. Every exit routes to the single onDismiss callback: the close icon,
 * "Remind Me Later", a tap outside the dialog and the back press. The caller therefore decides
 * whether the dialog goes away and when it may appear again.
 */
package com.example.ui.license

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.example.license.AppUpdateInfo
import com.example.license.LicenseConfig
import com.example.ui.theme.borderStroke
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkBackground
import com.example.ui.theme.darkSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * This icon is the only content of an icon button, so it carries a "Close" description for
 * accessibility.
 */
internal val inAppUpdateCloseIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Close",
        tint = textMuted
    )
}

/**
 * Row content for the download button. The icon and text take the darkBackground content colour
 * set on the button.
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
 * The colour set on this Text overrides the TextButton's default content colour.
 */
internal val remindLaterButtonContent: @Composable RowScope.() -> Unit = {
    Text("Remind Me Later", color = textSecondary, fontSize = 13.sp)
}

/**
 * Stateless composable: all displayed values come from updateInfo and LicenseConfig.
 */
@Composable
fun InAppUpdateDialog(
    updateInfo: AppUpdateInfo,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Dialog calls onDismissRequest on a back press or an outside tap but does not hide itself.
    // The caller must stop composing this function in onDismiss for the dialog to close.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = darkSurface,
            border = BorderStroke(1.dp, borderStroke)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                // The title takes weight 1f, so it absorbs the spare width and pushes the close
                // button to the row's end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Update Available",
                        color = textPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onDismiss, content = inAppUpdateCloseIcon)
                }
                // For example, latestVersion "2.1" with installed "2.0" renders as "<appName> v2.1
                // (installed v2.0)". The "v" prefix is added here, so the version fields are
                // expected without one.
                Text(
                    "${updateInfo.appName} v${updateInfo.latestVersion} (installed v${LicenseConfig.APP_VERSION})",
                    color = bullishGreen,
                    fontSize = 13.sp
                )
                // Optional metadata rows appear only when their string is not blank. An empty or
                // whitespace-only fileSize or minRequirements drops the whole row, label included,
                // rather than leaving an empty "Size:" behind.
                if (updateInfo.fileSize.isNotBlank()) Text("Size: ${updateInfo.fileSize}", color = textMuted, fontSize = 12.sp)
                if (updateInfo.minRequirements.isNotBlank()) Text("Requires: ${updateInfo.minRequirements}", color = textMuted, fontSize = 12.sp)
                // The spacer sits inside the check, so the 8dp gap exists only when there is
                // feature text to separate.
                if (updateInfo.features.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(updateInfo.features, color = textSecondary, fontSize = 12.sp)
                }
                Spacer(Modifier.height(16.dp))
                // Opening the download link does not call onDismiss, so the dialog is still
                // composed when the user returns from the browser.
                Button(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.downloadUrl))) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = bullishGreen, contentColor = darkBackground),
                    content = downloadInstallButtonContent
                )
                // "Remind Me Later" calls the same onDismiss as the close icon. Any difference
                // between postponing and closing must be handled by the caller.
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = remindLaterButtonContent)
            }
        }
    }
}
