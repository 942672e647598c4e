/*
 * Renders one trade signal as a Material 3 card and sends its taps back to the caller. The star
 * and the gold button pass the signal itself to onToggleFavorite and onAction, while the first
 * button calls onViewChart with no argument. The card holds no state of its own. Every value it
 * shows, the favourite flag included, is read from the signal passed in, so a change appears only
 * when the caller recomposes it with an updated signal. The copy button is handled entirely here
 * and writes a one-line summary of the levels to the system clipboard.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.SignalAction
import com.example.data.model.TradeSignal
import com.example.ui.theme.accentCyan
import com.example.ui.theme.accentGold
import com.example.ui.theme.bearishRed
import com.example.ui.theme.borderStroke
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkSurface
import com.example.ui.theme.darkSurfaceElevated
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// One signal: pair, side, levels and reason, with Chart, AI Audit and Copy buttons and a favourite star.
@Composable
fun TradeSignalCard(
    signal: TradeSignal,
    onAction: (TradeSignal) -> Unit,
    onToggleFavorite: (TradeSignal) -> Unit,
    onViewChart: () -> Unit
) {
    // The clipboard manager is read here, in composable scope, because a CompositionLocal cannot
    // be read inside an onClick lambda; the copy button's click captures this value.
    val clipboard = LocalClipboardManager.current
    // Only BUY gets green, and every other action value falls to red; this one tint drives both
    // the badge text and its 18 percent alpha background.
    val tint = if (signal.action == SignalAction.BUY) bullishGreen else bearishRed
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = darkSurface),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(borderStroke))
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(signal.pair, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black)
                Box(
                    modifier = Modifier
                        .background(tint.copy(alpha = 0.18f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text(signal.action.name, color = tint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // Weight 1f gives this text all the width left after the pair and the badge, which
                // pushes the star to the row's end; limiting it to one line keeps the header
                // height fixed when the text is long.
                Text(
                    "${signal.timeframe} • ${signal.confidence}% • ${signal.status.name}",
                    color = textMuted,
                    fontSize = 10.sp,
                    modifier = Modifier.weight(1f),
                    maxLines = 1
                )
                // The callback receives the signal as rendered, flag included, and the icon
                // changes only once the caller supplies a signal whose isFavorite differs.
                IconButton(onClick = { onToggleFavorite(signal) }, modifier = Modifier.size(28.dp)) {
                    Icon(
                        if (signal.isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                        contentDescription = if (signal.isFavorite) "Unfavorite" else "Favorite",
                        tint = accentGold
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The four levels keep this fixed order and are spread edge to edge; each price is
                // printed with its default toString, with no rounding to pip precision.
                listOf("Entry" to signal.entryPrice, "TP1" to signal.takeProfit1, "TP2" to signal.takeProfit2, "SL" to signal.stopLoss)
                    .forEach { (label, price) ->
                        Column {
                            Text(label, color = textMuted, fontSize = 10.sp)
                            // The stop-loss column is found by comparing the label text, so
                            // renaming "SL" in the list above would also drop its red colour.
                            Text(price.toString(), color = if (label == "SL") bearishRed else textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                        }
                    }
            }
            Spacer(Modifier.height(6.dp))
            // Pattern, risk-reward ratio and pip result are interpolated as they are, and nothing
            // here hides them when they are empty or zero.
            Text(
                "${signal.pattern} • R:R ${signal.riskRewardRatio} • ${signal.pipsResult} pips",
                color = accentCyan,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            // A reason that is empty or only whitespace leaves this line out entirely; a longer
            // reason is cut to three lines and ends with an ellipsis.
            if (signal.analysisReason.isNotBlank()) {
                Text(signal.analysisReason, color = textSecondary, fontSize = 11.sp, lineHeight = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // All three buttons share this one padding value, so their inner spacing is
                // identical.
                val padding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                OutlinedButton(
                    onClick = onViewChart,
                    contentPadding = padding,
                    border = BorderStroke(1.dp, accentCyan),
                    content = ComposableSingletonsTradeSignalCardKt.chartButtonContent
                )
                // Unlike the first button, this one passes the signal to its callback, so the
                // caller knows which signal was tapped.
                Button(
                    onClick = { onAction(signal) },
                    contentPadding = padding,
                    colors = ButtonDefaults.buttonColors(containerColor = accentGold),
                    content = ComposableSingletonsTradeSignalCardKt.aiAuditButtonContent
                )
                // The copied text is built from the same fields shown above; with pair EURUSD,
                // BUY, entry 1.085, TP1 1.09, TP2 1.095 and SL 1.08 it reads "EURUSD BUY @ 1.085 |
                // TP1 1.09 | TP2 1.095 | SL 1.08".
                OutlinedButton(
                    onClick = {
                        clipboard.setText(
                            AnnotatedString(
                                "${signal.pair} ${signal.action.name} @ ${signal.entryPrice} | TP1 ${signal.takeProfit1} | TP2 ${signal.takeProfit2} | SL ${signal.stopLoss}"
                            )
                        )
                    },
                    contentPadding = padding,
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = darkSurfaceElevated, contentColor = textSecondary),
                    content = ComposableSingletonsTradeSignalCardKt.copyButtonContent
                )
            }
        }
    }
}
