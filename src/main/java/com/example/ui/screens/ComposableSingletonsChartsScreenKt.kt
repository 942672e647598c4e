/*
 * Holds fixed composable lambdas for the charts screen: a gold bell-and-label row for a signal
 * button, two small indicator labels, a heading for the candlestick-pattern list and a card shown
 * when no pattern is found. As vals of an object, each lambda is built once and reused on every
 * composition. Receiver types match the slots they fill: RowScope for button content, ColumnScope
 * for Card content and LazyItemScope for lazy-list items. noPatternsCard reuses noPatternsText as
 * its Card content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.accentGold
import com.example.ui.theme.darkSurface
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// Shared composable content used by the charts screen.
internal object ComposableSingletonsChartsScreenKt {

    // Button content: bell icon followed by the "Signal" label.
    internal val signalButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.NotificationsActive,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = accentGold
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "Signal",
            color = accentGold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }

    internal val emaLabel: @Composable () -> Unit = {
        Text("EMA 20", fontSize = 10.sp)
    }

    /**
     * Same shape and font size as emaLabel, so the two labels look alike side by side.
     */
    internal val rsiLabel: @Composable () -> Unit = {
        Text("RSI", fontSize = 10.sp)
    }

    /**
     * The theme's titleSmall style sets the size, while color and weight given here override it.
     */
    internal val patternsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Candlestick Patterns Identified in Current Session",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )
    }

    /**
     * The ColumnScope receiver matches Card's content type, so noPatternsCard can pass this lambda
     * directly; the 14.dp padding is the only inset inside that card.
     */
    internal val noPatternsText: @Composable ColumnScope.() -> Unit = {
        Text(
            "No strong reversal candlestick patterns formed yet in this timeframe. Market is in trend consolidation.",
            modifier = Modifier.padding(14.dp),
            color = textSecondary,
            fontSize = 12.sp
        )
    }

    // Card holding the "no patterns" message.
    internal val noPatternsCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = darkSurface),
            content = noPatternsText
        )
    }
}
