package com.example.ui.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.accentGold

/**
 * Button content with an accentGold 16dp icon next to a SemiBold label. The null
 * contentDescription leaves the text as the only announced label.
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
