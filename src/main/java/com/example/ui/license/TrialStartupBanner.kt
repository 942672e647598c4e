/*
 * Renders a one-row banner with the remaining trial days, an Activate link and a dismiss icon. It
 * keeps no state: whether the banner shows, and what either action does, belong to the caller
 * through onActivateClick and onDismiss.
 */
package com.example.ui.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.accentGold
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkSurfaceElevated
import com.example.ui.theme.textMuted

/**
 * A 14dp close icon, placed inside a 28dp icon button. It carries a "Dismiss" description because
 * it is that button's only content.
 */
internal val dismissIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Dismiss",
        tint = textMuted,
        modifier = Modifier.size(14.dp)
    )
}

/**
 * Stateless composable. Hiding the banner after onDismiss is the caller's job.
 */
@Composable
fun TrialStartupBanner(
    trialDaysLeft: Int,
    onActivateClick: () -> Unit,
    onDismiss: () -> Unit
) {
    // The row pads 12dp at the start but only 4dp at the end, where the icon button sits.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(darkSurfaceElevated)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The day count is inserted as given, for example 3 becomes "Free trial: 3 days left".
        // There is no range check, so zero or negative values print unchanged. The text's weight
        // 1f pushes both buttons to the end of the row.
        Text(
            "Free trial: $trialDaysLeft days left",
            color = accentGold,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        // Forwards the tap to onActivateClick. The banner does not hide itself afterwards.
        TextButton(onClick = onActivateClick) {
            Text("Activate", color = bullishGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // The icon button is sized to 28dp, matching the close button in the activation dialog.
        IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp), content = dismissIcon)
    }
}
