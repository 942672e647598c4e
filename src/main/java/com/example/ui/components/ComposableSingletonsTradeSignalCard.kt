/*
 * Defines the content of three compact buttons on the trade signal card. Each is a RowScope lambda
 * built once with the object and reused on every recomposition. Every one lays out an icon, a 3 dp
 * spacer and an 11 sp label, with softWrap off and maxLines set to 1 so the label stays on a
 * single line in a narrow button. They differ in icon, label text, icon size, weight and colour.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.DarkBackground

// Shared, non-capturing composable lambdas used by the trade signal card buttons.
internal object ComposableSingletonsTradeSignalCardKt {
    /**
     * Icon and text both use AccentCyan. The icon also has its own description, so accessibility
     * services receive it alongside the label text.
     */
    val chartButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ShowChart,
            contentDescription = "View Chart",
            modifier = Modifier.size(size = 14.dp),
            tint = AccentCyan,
        )
        Spacer(modifier = Modifier.width(width = 3.dp))
        Text(
            text = "Chart",
            color = AccentCyan,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }

    /**
     * Icon and text are both set to DarkBackground rather than inheriting, so their colour does
     * not depend on the enclosing button.
     */
    val aiAuditButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Psychology,
            contentDescription = "AI Audit",
            modifier = Modifier.size(size = 14.dp),
            tint = DarkBackground,
        )
        Spacer(modifier = Modifier.width(width = 3.dp))
        Text(
            text = "AI Audit",
            color = DarkBackground,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }

    /**
     * This is the only one with no explicit colour and normal weight, and it uses a 13 dp icon
     * instead of 14 dp. Icon and text therefore inherit the local content colour.
     */
    val copyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy",
            modifier = Modifier.size(size = 13.dp),
        )
        Spacer(modifier = Modifier.width(width = 3.dp))
        Text(
            text = "Copy",
            fontSize = 11.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}
