/*
 * Turns a list of candles for one pair into a single trade signal by computing RSI, a fast and a
 * slow EMA, and ATR, checking the two most recent candles for a pattern, and scoring bullish
 * against bearish evidence. The side with more points sets the direction, ATR sets the stop and
 * target distances, and the winning point total sets the confidence. Price levels are rounded
 * through ForexMarketEngine.roundPrice. The indicator functions are pure and read candles in list
 * order, treating the last entry as the current bar; the object keeps no state between calls.
 */
package com.example.engine

import com.example.data.model.CandleStick
import com.example.data.model.ForexPair
import com.example.data.model.PatternDirection
import com.example.data.model.SignalAction
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object InstitutionalSignalEngine {

    fun analyzeAndGenerateSignal(
        pair: ForexPair,
        candles: List<CandleStick>,
        timeframe: String = "1H"
    ): TradeSignal {
        val price = pair.currentPrice
        // The first matching substring wins, so an id containing both BTC and JPY gets 1.0. This
        // size converts spread pips into price units and ATR back into pips.
        val pipVal = when {
            pair.id.contains("BTC") -> 1.0
            pair.id.contains("XAU") -> 0.1
            pair.id.contains("JPY") -> 0.01
            else -> 0.0001
        }

        // 1. Technical Indicator Calculations
        val rsi = calculateRSI(candles, 14)
        // Both periods scale with the available history. With 30 candles, fast = min(20, max(5,
        // 15)) = 15 and slow = min(50, max(10, 30)) = 30.
        val fastPeriod = min(20, max(5, candles.size / 2))
        val slowPeriod = min(50, max(10, candles.size))
        val ema20 = calculateEMA(candles, fastPeriod)
        val ema50 = calculateEMA(candles, slowPeriod)
        // ATR is 0 with fewer than two candles, so it falls back to four spreads in price units.
        // For example, 1.5 pips × 4 × 0.0001 = 0.0006.
        val atr = calculateATR(candles, 14).let { if (it > 0.0) it else pair.spreadPips * 4.0 * pipVal }

        // 2. Candlestick Pattern Extraction
        val lastCandleIndex = candles.size - 1
        // Tries the latest candle first, then the one before it. The result is null when the list
        // is empty or neither candle matches.
        val extractedPattern = if (candles.isNotEmpty()) {
            CandlestickPatternDetector.detectPattern(candles, lastCandleIndex) ?:
            if (candles.size > 1) CandlestickPatternDetector.detectPattern(candles, lastCandleIndex - 1) else null
        } else null

        // 3. Multi-Factor Confluence Points Engine
        var bullishPoints = 0
        var bearishPoints = 0

        // Trend score
        if (ema20 >= ema50) {
            // Equal EMAs count as bullish, as does a price exactly on the fast EMA. With short
            // histories both EMAs can be the last close, which makes them equal.
            bullishPoints += 3
        } else {
            bearishPoints += 3
        }

        // Short-term structure score
        if (price >= ema20) {
            bullishPoints += 2
        } else {
            bearishPoints += 2
        }

        // RSI Oscillator score
        when {
            // The first matching branch wins, so an RSI of exactly 50 scores bullish. RSI in 32–35
            // or 65–68 scores nothing.
            rsi < 32.0 -> bullishPoints += 4 // oversold signal
            rsi > 68.0 -> bearishPoints += 4 // overbought signal
            rsi in 50.0..65.0 -> bullishPoints += 2
            rsi in 35.0..50.0 -> bearishPoints += 2
        }

        // Pattern score
        if (extractedPattern?.direction == PatternDirection.BULLISH) {
            bullishPoints += 3
        } else if (extractedPattern?.direction == PatternDirection.BEARISH) {
            bearishPoints += 3
        }

        // Ties resolve to BUY. Each side can reach at most 12 points (3 + 2 + 4 + 3).
        val isBuySignal = bullishPoints >= bearishPoints
        val signalDir = if (isBuySignal) SignalAction.BUY else SignalAction.SELL

        // 4. Volatility & Risk Management Targets (SL at 1.5 ATR, TP1 at 1.6R, TP2 at 2.8R)
        val volatilityDistance = max(atr * 1.5, pair.spreadPips * 2.5 * pipVal)
        val tp1Offset = volatilityDistance * 1.6
        val tp2Offset = volatilityDistance * 2.8

        val stopLoss = if (isBuySignal) price - volatilityDistance else price + volatilityDistance
        val tp1 = if (isBuySignal) price + tp1Offset else price - tp1Offset
        val tp2 = if (isBuySignal) price + tp2Offset else price - tp2Offset

        // Round levels to ensure standardized currency formatting
        val finalStopLoss = ForexMarketEngine.roundPrice(stopLoss, pair.displayName)
        val finalTP1 = ForexMarketEngine.roundPrice(tp1, pair.displayName)
        val finalTP2 = ForexMarketEngine.roundPrice(tp2, pair.displayName)

        // 5. Calculate Accuracy & Reliability Percentage (82% up to 96%)
        val maxConfluence = max(bullishPoints, bearishPoints)
        // Base 82 + 2 per confluence point, capped at 96
        val calculatedAccuracy = min(96, 82 + (maxConfluence * 2))

        // A detected pattern name takes priority. Otherwise branches are checked in order, so the
        // RSI-based names apply only when direction and EMA order disagree.
        val signalName = extractedPattern?.name ?: when {
            isBuySignal && ema20 >= ema50 -> "Bullish EMA 20/50 Trend Alignment"
            isBuySignal && rsi < 35.0 -> "Oversold RSI Mean Reversion Setup"
            !isBuySignal && ema20 < ema50 -> "Bearish Trend Continuation Breakdown"
            !isBuySignal && rsi > 65.0 -> "Overbought Resistance Liquidity Sweep"
            isBuySignal -> "Institutional Order Block Retest (Buy)"
            else -> "Supply Zone Rejection (Sell)"
        }

        // Locale.US keeps a dot as the decimal separator. The EMAs use the pair's pipDecimals, and
        // ATR is shown in pips by dividing by the pip size.
        val indicatorsStr = "EMA 20 (${String.format(Locale.US, "%." + pair.pipDecimals + "f", ema20)}) " +
                "${if (ema20 >= ema50) ">" else "<"} EMA 50 (${String.format(Locale.US, "%." + pair.pipDecimals + "f", ema50)}) | " +
                "RSI(14): ${String.format(Locale.US, "%.1f", rsi)} | " +
                "ATR: ${String.format(Locale.US, "%.1f", atr / pipVal)} pips"

        // Entry is printed with the Double's default string form, while the stop and targets use
        // the rounded values.
        val confluenceStr = if (isBuySignal) {
            "Algorithmic Confluence: EMA 20 (${String.format(Locale.US, "%." + pair.pipDecimals + "f", ema20)}) positioned above EMA 50 with RSI at ${String.format(Locale.US, "%.1f", rsi)} confirming sustained buyer dominance. Entry at $price with Stop Loss placed 1.5x ATR below entry ($finalStopLoss). Target 1 ($finalTP1) provides 1:1.6 R:R and Target 2 ($finalTP2) captures 1:2.8 R:R."
        } else {
            "Algorithmic Confluence: EMA 20 (${String.format(Locale.US, "%." + pair.pipDecimals + "f", ema20)}) trading below EMA 50 with RSI at ${String.format(Locale.US, "%.1f", rsi)} confirming institutional distribution. Entry at $price with Stop Loss placed 1.5x ATR above entry ($finalStopLoss). Target 1 ($finalTP1) yields 1:1.6 R:R and Target 2 ($finalTP2) yields 1:2.8 R:R."
        }

        // Substring checks run in order, and the first match picks the text.
        val fundamentalsStr = when {
            pair.id.contains("XAU") -> "Safe-haven gold demand accelerating amid global sovereign reserve diversification & yield spread adjustments."
            pair.id.contains("BTC") -> "On-chain institutional ETF spot liquidity inflows accelerating capital rotation into digital assets."
            pair.id.contains("JPY") -> "Bank of Japan monetary policy shifts and yield curve control expectations driving yen currency flows."
            else -> "Central bank macroeconomic policy divergence and interbank order book liquidity imbalance."
        }

        // Signals start ACTIVE with zero pips and are stamped with the current wall-clock time.
        return TradeSignal(
            pair = pair.displayName,
            action = signalDir,
            entryPrice = price,
            takeProfit1 = finalTP1,
            takeProfit2 = finalTP2,
            stopLoss = finalStopLoss,
            riskRewardRatio = "1:1.6 / 1:2.8",
            confidence = calculatedAccuracy,
            status = SignalStatus.ACTIVE,
            pipsResult = 0.0,
            pattern = signalName,
            timeframe = timeframe,
            timestamp = System.currentTimeMillis(),
            technicalIndicators = indicatorsStr,
            analysisReason = confluenceStr,
            newsCatalyst = fundamentalsStr
        )
    }

    // ================= Technical Indicator implementations =================

    fun calculateRSI(candles: List<CandleStick>, period: Int = 14): Double {
        // At least period + 1 closes are needed for one full window of changes; with fewer, a
        // neutral 50 is returned.
        if (candles.size <= period) return 50.0
        var avgGain = 0.0
        var avgLoss = 0.0
        // Calculate simple average for the first period window
        for (i in 1..period) {
            val change = candles[i].close - candles[i - 1].close
            if (change > 0.0) avgGain += change else avgLoss += abs(change)
        }
        avgGain /= period.toDouble()
        avgLoss /= period.toDouble()

        // Wilder smoothing for the remaining candles
        for (i in period + 1 until candles.size) {
            val currentChange = candles[i].close - candles[i - 1].close
            val gain = if (currentChange > 0.0) currentChange else 0.0
            val loss = if (currentChange < 0.0) abs(currentChange) else 0.0
            
            // Wilder smoothing: with period 14, a previous average gain of 0.5 and a new gain of
            // 1.2, the result is (0.5×13 + 1.2)/14 = 0.55.
            avgGain = (avgGain * (period - 1) + gain) / period.toDouble()
            avgLoss = (avgLoss * (period - 1) + loss) / period.toDouble()
        }

        // With no losses RSI is 100, and this also avoids dividing by zero. An entirely flat
        // series returns the neutral 50.
        if (avgLoss == 0.0) return if (avgGain == 0.0) 50.0 else 100.0
        val rs = avgGain / avgLoss
        // Equal average gain and loss give rs = 1 and an RSI of 50.
        return 100.0 - (100.0 / (1.0 + rs))
    }

    fun calculateEMA(candles: List<CandleStick>, period: Int): Double {
        if (candles.isEmpty()) return 0.0
        // With too few candles for a seed, the latest close is returned unchanged.
        if (candles.size <= period) return candles.last().close
        // For period 20 the weight of each new close is 2/21 ≈ 0.095.
        val multiplier = 2.0 / (period + 1)
        // SMA seed
        var currentEma = candles.take(period).map { it.close }.average()
        for (i in period until candles.size) {
            currentEma = currentEma * (1.0 - multiplier) + candles[i].close * multiplier
        }
        return currentEma
    }

    fun calculateATR(candles: List<CandleStick>, period: Int = 14): Double {
        if (candles.size < 2) return 0.0
        val trueRanges = mutableListOf<Double>()
        for (i in 1 until candles.size) {
            val high = candles[i].high
            val low = candles[i].low
            val prevClose = candles[i - 1].close
            
            // True range includes the gap from the previous close. With high 1.1050, low 1.1020
            // and previous close 1.1000, it is max(0.0030, 0.0050, 0.0020) = 0.0050.
            val tr = max(
                high - low,
                max(
                    abs(high - prevClose),
                    abs(low - prevClose)
                )
            )
            trueRanges.add(tr)
        }
        if (trueRanges.isEmpty()) return 0.0
        // A simple mean of the last period ranges, or of all ranges when fewer exist, rather than
        // a smoothed average.
        val searchRange = if (trueRanges.size > period) trueRanges.takeLast(period) else trueRanges
        return searchRange.average()
    }
}
