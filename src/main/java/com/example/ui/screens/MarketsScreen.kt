/*
 * Shows a scrolling list of currency pairs from uiState under a refresh control, and sends user
 * actions to ForexViewModel instead of holding any state. Each card reads its figures from one
 * entry of uiState.pairs, and rows are keyed by pair id, so ids must be unique within the list.
 * Tapping a card selects that pair in the view model and then calls onViewChart, while the sparkle
 * button asks the view model for an AI analysis of that pair. The refresh and AI buttons only call
 * the model, so new figures arrive through a later uiState.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.example.ui.theme.darkSurfaceElevated
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

@Composable
fun MarketsScreen(
    uiState: ForexUiState,
    model: ForexViewModel,
    onViewChart: () -> Unit
) {
    // The header and the pair rows share one lazy list, so the header scrolls away with the
    // content and is not pinned.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(darkBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Live Markets",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                // This is a bound reference to the view model's refresh; the button shows no
                // progress and stays enabled while a refresh runs.
                Button(
                    onClick = model::refreshLiveMarketData,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = darkSurfaceElevated),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(14.dp), tint = accentCyan)
                    Spacer(Modifier.width(4.dp))
                    Text("Refresh", color = accentCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Tapping a pair selects it and opens the chart tab.
        items(uiState.pairs, key = { it.id }) { pair ->
            val isPosChange = pair.change24hPercent >= 0
            // A change of zero counts as positive, so it is shown green and gets a plus sign.
            val cColor = if (isPosChange) bullishGreen else bearishRed
            // The format pattern is built from the pair's pip precision; pipDecimals 5 gives
            // "%.5f", so a bid of 1.0852 prints as 1.08520. format uses the default locale, so the
            // decimal separator follows the device settings.
            val digits = "%.${pair.pipDecimals}f"
            // The pair is selected before onViewChart runs, so the view model already holds the
            // new selection when navigation starts.
            Card(
                onClick = {
                    model.selectPair(pair)
                    onViewChart()
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = darkSurface),
                border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(borderStroke))
            ) {
                Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The name column takes the leftover width and is held to one line, so a
                        // long name is cut off and does not squeeze the change figure or the AI
                        // button.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(pair.displayName, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            Text("${pair.category.name} • ${pair.activeSession}", color = textMuted, fontSize = 10.sp, maxLines = 1)
                        }
                        // Only non-negative values need the explicit plus; a negative value
                        // already carries its minus sign from the number's own text.
                        Text(
                            text = "${if (isPosChange) "+" else ""}${pair.change24hPercent}% (${pair.change24hPips} pips)",
                            color = cColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                        // The enabled flag is a single value in uiState, not one per pair, so
                        // while any AI analysis runs, the button on every row is disabled.
                        IconButton(
                            onClick = { model.analyzePairWithAI(pair) },
                            enabled = !uiState.isAnalyzingWithAI,
                            modifier = Modifier.size(32.dp)
                        ) {
                            Icon(Icons.Default.AutoAwesome, contentDescription = "AI analysis of ${pair.displayName}", modifier = Modifier.size(18.dp), tint = accentGold)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Bid, ask and the 24h range all use the same per-pair pattern, so they
                        // show the same number of decimal places.
                        Text("Bid: ${digits.format(pair.bid)}", color = bullishGreen, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
                        Text("Ask: ${digits.format(pair.ask)}", color = bearishRed, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
                        Text("Range: ${digits.format(pair.low24h)} - ${digits.format(pair.high24h)}", color = textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
                    }
                }
            }
        }
    }
}
