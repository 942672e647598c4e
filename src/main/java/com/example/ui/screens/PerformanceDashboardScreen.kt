/*
 * Renders the stored performance metrics from uiState as one lazy list: a summary card, per-pair
 * and per-pattern breakdowns, then closed signals. All number formatting happens in
 * PerformanceDashboardScreen. The three private helpers, MetricRow, SectionTitle and StatLine,
 * only lay out the strings they are given in the screen's colours. Colour for any pip figure comes
 * from one shared rule, so gains and losses look the same in every section.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.ForexUiState
import com.example.ui.ForexViewModel
import com.example.ui.theme.accentCyan
import com.example.ui.theme.accentGold
import com.example.ui.theme.bearishRed
import com.example.ui.theme.borderStroke
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkBackground
import com.example.ui.theme.darkSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

@Composable
fun PerformanceDashboardScreen(
    uiState: ForexUiState,
    model: ForexViewModel
) {
    val metrics = uiState.performanceMetrics
    // Maps a pip total to its colour; zero counts as a gain and is shown green.
    val pipsColor = { pips: Double -> if (pips >= 0) bullishGreen else bearishRed }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(darkBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Null metrics and zero recorded signals both show this placeholder in place of the
        // summary card and both breakdowns.
        if (metrics == null || metrics.totalSignals == 0) {
            item { Text("No signals recorded yet. Metrics appear once signals are stored.", color = textSecondary, fontSize = 13.sp) }
        } else {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = darkSurface),
                    border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(borderStroke))
                ) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("PERFORMANCE OVERVIEW", color = accentCyan, fontSize = 12.sp, fontWeight = FontWeight.Black)
                        MetricRow(
                            "Total" to "${metrics.totalSignals}",
                            "Active" to "${metrics.activeSignals}",
                            "Wins" to "${metrics.winningSignals}",
                            "Losses" to "${metrics.losingSignals}"
                        )
                        // A win rate of 62.5 prints as "62.5%". The plus flag forces a sign, so
                        // net pips of 12.34 print as "+12.3" and -4 prints as "-4.0". An infinite
                        // profit factor would print as "Infinity" under "%.2f" and is shown as ∞
                        // instead. An average R:R of 1.5 prints as "1:1.5".
                        MetricRow(
                            "Win Rate" to "%.1f%%".format(metrics.winRatePercent),
                            "Net Pips" to "%+.1f".format(metrics.totalPips),
                            "Profit Factor" to if (metrics.profitFactor.isInfinite()) "∞" else "%.2f".format(metrics.profitFactor),
                            "Avg R:R" to "1:%.1f".format(metrics.avgRiskReward)
                        )
                        MetricRow(
                            "Avg Win" to "%+.1f".format(metrics.avgPipsPerWin),
                            "Avg Loss" to "%+.1f".format(metrics.avgPipsPerLoss)
                        )
                    }
                }
            }
            item { SectionTitle("By Pair") }
            // The breakdown rows have no key, so the list tracks them by position; a win rate of
            // 66.7 rounds to "67%".
            items(metrics.pairMetrics) { p ->
                StatLine(p.pair, "${p.totalSignals} sig • ${p.wins}W/${p.losses}L • %.0f%%".format(p.winRate), "%+.1f".format(p.netPips), pipsColor(p.netPips))
            }
            item { SectionTitle("By Pattern") }
            items(metrics.patternMetrics) { p ->
                StatLine(p.patternName, "${p.totalSignals} sig • %.0f%%".format(p.winRate), "%+.1f".format(p.netPips), pipsColor(p.netPips))
            }
        }
        // This check sits outside the metrics branch, so closed signals still appear under the
        // placeholder when metrics are null or empty.
        if (uiState.historicalSignals.isNotEmpty()) {
            item { SectionTitle("Closed Signals") }
            // Closed signals are keyed by id, and ids must be unique within the list or the lazy
            // list throws.
            items(uiState.historicalSignals, key = { it.id }) { s ->
                StatLine("${s.pair} ${s.action.name}", "${s.pattern} • ${s.status.name}", "%+.1f".format(s.pipsResult), pipsColor(s.pipsResult))
            }
        }
    }
}

/**
 * Spreads any number of label-value pairs across the full width; with two cells they sit at the
 * left and right edges.
 */
@Composable
private fun MetricRow(vararg cells: Pair<String, String>) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        cells.forEach { (label, value) ->
            Column {
                Text(label, color = textMuted, fontSize = 10.sp)
                Text(value, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

/**
 * The top padding adds space above each heading on top of the list's own 10dp spacing.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(title, color = accentGold, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
}

/**
 * Title and detail stack in a column that takes all spare width, which pushes the value to the
 * right edge in the colour the caller chose.
 */
@Composable
private fun StatLine(title: String, detail: String, value: String, valueColor: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(darkSurface, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = textSecondary, fontSize = 11.sp)
        }
        Text(value, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
