/*
 * Modal dialog in which the user types a license key and submits it through onActivate. The only
 * local state is the typed key. Validation progress and the error text come from the caller, which
 * also decides when the dialog closes. Input is uppercased as it is typed and trimmed when it is
 * submitted. The keyboard Done action and the main button apply the same guard: the key must not
 * be blank and no validation may be running. Two footer links open external pages through
 * ACTION_VIEW intents and leave the dialog open.
 */
package com.example.ui.license

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.accentGold
import com.example.ui.theme.bearishRed
import com.example.ui.theme.borderStroke
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkBackground
import com.example.ui.theme.darkSurface
import com.example.ui.theme.darkSurfaceElevated
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import java.util.Locale

/**
 * This icon is the only content of the close button, hence its "Close" content description.
 */
internal val licenseActivationCloseIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Close",
        tint = textMuted
    )
}

/**
 * Placeholder shown only while the field is empty. It uses monospace text so it lines up with the
 * monospace style of typed keys.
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
 * Row content for the buy link. The icon and text both set accentGold themselves, so the
 * TextButton's default content colour is not used.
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
 * Row content for the device-reset link. It is coloured textSecondary explicitly, for the same
 * reason as the buy link.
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

/**
 * Stateless apart from licenseKey. The caller drives isValidating and errorMessage in response to
 * each onActivate call.
 */
@Composable
fun LicenseActivationDialog(
    isValidating: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onActivate: (String) -> Unit
) {
    // Plain remember keeps the typed key across recompositions, such as when isValidating toggles.
    // It is not saved across configuration changes. It starts empty again whenever the dialog
    // re-enters composition.
    var licenseKey by remember { mutableStateOf("") }
    // The context is captured in composition because the footer click lambdas run outside it.
    val context = LocalContext.current

    // Back press and outside tap both call onDismiss, even while isValidating is true. Closing is
    // never blocked by an in-flight validation.
    Dialog(onDismissRequest = { onDismiss() }) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = darkSurface,
            shadowElevation = 16.dp,
            border = BorderStroke(1.dp, borderStroke)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                // Header: icon + title
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The icon badge and the two-line title are grouped in their own row, so
                    // SpaceBetween in the outer row pushes only the close button to the far edge.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Clipping before drawing the background makes the fill circular. The
                        // border is drawn with the same CircleShape so the gold ring follows that
                        // circle.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(darkSurfaceElevated)
                                .border(1.dp, accentGold, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Filled.Key,
                                contentDescription = null,
                                tint = accentGold,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            Text(
                                "Activate License",
                                style = MaterialTheme.typography.titleMedium,
                                color = textPrimary,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                "Titan Hardware-Bound Protection",
                                color = textMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                    // The close button calls the same onDismiss as an outside tap. Its content is
                    // the shared close-icon lambda, invoked directly.
                    IconButton(onClick = { onDismiss() }, modifier = Modifier.size(28.dp)) {
                        licenseActivationCloseIcon()
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    "Enter your license key provided in your purchase email or customer dashboard:",
                    color = textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )

                // In the field below, each edit is uppercased with Locale.ROOT, so "abc-12" is
                // stored as "ABC-12" whatever the device language. The keyboard is also asked for
                // capitals. isError stays false, so errors appear only in the text beneath the
                // field. Pressing Done submits licenseKey.trim(), but only when the key is not
                // blank and no validation is running; otherwise Done does nothing.
                Spacer(modifier = Modifier.height(12.dp))

                // Input field
                OutlinedTextField(
                    value = licenseKey,
                    onValueChange = { licenseKey = it.uppercase(Locale.ROOT) },
                    placeholder = monospaceKeyText,
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        color = textPrimary
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    isError = false,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (licenseKey.isNotBlank() && !isValidating) onActivate(licenseKey.trim()) }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = darkSurfaceElevated,
                        unfocusedContainerColor = darkSurfaceElevated,
                        focusedBorderColor = bullishGreen,
                        unfocusedBorderColor = borderStroke
                    )
                )

                // Error message
                if (!errorMessage.isNullOrBlank()) {
                    // Shown only for a non-blank errorMessage. A null or whitespace-only value
                    // from the caller leaves no gap and no text.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        errorMessage,
                        color = bearishRed,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }

                // The button below sends the trimmed key, so " ABC-1 " is submitted as "ABC-1". It
                // is enabled only for a non-blank key while not validating, so a whitespace-only
                // entry can never reach onActivate.
                Spacer(modifier = Modifier.height(20.dp))

                // Action Button
                Button(
                    onClick = { onActivate(licenseKey.trim()) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = bullishGreen,
                        contentColor = darkBackground
                    ),
                    enabled = licenseKey.isNotBlank() && !isValidating
                ) {
                    // During validation the button is already disabled. This spinner and label
                    // only report progress and cannot trigger a second onActivate.
                    if (isValidating) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = darkBackground,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Validating Key...", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    } else {
                        Text("Activate License", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }

                // The footer links share a row, and SpaceBetween places them at opposite edges.
                Spacer(modifier = Modifier.height(14.dp))

                // Footer with purchase / key recovery links
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Opens a fixed store page through ACTION_VIEW. onDismiss is not called, so
                    // the dialog remains when the user comes back.
                    TextButton(
                        onClick = {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/apps_suite/product.php?slug=frxsgnl"))
                            )
                        }
                    ) {
                        buyLicenseButtonContent()
                    }
                    // Opens a fixed portal page in the same way, again leaving the dialog
                    // composed.
                    TextButton(
                        onClick = {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/apps_suite/portal.php"))
                            )
                        }
                    ) {
                        resetDevicesButtonContent()
                    }
                }
            }
        }
    }
}
