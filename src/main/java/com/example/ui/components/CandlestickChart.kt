/*
 * Draws a price chart composable from a list of candles: an OHLC header for the chosen or latest
 * candle, a canvas with price grid, zones, volume bars, candles, swing labels, an EMA line and a
 * current-price tag, and an optional RSI strip below. The EMA and RSI series are computed once per
 * candle list and read by index in step with the candles, so each candle-indexed layer places item
 * i at i times the column width plus half a column. A press on the canvas hands the shared
 * selection state to selectCandleAt, and the selected index then drives both the header and the
 * vertical crosshair. An empty list shows only a loading box, which also keeps the canvas's minOf,
 * maxOf and last calls from running on an empty list.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CandleStick
import com.example.engine.ForexMarketEngine
import com.example.ui.theme.accentCyan
import com.example.ui.theme.accentGold
import com.example.ui.theme.borderStroke
import com.example.ui.theme.darkSurface
import com.example.ui.theme.darkSurfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// Professional TradingView-style color palette
private val TvBullishGreen = Color(0xFF089981)
private val TvBearishRed = Color(0xFFF23645)
private val TvEmaBlue = Color(0xFF2962FF)
private val TvGridColor = Color(0xFF1E2433)
private val TvAxisText = Color(0xFF787B86)
private val TvDemandBlue = Color(0x1E2962FF) // Demand zone fill
private val TvSupplyRed = Color(0x1DF23645) // Supply zone fill

/**
 * Picks the decimal count by magnitude, so large prices lose precision and small quotes keep five
 * decimals, and Locale.US fixes '.' as the decimal mark and ',' as the grouping mark. For example
 * 2345.678 gives "2,345.68", 150.456 gives "150.46", 12.3456 gives "12.346" and 1.087654 gives
 * "1.08765". Any value below 10, negatives included, takes the five-decimal branch.
 */
private fun formatPriceValue(price: Double): String {
    return when {
        price >= 1000.0 -> String.format(Locale.US, "%,.2f", price)
        price >= 100.0 -> String.format(Locale.US, "%.2f", price)
        price >= 10.0 -> String.format(Locale.US, "%.3f", price)
        else -> String.format(Locale.US, "%.5f", price)
    }
}

/**
 * symbol and timeframe are used only as text in the header and watermark, except that timeframe
 * "1D" also switches the date format of the time axis. showEma and showRsi only skip drawing; both
 * series are still computed by remember.
 */
@Composable
fun CandlestickChart(
    candles: List<CandleStick>,
    modifier: Modifier = Modifier,
    symbol: String = "XAU/USD",
    timeframe: String = "1H",
    showEma: Boolean = true,
    showRsi: Boolean = true
) {
    // Returning early matters: the canvas below calls minOf, maxOf and last on the list, and these
    // throw on an empty list.
    if (candles.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(280.dp)
                .background(darkSurface, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text("Loading market data...", color = textSecondary)
        }
        return
    }

    // The MutableState holder is kept as an object, not only as a delegate, so the same holder can
    // be passed to selectCandleAt from the gesture handler. null means nothing is selected. The
    // header reads it during composition and the Canvas reads it while drawing, so both refresh
    // when it changes.
    val selectedCandle = remember { mutableStateOf<Int?>(null) }
    var selectedCandleIndex by selectedCandle
    val textMeasurer = rememberTextMeasurer()

    // Precalculate Technical Indicators outside the canvas draw loop
    val emaValues = remember(candles) { ForexMarketEngine.calculateEMA(candles, 20) }
    // remember keyed on candles recomputes both series only when a list unequal to the previous
    // key arrives, so redraws caused by a new selection reuse them. Null entries in either result
    // are skipped when the lines are drawn.
    val rsiValues = remember(candles) { ForexMarketEngine.calculateRSI(candles, 14) }

    // Show tooltip at top if a candle is selected or the current last candle
    val selectedIndex = selectedCandleIndex
    // A stale index past the end, such as 59 after the list shrank to 40 items, falls back to the
    // last candle instead of throwing.
    val displayCandle = if (selectedIndex != null && selectedIndex in candles.indices) {
        candles[selectedIndex]
    } else {
        candles.lastOrNull()
    }
    // The header counts as live when it shows the last candle: nothing selected, the last one
    // selected, or a selection the list no longer holds.
    val isAtLive = selectedIndex == null || selectedIndex !in candles.indices || selectedIndex == candles.lastIndex

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(darkSurface, RoundedCornerShape(14.dp))
            .padding(12.dp)
    ) {
        // 1. OHLC header like TradingView
        if (displayCandle != null) {
            val priceChangeValue = displayCandle.close - displayCandle.open
            // An open of zero or below reports 0 percent instead of dividing by zero.
            val priceChangePercentage = if (displayCandle.open > 0) (priceChangeValue / displayCandle.open) * 100.0 else 0.0
            // A candle that closes exactly at its open counts as green.
            val isGreen = priceChangeValue >= 0
            val valueColor = if (isGreen) TvBullishGreen else TvBearishRed

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(darkSurfaceElevated, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 7.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The badge appears only when the header shows the last candle, as decided
                        // by isAtLive.
                        if (isAtLive) {
                            Box(
                                modifier = Modifier
                                    .background(TvBullishGreen.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Box(modifier = Modifier.size(6.dp).background(TvBullishGreen, CircleShape))
                                    Text("LIVE", softWrap = false, maxLines = 1, style = TextStyle(color = TvBullishGreen, fontSize = 9.sp, fontWeight = FontWeight.Bold))
                                }
                            }
                        }
                        // replace removes every slash, so "XAU/USD" with "1H" reads "XAUUSD · 1H".
                        Text(
                            text = "${symbol.replace("/", "")} · $timeframe",
                            softWrap = false,
                            maxLines = 1,
                            style = TextStyle(color = textPrimary, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                        )
                        // The sign comes from isGreen and the amount is formatted as an absolute
                        // value, while the percentage keeps its own sign. Open 2000 and close 1990
                        // give a change of -10, so formatPriceValue(10.0) takes the three-decimal
                        // branch and the text is "-10.000 (-0.50%)".
                        Text(
                            text = "${if (isGreen) "+" else "-"}${formatPriceValue(abs(priceChangeValue))} (${String.format(Locale.US, "%.2f", priceChangePercentage)}%)",
                            softWrap = false,
                            maxLines = 1,
                            style = TextStyle(color = valueColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        )
                    }
                    // The badge appears only when the displayed candle carries a pattern, and it
                    // prints that pattern's name.
                    if (displayCandle.pattern != null) {
                        val p = displayCandle.pattern
                        Box(
                            modifier = Modifier
                                .background(accentGold.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text("⚡ ${p.name}", softWrap = false, maxLines = 1, style = TextStyle(color = accentGold, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold))
                        }
                    }
                }

                Spacer(modifier = Modifier.height(4.dp))
                // OHLC readings in grid
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // All four readings pass through formatPriceValue, so they share the decimal
                    // count of their magnitude, and the close uses the same colour as the change
                    // text.
                    Text("O: ${formatPriceValue(displayCandle.open)}", softWrap = false, maxLines = 1, style = TextStyle(color = textSecondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace))
                    Text("H: ${formatPriceValue(displayCandle.high)}", softWrap = false, maxLines = 1, style = TextStyle(color = TvBullishGreen, fontSize = 10.sp, fontFamily = FontFamily.Monospace))
                    Text("L: ${formatPriceValue(displayCandle.low)}", softWrap = false, maxLines = 1, style = TextStyle(color = TvBearishRed, fontSize = 10.sp, fontFamily = FontFamily.Monospace))
                    Text("C: ${formatPriceValue(displayCandle.close)}", softWrap = false, maxLines = 1, style = TextStyle(color = valueColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace))
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // 2. Core Candlestick Canvas
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(265.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(candles) {
                        // onPress fires as soon as the pointer goes down, before the gesture is
                        // known to be a tap, so the selection moves at once. The pointerInput key
                        // is candles, so the handler restarts with a new list instead of keeping
                        // the old one captured.
                        detectTapGestures(
                            onPress = { offset -> selectCandleAt(this@pointerInput, candles, selectedCandle, offset) }
                        )
                    }
            ) {
                // Layout constraints
                val widthPx = size.width
                val heightPx = size.height

                // Reserve space on the right for Price Axis
                val paddingRightPx = 65.dp.toPx()
                val paddingBottomPx = 20.dp.toPx()
                // The plot width leaves 65dp on the right for the price axis and its tags. The RSI
                // canvas reserves the same 65dp so that its columns line up with the candle
                // columns.
                val chartWidth = widthPx - paddingRightPx
                // The plot height leaves 20dp at the bottom for the date labels and tick notches.
                val chartHeight = heightPx - paddingBottomPx

                // Calculate scale details
                val localMin = candles.minOf { it.low }
                val localMax = candles.maxOf { it.high }
                val range = localMax - localMin
                // Each side gets 8% of the range as padding, and a flat range gets a fixed 0.001
                // so that priceRange never becomes zero. For example, low 1990 and high 2010 give
                // range 20 and padding 1.6, so the adjusted bounds are 1988.4 to 2011.6 and
                // priceRange is 23.2.
                val rangePadding = if (range > 0.0) range * 0.08 else 0.001
                val adjustedMin = localMin - rangePadding
                val adjustedMax = localMax + rangePadding
                val priceRange = adjustedMax - adjustedMin

                // Each candle gets an equal column, and its body fills 72% of that column but
                // never less than 2.5px. For example, a 300px plot with 60 candles gives 5px
                // columns and 3.6px bodies.
                val barPixelWidth = chartWidth / candles.size
                val bodyWidthPx = max(2.5f, barPixelWidth * 0.72f)

                // Helper to convert backend price coordinate into screen graphics coordinates
                fun priceToY(price: Double): Float {
                    val ratio = (price - adjustedMin) / priceRange
                    // The screen y grows downward, so a higher price gives a smaller y, and a 10px
                    // margin stays at the top and bottom. With chartHeight 245, adjustedMin maps
                    // to 245 - 0 - 10 = 235 and adjustedMax maps to 245 - 225 - 10 = 10.
                    return (chartHeight - (ratio * (chartHeight - 20f)) - 10.0).toFloat()
                }

                // Draw background watermark with symbol and timeframe
                val watermarkText = "${symbol.replace("/", "")}  $timeframe"
                val watermarkStyle = TextStyle(
                    color = Color(0x06FFFFFF),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.SansSerif
                )
                // The watermark is centred in the plot area, not in the whole canvas, and it is
                // drawn first so that every later layer paints over it.
                val measuredWatermark = textMeasurer.measure(watermarkText, watermarkStyle)
                val wX = (chartWidth - measuredWatermark.size.width) / 2f
                val wY = (chartHeight - measuredWatermark.size.height) / 2f
                drawText(textLayoutResult = measuredWatermark, topLeft = Offset(wX, wY))

                // 3. Draw Demand and Supply Zones
                // Supply zone spans the top of the price range, demand zone the bottom
                val supplyTop = max(priceToY(localMax), 2f)
                // The supply band runs from the highest high, kept at least 2px below the top,
                // down by 12% of the raw range, and it is always at least 8px tall. With a high of
                // 2010 and a range of 20, it covers 2010 down to 2007.6.
                val supplyBottom = max(priceToY(localMax - (range * 0.12)), supplyTop + 8f)
                drawRect(
                    color = TvSupplyRed,
                    topLeft = Offset(0f, supplyTop),
                    size = Size(chartWidth, supplyBottom - supplyTop)
                )
                // Crisp level border
                drawLine(
                    color = TvBearishRed.copy(alpha = 0.35f),
                    start = Offset(0f, supplyBottom),
                    end = Offset(chartWidth, supplyBottom),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
                )

                val demandBottom = min(priceToY(localMin), chartHeight - 2f)
                // The demand band rises 15% of the range from the lowest low, and its bottom is
                // kept 2px above the time axis. Like the supply band, it is always at least 8px
                // tall.
                val demandTop = min(priceToY(localMin + (range * 0.15)), demandBottom - 8f)
                drawRect(
                    color = TvDemandBlue,
                    topLeft = Offset(0f, demandTop),
                    size = Size(chartWidth, demandBottom - demandTop)
                )
                drawLine(
                    color = TvEmaBlue.copy(alpha = 0.35f),
                    start = Offset(0f, demandTop),
                    end = Offset(chartWidth, demandTop),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
                )

                // 4. Draw Dashed Horizontal Gridlines and Price scale values Axis
                val currentLastCandle = candles.last()
                // The last candle drives the live line, the dot and the price tag. Their colour
                // comes from isBullish, not from the close-minus-open check used by the header.
                val currentLastPrice = currentLastCandle.close
                val priceYScreen = priceToY(currentLastPrice)
                val lastCandleColor = if (currentLastCandle.isBullish) TvBullishGreen else TvBearishRed

                // Draw vertical separator border
                drawLine(
                    color = borderStroke.copy(alpha = 0.6f),
                    start = Offset(chartWidth, 0f),
                    end = Offset(chartWidth, chartHeight),
                    strokeWidth = 1f
                )

                // Draw horizontal axis boundary
                drawLine(
                    color = borderStroke.copy(alpha = 0.6f),
                    start = Offset(0f, chartHeight),
                    end = Offset(widthPx, chartHeight),
                    strokeWidth = 1f
                )

                // Horizontal price levels
                for (i in 0..4) {
                    // The five levels, i = 0 to 4, split the padded range evenly. With 1988.4 to
                    // 2011.6 they are 1988.4, 1994.2, 2000.0, 2005.8 and 2011.6, and through
                    // priceToY the outer ones fall 10px inside the plot.
                    val linePrice = adjustedMin + (priceRange / 4.0) * i
                    val lineY = priceToY(linePrice)

                    // Draw chart grid segments
                    drawLine(
                        color = TvGridColor,
                        start = Offset(0f, lineY),
                        end = Offset(chartWidth, lineY),
                        strokeWidth = 1f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 4f))
                    )

                    // Right scale text numbers
                    val labelStr = formatPriceValue(linePrice)
                    
                    // Skip grid labels that would overlap the live price tag
                    if (abs(lineY - priceYScreen) > 16.dp.toPx()) {
                        // The label's y is clamped to between 2px and 14dp above the time axis, so
                        // the labels for the top and bottom levels stay inside the plot.
                        drawText(
                            textMeasurer = textMeasurer,
                            text = labelStr,
                            topLeft = Offset(
                                x = chartWidth + 6.dp.toPx(),
                                y = (lineY - 6.sp.toPx()).coerceIn(2f, chartHeight - 14.dp.toPx())
                            ),
                            style = TextStyle(color = TvAxisText, fontSize = 8.5.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Monospace)
                        )
                    }
                }

                // 5. Draw Histogram Volume Bars (drawn under candles)
                val maxVol = candles.maxOf { it.volume }
                // The bars are scaled to the largest volume and reach at most 20% of the plot
                // height from its bottom, with a 2px floor. For example, a volume of 250 against a
                // maximum of 1000 with chartHeight 245 gives 0.25 × 49 = 12.25px.
                val volumeMaxHeight = chartHeight * 0.20f

                // These bars are drawn before the candles so that the wicks and bodies paint over
                // them.
                candles.forEachIndexed { index, candle ->
                    val centerX = (index * barPixelWidth) + (barPixelWidth / 2f)
                    val barHeight = max((candle.volume / maxVol * volumeMaxHeight).toFloat(), 2f)
                    drawRect(
                        color = if (candle.isBullish) TvBullishGreen.copy(alpha = 0.28f) else TvBearishRed.copy(alpha = 0.28f),
                        topLeft = Offset(centerX - bodyWidthPx / 2f, chartHeight - barHeight),
                        size = Size(bodyWidthPx, barHeight)
                    )
                }

                // 6. Draw Candlesticks
                candles.forEachIndexed { index, candle ->
                    val centerX = (index * barPixelWidth) + (barPixelWidth / 2f)

                    // A smaller y means a higher price, so the body's top edge takes the smaller
                    // of the open and close y values.
                    val openPriceY = priceToY(candle.open)
                    val closePriceY = priceToY(candle.close)
                    val highPriceY = priceToY(candle.high)
                    val lowPriceY = priceToY(candle.low)

                    val candleColor = if (candle.isBullish) TvBullishGreen else TvBearishRed

                    // Draw candle wick line
                    drawLine(
                        color = candleColor,
                        start = Offset(centerX, highPriceY),
                        end = Offset(centerX, lowPriceY),
                        strokeWidth = 1.5f,
                        cap = StrokeCap.Round
                    )

                    // Draw rectangular candle body
                    val bodyTopY = min(openPriceY, closePriceY)
                    // The 2.5px minimum keeps a candle with open equal to close visible as a thin
                    // bar.
                    val bodyHeight = max(2.5f, abs(closePriceY - openPriceY))
                    drawRect(
                        color = candleColor,
                        topLeft = Offset(centerX - bodyWidthPx / 2f, bodyTopY),
                        size = Size(bodyWidthPx, bodyHeight)
                    )

                    // Crosshair vertical inspection line
                    if (selectedCandleIndex == index) {
                        // The crosshair is drawn inside the loop, right after its own candle, so
                        // the candles to its right paint over it.
                        drawLine(
                            color = textPrimary.copy(alpha = 0.5f),
                            start = Offset(centerX, 0f),
                            end = Offset(centerX, chartHeight),
                            strokeWidth = 1.2f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                        )
                    }
                }

                // Highlight Chart Patterns (Buy/Sell labels), drawn above all candles
                for (index in 3 until candles.size - 3) {
                    // A swing low must be strictly lower than the two candles on each side, so
                    // ties never qualify. The loop bounds keep index ± 2 inside the list, and a
                    // list shorter than 7 candles gets no labels.
                    val candle = candles[index]
                    val isLocalLow = candle.low < candles[index - 1].low && candle.low < candles[index - 2].low &&
                            candle.low < candles[index + 1].low && candle.low < candles[index + 2].low
                    val isLocalHigh = candle.high > candles[index - 1].high && candle.high > candles[index - 2].high &&
                            candle.high > candles[index + 1].high && candle.high > candles[index + 2].high
                    val centerX = (index * barPixelWidth) + (barPixelWidth / 2f)

                    // Buy is only considered at indices where index % 8 == 2, and Sell only where
                    // index % 9 == 0. Because the loop starts at 3, the first candidates are 10
                    // for Buy and 9 for Sell. The else-if means a candle that is both a low and a
                    // high gets only a Buy label.
                    if (isLocalLow && index % 8 == 2) {
                        // Draw small green Buy Label indicator
                        val btnX = centerX - 13.dp.toPx()
                        // The Buy label sits 4dp below the low. The Sell label's top sits 17dp
                        // above the high, and because the label is 13dp tall this leaves the same
                        // 4dp gap.
                        val btnY = priceToY(candle.low) + 4.dp.toPx()
                        drawRoundRect(
                            color = TvBullishGreen,
                            topLeft = Offset(btnX, btnY),
                            size = Size(26.dp.toPx(), 13.dp.toPx()),
                            cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx())
                        )
                        drawText(
                            textMeasurer = textMeasurer,
                            text = "Buy",
                            topLeft = Offset(btnX + 4.dp.toPx(), btnY + 1.dp.toPx()),
                            style = TextStyle(color = Color.White, fontSize = 7.5.sp, fontWeight = FontWeight.Bold)
                        )
                    } else if (isLocalHigh && index % 9 == 0) {
                        // Draw small red Sell Label indicator
                        val btnX = centerX - 13.dp.toPx()
                        val btnY = priceToY(candle.high) - 17.dp.toPx()
                        drawRoundRect(
                            color = TvBearishRed,
                            topLeft = Offset(btnX, btnY),
                            size = Size(26.dp.toPx(), 13.dp.toPx()),
                            cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx())
                        )
                        drawText(
                            textMeasurer = textMeasurer,
                            text = "Sell",
                            topLeft = Offset(btnX + 4.dp.toPx(), btnY + 1.dp.toPx()),
                            style = TextStyle(color = Color.White, fontSize = 7.5.sp, fontWeight = FontWeight.Bold)
                        )
                    }
                }

                // 7. Draw overlaid EMA(20) Trend Line
                if (showEma) {
                    // The path starts at the first non-null EMA value, and every later non-null
                    // value is joined by lineTo, so a null gap in the middle is bridged by a
                    // straight segment. If every value is null, the path is empty and nothing
                    // shows.
                    val emaPath = Path()
                    var pathStarted = false
                    emaValues.forEachIndexed { index, value ->
                        if (value != null) {
                            val centerX = (index * barPixelWidth) + (barPixelWidth / 2f)
                            val yCoord = priceToY(value)
                            if (!pathStarted) {
                                emaPath.moveTo(centerX, yCoord)
                                pathStarted = true
                            } else {
                                emaPath.lineTo(centerX, yCoord)
                            }
                        }
                    }
                    drawPath(
                        path = emaPath,
                        color = TvEmaBlue,
                        style = Stroke(width = 1.8f)
                    )
                }

                // 8. Draw LIVE dashed horizontal line & Right Side price labels
                drawLine(
                    color = lastCandleColor.copy(alpha = 0.85f),
                    start = Offset(0f, priceYScreen),
                    end = Offset(chartWidth, priceYScreen),
                    strokeWidth = 1.2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 3f))
                )

                // Glow around the current price dot
                val lastCandleX = ((candles.size - 1) * barPixelWidth) + (barPixelWidth / 2f)
                // The dot is centred on the last candle's column at the last close: first a
                // translucent 8px circle, then a solid 3.5px circle on top. Both radii are raw
                // pixels, not dp.
                drawCircle(
                    color = lastCandleColor.copy(alpha = 0.25f),
                    radius = 8f,
                    center = Offset(lastCandleX, priceYScreen)
                )
                drawCircle(
                    color = lastCandleColor,
                    radius = 3.5f,
                    center = Offset(lastCandleX, priceYScreen)
                )

                // Current Price Tag on Y-axis
                val tagWidth = paddingRightPx - 6.dp.toPx()
                val tagHeight = 17.dp.toPx()
                val tagLeftX = chartWidth + 3.dp.toPx()
                // The tag is 59dp wide (the 65dp axis minus 6dp) and 17dp tall. It is centred on
                // the live price y and then clamped to stay 2px inside the plot, so it remains
                // whole when the last close sits at an extreme.
                val tagTopY = (priceYScreen - tagHeight / 2f).coerceIn(2f, chartHeight - tagHeight - 2f)

                drawRoundRect(
                    color = lastCandleColor,
                    topLeft = Offset(tagLeftX, tagTopY),
                    size = Size(tagWidth, tagHeight),
                    cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx())
                )
                drawText(
                    textMeasurer = textMeasurer,
                    text = formatPriceValue(currentLastPrice),
                    topLeft = Offset(tagLeftX + 3.dp.toPx(), tagTopY + 2.dp.toPx()),
                    style = TextStyle(color = Color.White, fontSize = 8.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                )

                // Small dark time tag just below the current price tag
                val timeTagWidth = tagWidth - 12.dp.toPx()
                // The time tag is 12dp narrower than the price tag, inset 6dp, and placed 2dp
                // below it. The check below draws it only when it ends above the time axis, so it
                // disappears when the price tag is pinned near the bottom.
                val timeTagHeight = 12.dp.toPx()
                val timeTagLeft = tagLeftX + 6.dp.toPx()
                val timeTagTop = tagTopY + tagHeight + 2.dp.toPx()
                
                // Fixed time label, only drawn when it fits above the time axis
                if (timeTagTop + timeTagHeight < chartHeight) {
                    drawRoundRect(
                        color = Color(0xDD131722),
                        topLeft = Offset(timeTagLeft, timeTagTop),
                        size = Size(timeTagWidth, timeTagHeight),
                        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                    )
                    drawText(
                        textMeasurer = textMeasurer,
                        text = "09:21",
                        topLeft = Offset(timeTagLeft + 4.dp.toPx(), timeTagTop + 1.dp.toPx()),
                        style = TextStyle(color = TvAxisText, fontSize = 7.5.sp, fontFamily = FontFamily.Monospace)
                    )
                }

                // 9. Draw Bottom Time Axis date labels
                val fmt = SimpleDateFormat(if (timeframe == "1D") "dd MMM" else "dd", Locale.US)
                // The step is max(5, size / 6), which caps the number of ticks. For example, 60
                // candles give a step of 10 and ticks at 0, 10, 20, 30, 40 and 50, while 20
                // candles give a step of 5 and ticks at 0, 5, 10 and 15.
                for (idx in candles.indices step (max(5, candles.size / 6))) {
                    val candle = candles[idx]
                    val tickX = (idx * barPixelWidth) + (barPixelWidth / 2f)
                    // Date treats the timestamp as milliseconds since the epoch, and
                    // SimpleDateFormat renders it in the JVM's default time zone. The label is
                    // then placed 8dp left of its tick.
                    val dateStr = fmt.format(Date(candle.timestamp))

                    // Draw small notch
                    drawLine(
                        color = borderStroke.copy(alpha = 0.5f),
                        start = Offset(tickX, chartHeight),
                        end = Offset(tickX, chartHeight + 3.dp.toPx()),
                        strokeWidth = 1f
                    )

                    drawText(
                        textMeasurer = textMeasurer,
                        text = dateStr,
                        topLeft = Offset(tickX - 8.dp.toPx(), chartHeight + 4.dp.toPx()),
                        style = TextStyle(color = TvAxisText, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace)
                    )
                }
            }
        }

        // 10. Bottom RSI Panel
        if (showRsi) {
            // The RSI panel only shows when showRsi is true, but the RSI values are computed by
            // remember either way.
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("RSI (14)", style = TextStyle(color = accentCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold))
                // The header shows the newest non-null RSI value, or 50.0 when the series has
                // none.
                val rsiLatest = rsiValues.lastOrNull { it != null } ?: 50.0
                // A value of 70 or above is shown red, 30 or below is shown green, and anything
                // between uses the secondary text colour.
                val rsiColor = when {
                    rsiLatest >= 70.0 -> TvBearishRed
                    rsiLatest <= 30.0 -> TvBullishGreen
                    else -> textSecondary
                }
                Text(
                    String.format(Locale.US, "%.1f", rsiLatest),
                    style = TextStyle(color = rsiColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp)
                    .padding(top = 4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // This 55dp canvas reserves the same 65dp on the right as the main chart, so with
                // equal widths each RSI point sits under its candle.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val width = size.width
                    val height = size.height
                    val rsiPadRight = 65.dp.toPx()
                    val chartWidthInner = width - rsiPadRight

                    // Draw boundary
                    drawLine(
                        color = borderStroke.copy(alpha = 0.6f),
                        start = Offset(chartWidthInner, 0f),
                        end = Offset(chartWidthInner, height),
                        strokeWidth = 1f
                    )

                    // Lines at 70 (Top overbought) and 30 (Bottom oversold)
                    val yLevel70 = height - (0.70f * height)
                    // The RSI scale runs from 0 at the bottom to 100 at the top, so the 70 line
                    // lies 30% of the height from the top and the 30 line lies 70% from the top.
                    val yLevel30 = height - (0.30f * height)

                    // 70 line
                    drawLine(
                        color = TvBearishRed.copy(alpha = 0.4f),
                        start = Offset(0f, yLevel70),
                        end = Offset(chartWidthInner, yLevel70),
                        strokeWidth = 1f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                    )
                    drawText(
                        textMeasurer = textMeasurer,
                        text = "70",
                        topLeft = Offset(chartWidthInner + 6.dp.toPx(), yLevel70 - 6.sp.toPx()),
                        style = TextStyle(color = TvBearishRed.copy(alpha = 0.8f), fontSize = 8.5.sp, fontFamily = FontFamily.Monospace)
                    )

                    // 30 line
                    drawLine(
                        color = TvBullishGreen.copy(alpha = 0.4f),
                        start = Offset(0f, yLevel30),
                        end = Offset(chartWidthInner, yLevel30),
                        strokeWidth = 1f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                    )
                    drawText(
                        textMeasurer = textMeasurer,
                        text = "30",
                        topLeft = Offset(chartWidthInner + 6.dp.toPx(), yLevel30 - 6.sp.toPx()),
                        style = TextStyle(color = TvBullishGreen.copy(alpha = 0.8f), fontSize = 8.5.sp, fontFamily = FontFamily.Monospace)
                    )

                    // Draw RSI trajectory lines, aligned with the candle columns
                    val rsiPath = Path()
                    var started = false
                    // The column width repeats the main chart's formula, plot width divided by
                    // candles.size, so RSI index i lines up with candle i.
                    val horizontalGap = chartWidthInner / candles.size

                    rsiValues.forEachIndexed { i, v ->
                        if (v != null) {
                            val x = (i * horizontalGap) + (horizontalGap / 2f)
                            val percent = v / 100.0
                            // For example, with a height of 150px an RSI of 70 gives y = 150 - 105
                            // = 45. The point is then clamped to between 2px and height minus 2px,
                            // so values of 0 or 100 do not touch the edges.
                            val yPoint = (height - (percent * height)).toFloat()

                            // Clip within bounds
                            val yClipped = yPoint.coerceIn(2f, height - 2f)
                            if (!started) {
                                rsiPath.moveTo(x, yClipped)
                                started = true
                            } else {
                                rsiPath.lineTo(x, yClipped)
                            }
                        }
                    }
                    drawPath(
                        path = rsiPath,
                        color = accentCyan,
                        style = Stroke(width = 1.8f)
                    )
                }
            }
        }
    }
}
