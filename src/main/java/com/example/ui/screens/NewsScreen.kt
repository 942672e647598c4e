/*
 * Renders the news screen as one scrolling list: a sentiment meter, a row of currency filter
 * chips, a fixed summary card, then one entry per news item that passes the selected filter.
 * NewsScreen keeps the chosen filter in remembered state and passes that holder to
 * NewsScreenFilterChipItem for each chip. When the value changes, filteredNews is recomputed, and
 * the news entries are rebuilt through NewsScreenItemContent. The meter counts uiState.allNews, so
 * it ignores the filter. ForexNewsCard draws a single ForexNews, with badge colours chosen from
 * its impact and sentiment.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ForexNews
import com.example.data.model.NewsImpact
import com.example.data.model.NewsSentiment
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
fun NewsScreen(
    uiState: ForexUiState,
    model: ForexViewModel,
    modifier: Modifier = Modifier
) {
    // The filter starts at "ALL", which means no filtering. remember keeps the value across
    // recompositions but not across activity recreation, so a rotation returns the screen to
    // "ALL".
    val selectedCurrencyFilter = remember { mutableStateOf("ALL") }

    // Keyed on both the news list and the filter value, so the list is filtered again only when
    // one of them changes. Matching is a case-sensitive substring test on each pair: "USD" keeps
    // items tagged "EURUSD" or "USDJPY". An item with an empty affectedPairs list appears only
    // under "ALL".
    val filteredNews = remember(uiState.allNews, selectedCurrencyFilter.value) {
        if (selectedCurrencyFilter.value == "ALL") uiState.allNews
        else uiState.allNews.filter { it.affectedPairs.any { pair -> pair.contains(selectedCurrencyFilter.value) } }
    }

    // sentiment calculation
    val total = uiState.allNews.size
    // Both counts use the unfiltered list, so picking a chip never moves the meter.
    val bullishCount = uiState.allNews.count { it.sentiment == NewsSentiment.BULLISH }
    val bearishCount = uiState.allNews.count { it.sentiment == NewsSentiment.BEARISH }
    // Neutral is the remainder, so every item that is neither bullish nor bearish counts here.
    val neutralCount = total - bullishCount - bearishCount
    
    // An empty list gives 0.5, which splits the bar evenly instead of showing it all red. With 3
    // bullish out of 4 items the value is 0.75.
    val bullishProgress = if (total > 0) bullishCount.toFloat() / total else 0.5f

    // The first three items are fixed; the news entries follow them, so list indices for news
    // start after those three.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(darkBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // MARKET SENTIMENT METER CARD
        item {
            // The border copies the default outlined-card border and replaces only its brush,
            // keeping the default width but using borderStroke as the colour.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = darkSurface),
                shape = RoundedCornerShape(14.dp),
                border = CardDefaults.outlinedCardBorder(enabled = false).copy(
                    brush = SolidColor(borderStroke)
                )
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the title whatever width the badge leaves. The title
                        // ellipsizes and the "AI Aggregated" badge keeps its full size.
                        Row(
                            modifier = Modifier.weight(1f).padding(end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Icon(Icons.Default.Psychology, null, Modifier.size(18.dp), tint = accentGold)
                            Text("Forex Sentiment Meter", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                        Box(
                            modifier = Modifier
                                .background(accentGold.copy(0.2f), RoundedCornerShape(6.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            // softWrap = false keeps the badge on one line even when the row is
                            // narrow.
                            Text("AI Aggregated", color = accentGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                        }
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // toInt truncates, so 4/6 shows 66% here, and the two shares can total
                        // less than 100 even without neutral items.
                        Text("Bullish: ${(bullishProgress * 100).toInt()}%", color = bullishGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Neutral is shown as a raw count, not a percentage, unlike the two sides
                        // around it.
                        Text("Neutral: $neutralCount", color = accentGold, fontSize = 12.sp)
                        // The bearish share of all news; neutral items count toward neither side. An
                        // empty list shows 50%, as the bullish side does.
                        Text("Bearish: ${if (total > 0) bearishCount * 100 / total else 50}%", color = bearishRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }

                    // The meter after this spacer fills green up to bullishProgress and shows the
                    // rest as red track, so neutral items widen the red part. With 2 bullish, 0
                    // bearish and 2 neutral items the bar is only half green, while the labels
                    // read 50% and 0%.
                    Spacer(modifier = Modifier.height(6.dp))

                    // Draw beautiful sentiment progress meter
                    LinearProgressIndicator(
                        progress = { bullishProgress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = bullishGreen,
                        trackColor = bearishRed
                    )
                }
            }
        }

        // Filter Chips Row
        item {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // List order sets chip order. "ALL" must stay spelled exactly as in the check
                // above, or no chip would show the full list.
                val assets = listOf("ALL", "XAU", "BTC", "USD", "EUR", "GBP", "JPY", "CAD", "AUD")
                // Chips are composed by index. The `{ it }` selector makes each asset string its
                // own key, so the strings must stay unique or the lazy row fails on duplicate
                // keys. The news entries below are keyed by id in the same way, so ids within
                // filteredNews must also be unique. Each chip gets the shared state holder, and
                // that is how a tap reaches filteredNews.
                items(
                    assets.size,
                    key = NewsFilterItemKey({ it }, assets),
                    contentType = NewsFilterItemContentType(NewsFilterDefaultContentType, assets)
                ) { with(NewsScreenFilterChipItem(assets, selectedCurrencyFilter)) { invoke(it) } }
            }
        }

        // News summary card
        item {
            // The summary card's text is fixed and does not depend on uiState or the filter.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = darkSurfaceElevated),
                shape = RoundedCornerShape(12.dp),
                border = CardDefaults.outlinedCardBorder(enabled = false).copy(
                    brush = SolidColor(accentCyan.copy(alpha = 0.4f))
                )
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("LIVE INTELLIGENCE HUB ACTIVE", color = accentCyan, fontSize = 10.sp, fontWeight = FontWeight.Black)
                    Text(
                        text = "Watching major macro figures like Nonfarm Payroll, FOMC interest dot plots, and Bitcoin liquidity flows.",
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
        }

        // News items list rendering
        items(
            filteredNews.size,
            key = NewsScreenItemKey({ it.id }, filteredNews),
            contentType = NewsScreenItemContentType(NewsScreenDefaultContentType, filteredNews)
        ) { with(NewsScreenItemContent(filteredNews)) { invoke(it) } }
    }
}

/**
 * Lays out one news item top to bottom: a header with source, category and two badges, then the
 * title, the summary, the affected pairs and the AI analysis box. Colours come from the two
 * exhaustive when expressions, so a new enum constant will not compile until it gets a colour.
 */
@Composable
internal fun ForexNewsCard(news: ForexNews) {
    // NEUTRAL uses gold, matching the meter's neutral label.
    val sentimentColor = when (news.sentiment) {
        NewsSentiment.BULLISH -> bullishGreen
        NewsSentiment.BEARISH -> bearishRed
        NewsSentiment.NEUTRAL -> accentGold
    }

    // HIGH impact reuses the bearish red. In the header, red alone does not mean bearish; the
    // badge text tells the two apart.
    val impactColor = when (news.impact) {
        NewsImpact.HIGH -> bearishRed
        NewsImpact.MEDIUM -> accentGold
        NewsImpact.LOW -> accentCyan
    }

    // The clip and the border use the same 14dp shape, so the outline follows the rounded corners
    // rather than a square edge.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, borderStroke.copy(alpha = 0.7f), RoundedCornerShape(14.dp)),
        colors = CardDefaults.cardColors(containerColor = darkSurface)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Header with publisher & labels
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the source and category text shrink and ellipsize, so the two
                // badges on the right always keep their width.
                Row(
                    modifier = Modifier.weight(1f).padding(end = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Language, null, Modifier.size(13.dp), tint = accentCyan)
                    // The source is cyan and bold, and the category follows in muted text after a
                    // bullet. Both share one line and are cut off together when space runs out.
                    Text(
                        text = buildAnnotatedString {
                            withStyle(SpanStyle(color = accentCyan, fontWeight = FontWeight.Bold)) { append(news.source) }
                            withStyle(SpanStyle(color = textMuted, fontWeight = FontWeight.Normal)) { append(" • ${news.category}") }
                        },
                        fontSize = 10.5.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .background(impactColor.copy(alpha = 0.18f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp)
                    ) {
                        // Uses the enum constant's name, so HIGH shows as "HIGH IMPACT"; renaming
                        // a constant changes the visible text.
                        Text("${news.impact.name} IMPACT", color = impactColor, fontSize = 8.5.sp, fontWeight = FontWeight.Black, softWrap = false, maxLines = 1)
                    }

                    Box(
                        modifier = Modifier
                            .background(sentimentColor.copy(alpha = 0.18f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp)
                    ) {
                        // Shows the raw enum name, for example "BEARISH", tinted with the colour
                        // chosen above.
                        Text(news.sentiment.name, color = sentimentColor, fontSize = 8.5.sp, fontWeight = FontWeight.Black, softWrap = false, maxLines = 1)
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Dynamic Title
            Text(
                text = news.title,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.sp,
                style = MaterialTheme.typography.titleSmall
            )

            // The title above has no maxLines, so long titles wrap fully and push the rest of the
            // card down.
            Spacer(modifier = Modifier.height(6.dp))

            // Condensed summary text
            Text(
                text = news.summary,
                color = textSecondary,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Pairs affected
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The label is the first child of the FlowRow, so it wraps together with the pair
                // chips. When affectedPairs is empty, only the label is shown.
                Text("Pairs Affected:", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1, modifier = Modifier.padding(vertical = 2.dp))
                // Each pair string is shown as given, one box per element, so duplicates in the
                // list appear twice.
                news.affectedPairs.forEach { pair ->
                    Box(
                        modifier = Modifier
                            .background(darkSurfaceElevated, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(pair, color = textPrimary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Custom AI Analysis highlight inside
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(darkSurfaceElevated, RoundedCornerShape(8.dp))
                    .padding(10.dp)
            ) {
                // Top alignment keeps the icon beside the first line of a multi-line analysis
                // instead of centring it vertically.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(Icons.Default.AutoAwesome, null, modifier = Modifier.size(16.dp), tint = accentGold)
                    Column {
                        Text("AI Market Impact Breakdown:", color = accentGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(2.dp))
                        // The analysis text has no line limit, so the box and the card grow with
                        // its length.
                        Text(news.aiAnalysis, color = textSecondary, fontSize = 11.sp, lineHeight = 15.sp)
                    }
                }
            }
        }
    }
}
