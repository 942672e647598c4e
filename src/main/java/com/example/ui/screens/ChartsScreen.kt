/*
 * Renders the charts tab as a single vertically scrolling list built from a ForexUiState snapshot.
 * ChartsScreen lays out, in order, a pair selector row, a stats card for the resolved pair,
 * timeframe and indicator controls, the candlestick chart, an AI analysis button, a heading, and
 * then either an empty message or one entry per distinct pattern found on the current candles. The
 * screen holds no state of its own apart from a remembered pattern list derived from
 * uiState.candles. The timeframe boxes, indicator chips and both buttons read their values from
 * uiState and send changes only by calling ForexViewModel methods. CandlestickPatternCard draws
 * one pattern as a card whose colours all come from the pattern's direction.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CandlestickChart
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CandlestickPattern
import com.example.data.model.ForexPair
import com.example.data.model.PatternDirection
import com.example.ui.ForexUiState
import com.example.ui.ForexViewModel
import com.example.ui.components.CandlestickChart
import com.example.ui.theme.accentCyan
import com.example.ui.theme.accentGold
import com.example.ui.theme.bearishRed
import com.example.ui.theme.borderStroke
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkBackground
import com.example.ui.theme.darkSurface
import com.example.ui.theme.darkSurfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Values shown come from uiState, while the click handlers below call viewModel. The same resolved
 * pair feeds the stats card, the chart symbol and the AI button, so they always agree on which
 * pair is meant.
 */
@Composable
fun ChartsScreen(
    uiState: ForexUiState,
    viewModel: ForexViewModel,
    modifier: Modifier = Modifier
) {
    // Read here because a CompositionLocal can only be read during composition. The Gen Signal
    // click handler runs later, outside composition, and uses this saved value.
    val context = LocalContext.current
    // Falls back to the first pair when none is selected. It is null only when nothing is selected
    // and the pairs list is empty. In that case the stats card is left out, the chart gets a
    // literal symbol and the AI button click does nothing.
    val selectedPair = uiState.selectedPair ?: uiState.pairs.firstOrNull()

    // Extract active patterns from candles, one per pattern name
    val activePatterns = remember(uiState.candles) {
        // distinctBy keeps the first pattern seen for each name, so candles carrying patterns
        // named A, B, A give [A from the first candle, B]. remember recomputes this only when the
        // candles value changes by equality, not on every recomposition.
        uiState.candles.mapNotNull { it.pattern }.distinctBy { it.name }
    }

    // Every section is an item of this one LazyColumn, so the whole screen scrolls together. The
    // stats card and the pattern entries are added conditionally, so the item count changes with
    // selectedPair and activePatterns.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(darkBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // 1. Forex pair selector (horizontal)
        item {
            // A horizontal lazy list can sit inside the vertical one because their scroll axes
            // differ.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Built by index over uiState.pairs. The key lambda casts each element to
                // ForexPair and reads its id. Each cell's content comes from PairItemContent,
                // given the full list, the resolved selectedPair and viewModel, and invoked with
                // the item scope and index.
                items(
                    uiState.pairs.size,
                    key = SelectableItemKey({ (it as ForexPair).id }, uiState.pairs),
                    contentType = SelectableItemContentType(SelectableDefaultContentType, uiState.pairs)
                ) { PairItemContent(uiState.pairs, selectedPair, viewModel).invoke(this, it) }
            }
        }

        // 2. Active Pair Real-Time stats box
        if (selectedPair != null) {
            // Added only when selectedPair is non-null, so the smart cast inside lets every field
            // be read without null checks.
            item {
                // outlinedCardBorder is reused only for its width; copy replaces its brush with
                // the theme's borderStroke colour.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = darkSurface),
                    border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(borderStroke))
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the name and price column whatever width the Gen
                            // Signal button leaves, so the button keeps its natural size.
                            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = selectedPair.displayName,
                                        color = textPrimary,
                                        fontWeight = FontWeight.Black,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.headlineSmall
                                    )
                                    // Session Badge
                                    Box(
                                        modifier = Modifier
                                            .background(darkSurfaceElevated, RoundedCornerShape(6.dp))
                                            .padding(horizontal = 6.dp, vertical = 2.dp)
                                    ) {
                                        // The session string is shown as given, limited to one
                                        // line.
                                        Text(text = selectedPair.activeSession, color = accentGold, fontSize = 10.sp, maxLines = 1)
                                    }
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The price colour follows the sign of the 24h change, not any
                                    // comparison of prices. A change of exactly 0 counts as
                                    // non-negative and shows green.
                                    Text(
                                        text = selectedPair.currentPrice.toString(),
                                        color = if (selectedPair.change24hPercent >= 0) bullishGreen else bearishRed,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace
                                    )
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Zero counts as a gain, so a flat pair gets green, the
                                        // up-trend icon and a leading plus sign.
                                        val isPosChange = selectedPair.change24hPercent >= 0
                                        val changeColor = if (isPosChange) bullishGreen else bearishRed
                                        val changeIcon = if (isPosChange) Icons.Default.TrendingUp else Icons.Default.TrendingDown
                                        Icon(imageVector = changeIcon, contentDescription = null, modifier = Modifier.size(16.dp), tint = changeColor)
                                        // Only the plus sign is added by hand, because a negative
                                        // number already prints its own minus. A change of 0.35
                                        // starts "+0.35%", and -0.35 starts "-0.35%".
                                        Text(
                                            text = "${if (isPosChange) "+" else ""}${selectedPair.change24hPercent}% (${selectedPair.change24hPips} pips)",
                                            color = changeColor,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1
                                        )
                                    }
                                }
                            }

                            // Signal button
                            Button(
                                onClick = { viewModel.triggerNewSignal(context, selectedPair.displayName) },
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = darkSurfaceElevated),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                            ) {
                                // Content of the button whose onClick passes the context captured
                                // above and the pair's displayName to triggerNewSignal. The Spacer
                                // sets the gap between icon and label.
                                Icon(Icons.Default.BarChart, contentDescription = null, modifier = Modifier.size(14.dp), tint = accentCyan)
                                Spacer(Modifier.width(4.dp))
                                Text("Gen Signal", color = accentCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // With three children, SpaceBetween pins Low to the left edge and High to
                        // the right edge, and puts Spread between them with equal gaps on each
                        // side.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "Low: ${selectedPair.low24h}", color = textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
                            Text(text = "Spread: ${selectedPair.spreadPips} pips", color = accentCyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
                            Text(text = "High: ${selectedPair.high24h}", color = textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
                        }
                    }
                }
            }
        }

        // 3. Timeframes & Indicator controls
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Timeframe Selector
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The labels are fixed here. A box is highlighted only when
                    // uiState.selectedTimeframe equals its label exactly, so a stored value in any
                    // other form leaves none highlighted.
                    val timeframes = listOf("1M", "5M", "15M", "1H", "4H", "1D")
                    timeframes.forEach { tf ->
                        val isSelected = uiState.selectedTimeframe == tf
                        // Modifier order matters here. clip comes before background and clickable,
                        // so the fill and the touch feedback follow the rounded shape. padding
                        // comes last, so it lies inside the bordered, clickable area.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (isSelected) accentCyan.copy(alpha = 0.2f) else darkSurface)
                                .border(1.dp, if (isSelected) accentCyan else borderStroke, RoundedCornerShape(6.dp))
                                .clickable { viewModel.selectTimeframe(tf) }
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text(
                                text = tf,
                                color = if (isSelected) accentCyan else textSecondary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                // Indicators
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip passes the negation of the flag from the uiState seen at this
                    // composition. The new value is worked out here rather than flipped inside the
                    // view model.
                    FilterChip(
                        selected = uiState.showEMA,
                        onClick = { viewModel.toggleEMA(!uiState.showEMA) },
                        label = { Text("EMA Lines", fontSize = 10.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = darkSurface,
                            selectedContainerColor = accentCyan.copy(alpha = 0.2f),
                            selectedLabelColor = accentCyan
                        )
                    )
                    FilterChip(
                        selected = uiState.showRSI,
                        onClick = { viewModel.toggleRSI(!uiState.showRSI) },
                        label = { Text("RSI Band", fontSize = 10.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = darkSurface,
                            selectedContainerColor = accentCyan.copy(alpha = 0.2f),
                            selectedLabelColor = accentCyan
                        )
                    )
                }
            }
        }

        // 4. Main candlestick chart
        item {
            // Receives the raw candles, the timeframe and both indicator flags. The symbol falls
            // back to the literal "XAU/USD" only when no pair resolves, which happens only when
            // the pairs list is empty.
            CandlestickChart(
                candles = uiState.candles,
                symbol = selectedPair?.displayName ?: "XAU/USD",
                timeframe = uiState.selectedTimeframe,
                showEma = uiState.showEMA,
                showRsi = uiState.showRSI
            )
        }

        // 5. Manually triggered AI NEWS + Pattern Analysis Button
        item {
            // Disabled while isAnalyzingWithAI is true, so no second request can start from this
            // button during a running one. When no pair resolves, the click does nothing, although
            // the button stays enabled.
            Button(
                onClick = {
                    if (selectedPair != null) viewModel.analyzePairWithAI(selectedPair)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isAnalyzingWithAI,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentGold.copy(alpha = 0.18f)),
                border = BorderStroke(1.dp, accentGold)
            ) {
                // The same flag that disables the button picks the label, so the spinner shows
                // exactly while clicks are blocked.
                if (uiState.isAnalyzingWithAI) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = accentGold, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Synthesizing Patterns & Global News...", color = accentGold, fontSize = 13.sp)
                } else {
                    Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp), tint = accentGold)
                    Spacer(Modifier.width(8.dp))
                    Text("Run AI Deep Pattern & News Analysis", color = accentGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // 6. Recognized Patterns Advanced Dashboard guide
        item {
            Column(modifier = Modifier.padding(top = 8.dp)) {
                Text(
                    text = "Smart 20-Pattern Analytics Engine",
                    color = accentCyan,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.5.sp
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Dynamic pattern recognition across Bullish, Bearish, and Neutral trends. Hover/tap any card to check volumes, formation structures, and suggested trading actions.",
                    color = textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }
        }

        // Exactly one branch adds items: a single empty-state message, or one entry per distinct
        // pattern.
        if (activePatterns.isEmpty()) {
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No major patterns detected on current candles. Change week or wait for volatile session alignment.",
                        color = textSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            // Keyed by pattern name, which distinctBy above keeps unique.
            items(
                activePatterns.size,
                key = ChartsScreenItemKey({ (it as CandlestickPattern).name }, activePatterns),
                contentType = ChartsScreenItemContentType(ChartsScreenDefaultContentType, activePatterns)
            ) { CandlestickItemContent(activePatterns).invoke(this, it) }
        }
    }
}

/**
 * Draws one pattern. The direction picks a single tint that colours the icon, the badge fill at
 * 18% alpha and the badge text, so cards of different directions differ only by colour and badge
 * wording.
 */
@Composable
internal fun CandlestickPatternCard(pattern: CandlestickPattern) {
    // This when is used as an expression with no else, so it must cover every PatternDirection
    // value. Adding a new direction will not compile until it is given a tint here.
    val tint = when (pattern.direction) {
        PatternDirection.BULLISH -> bullishGreen
        PatternDirection.BEARISH -> bearishRed
        PatternDirection.NEUTRAL -> accentGold
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = darkSurface),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(borderStroke))
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.CandlestickChart, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
                    Text(text = pattern.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                
                // Trend Badge
                Box(
                    modifier = Modifier
                        .background(tint.copy(alpha = 0.18f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    // The badge joins the two enum constant names and turns underscores in the
                    // reliability name into spaces. A direction BULLISH with a reliability
                    // constant named VERY_HIGH would read "BULLISH • VERY HIGH".
                    Text(
                        text = "${pattern.direction.name} • ${pattern.reliability.name.replace("_", " ")}",
                        color = tint,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            // The description has no line limit, so the card grows in height to fit the full text.
            Text(
                text = pattern.description,
                color = textSecondary,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Lightbulb, contentDescription = null, tint = accentGold, modifier = Modifier.size(14.dp))
                // suggestedTrade is shown as given after the fixed prefix, with no line limit, so
                // long advice wraps.
                Text(
                    text = "Advice: ${pattern.suggestedTrade}",
                    color = accentGold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
