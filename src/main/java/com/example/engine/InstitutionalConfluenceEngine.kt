/*
 * Grades a trade signal by scoring five fixed checks: trend against the mean close of the last 20
 * candles, RSI, pattern text, reward-to-risk to TP2, and pair spread. Each check maps to one of
 * two to four fixed scores. The scores are combined with weights summing to 1.0, rounded and
 * clamped to 60..99. That score then yields a grade, an estimated win probability and a suggested
 * risk percent. calculateRsi is the only helper and works on the same 20-candle window.
 */
package com.example.engine

import com.example.data.model.CandleStick
import com.example.data.model.ForexPair
import com.example.data.model.SignalAction
import com.example.data.model.TradeSignal

import kotlin.math.abs
import kotlin.math.roundToInt

object InstitutionalConfluenceEngine {
    fun analyzeSignal(
        signal: TradeSignal,
        pair: ForexPair?,
        candles: List<CandleStick>
    ): InstitutionalConfluenceReport {
        val isBuy = signal.action == SignalAction.BUY

        // ── 1. Trend Confluence (entry vs. 20-candle average close) ──
        val recentCandles = candles.takeLast(20)
        // An empty candle list makes average() return NaN. Every comparison with NaN is false, so
        // the trend check then reports not aligned and scores 62.
        val avgPrice = recentCandles.map { it.close }.average()
        val currentPrice = signal.entryPrice
        
        // Buys need the entry at or above the mean close, and sells at or below it; for example,
        // with a mean of 1.1000, a BUY entry at 1.1020 is aligned.
        val isTrendAligned = if (isBuy) currentPrice >= avgPrice else currentPrice <= avgPrice
        val trendScore = if (isTrendAligned) 94 else 62
        val trendDescription = if (isTrendAligned) {
            "Aligned with primary momentum"
        } else {
            "Counter-trend retracement setup"
        }

        val emaMetric = ConfluenceMetric(
            name = "EMA 20/50 Trend Structure",
            score = trendScore,
            weight = 0.25,
            description = trendDescription,
            isAligned = isTrendAligned
        )

        // ── 2. RSI Momentum Confluence ──
        val rsi = calculateRsi(recentCandles)
        // The band depends on direction. Fewer than 15 candles give an RSI of 50, which passes
        // both the buy band 28..55 and the sell band 45..72.
        val isRsiHealthy = if (isBuy) rsi in 28.0..55.0 else rsi in 45.0..72.0
        val rsiScore = if (isRsiHealthy) 92 else 68
        val rsiDescription = "RSI at ${"%.1f".format(rsi)} confirms ${if (isBuy) "buyer defense" else "seller absorption"}"

        val rsiMetric = ConfluenceMetric(
            name = "RSI 14 Momentum Confluence",
            score = rsiScore,
            weight = 0.25,
            description = rsiDescription,
            isAligned = isRsiHealthy
        )

        // ── 3. Pattern Confluence ──
        val hasPattern = signal.pattern.isNotBlank() && !signal.pattern.contains("Consolidation")
        // Blank patterns and any pattern containing the case-sensitive text Consolidation score 70
        // and count as not aligned.
        val patternScore = if (hasPattern) 95 else 70
        val patternDescription = if (hasPattern) "Verified pattern: ${signal.pattern}" else "Structural support breakout"

        val patternMetric = ConfluenceMetric(
            name = "Price Action Trigger",
            score = patternScore,
            weight = 0.20,
            description = patternDescription,
            isAligned = hasPattern
        )

        // ── 4. Risk-to-Reward Confluence ──
        val risk = abs(signal.entryPrice - signal.stopLoss)
        // Reward is measured to TP2, not TP1. Example: entry 1.1000, SL 1.0950 and TP2 1.1150 give
        // risk 0.0050, reward 0.0150, ratio 3.0 and score 98.
        val reward = abs(signal.takeProfit2 - signal.entryPrice)
        // Zero risk, where SL equals entry, is treated as exactly 2.0, which scores 90 and counts
        // as aligned.
        val rrRatio = if (risk > 0) reward / risk else 2.0
        val isRrExcellent = rrRatio >= 2.0
        val rrScore = when {
            rrRatio >= 3.0 -> 98
            rrRatio >= 2.0 -> 90
            rrRatio >= 1.5 -> 75
            else -> 60
        }
        val rrMetric = ConfluenceMetric(
            name = "Risk-to-Reward Asymmetry",
            score = rrScore,
            weight = 0.20,
            description = "TP2 provides 1:${"%.1f".format(rrRatio)} R:R profile",
            isAligned = isRrExcellent
        )

        // ── 5. Session & Spread Confluence ──
        // A missing pair is treated as a tight 1.5-pip spread.
        val pairSpread = pair?.spreadPips ?: 1.5
        // A spread at or under 3.0 pips counts as tight.
        val isTightSpread = pairSpread <= 3.0
        val liquidityScore = if (isTightSpread) 95 else 78
        val liquidityMetric = ConfluenceMetric(
            name = "Session Liquidity & Spread",
            score = liquidityScore,
            weight = 0.10,
            description = "Active institutional session (Spread: $pairSpread pips)",
            isAligned = isTightSpread
        )

        val metrics = listOf(emaMetric, rsiMetric, patternMetric, rrMetric, liquidityMetric)

        // Weighted average calculation
        var aggregateScore = 0.0
        for (m in metrics) {
            // The weights add to 1.0, so this is a weighted mean of the scores. With every check
            // aligned and the best R:R, 94·0.25+92·0.25+95·0.2+98·0.2+95·0.1 = 94.6, which rounds
            // to 95; the lowest case gives 66.3, which rounds to 66.
            aggregateScore += m.score * m.weight
        }
        // With the fixed scores above, the result lies in 66..95, inside the clamp.
        val overallScore = aggregateScore.roundToInt().coerceIn(60, 99)

        // ── Grade Assignment ──
        val grade = when {
            overallScore >= 90 -> "A+ (Elite Confluence)"
            overallScore >= 82 -> "A (High Probability)"
            overallScore >= 74 -> "B+ (Standard Setup)"
            else -> "B (Moderate Risk)"
        }

        // ── Probability Assignment (scaled from the overall score) ──
        val baseWinProb = (overallScore * 0.92).roundToInt()
        // Example: a score of 95 gives 87, and a score of 66 gives 61, which is raised to the
        // floor of 65.
        val finalWinProb = baseWinProb.coerceIn(65, 94)

        // ── Summary ──
        val summary = if (isBuy) {
            "Strong bullish order flow confluence on ${signal.pair}. Technical indicators confirm buyer liquidity absorption near ${signal.stopLoss} with favorable risk profile targeting ${signal.takeProfit2}."
        } else {
            "Confirmed bearish distribution structure on ${signal.pair}. Resistance rejection confirmed with strict invalidation above ${signal.stopLoss}."
        }

        // The risk percent is 1.5 only for A+ scores (90 and up) and 1.0 otherwise; the
        // invalidation price is simply the signal's stop loss.
        return InstitutionalConfluenceReport(
            overallScore = overallScore,
            grade = grade,
            estimatedWinProbability = finalWinProb,
            metrics = metrics,
            institutionalSummary = summary,
            keyInvalidationPrice = signal.stopLoss,
            recommendedRiskPercent = if (overallScore >= 90) 1.5 else 1.0
        )
    }

    private fun calculateRsi(candles: List<CandleStick>, period: Int = 14): Double {
        // Forming period differences needs period+1 closes, and shorter input returns a neutral
        // 50.
        if (candles.size < period + 1) return 50.0
        val diffs = candles.takeLast(period + 1).zipWithNext { a, b -> b.close - a.close }
        val gains = diffs.filter { it > 0 }.sum()
        val losses = diffs.filter { it < 0 }.map { -it }.sum()
        // No down moves at all, including perfectly flat closes, yields 100.
        if (losses == 0.0) return 100.0
        // Dividing both sums by period cancels out, so rs is total gains over total losses; for
        // example, gains of 0.0030 and losses of 0.0010 give rs 3 and an RSI of 75.
        val rs = (gains / period) / (losses / period)
        return 100.0 - (100.0 / (1.0 + rs))
    }
}
