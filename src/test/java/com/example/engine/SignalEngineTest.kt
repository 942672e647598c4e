/*
 * Exercises the signal engine, the candlestick pattern detector and the confluence engine with
 * hand-made candles whose outcome can be read off the numbers. A steady up or down trend checks
 * BUY and SELL levels, small sets of candles are shaped to fire each named pattern, and two
 * signals are scored from opposite ends of the grading scale.
 */
package com.example.engine

import com.example.data.model.CandleStick
import com.example.data.model.SignalAction
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignalEngineTest {
    /**
     * EUR/USD as the engine lists it; the tests copy it with a new current price or spread.
     */
    private val eurUsd = ForexMarketEngine.getInitialForexPairs().single { it.id == "EURUSD" }

    /** A steady trend of small-bodied candles with short wicks, so no candle pattern fires. */
    private fun trend(step: Double) = (0 until 60).map { i ->
        val open = 1.1 + i * step
        // Each candle opens where the previous one closed (open = 1.1 + i x step) and moves one
        // step, and the 60 candles sit one minute apart.
        val close = open + step
        CandleStick(i * 60_000L, open, maxOf(open, close) + 0.0002, minOf(open, close) - 0.0002, close, 500.0)
    }

    @Test
    fun signalEngineGivesBuyAndSellWithLevelsOnTheRightSides() {
        val up = trend(0.001)
        // The current price is set to the last close, so the levels are judged from where the
        // trend ended; the BUY uses the default timeframe and the SELL uses 4H.
        val buy = InstitutionalSignalEngine.analyzeAndGenerateSignal(eurUsd.copy(currentPrice = up.last().close), up)
        assertEquals(SignalAction.BUY, buy.action)
        assertTrue(buy.stopLoss < buy.entryPrice && buy.entryPrice < buy.takeProfit1 && buy.takeProfit1 < buy.takeProfit2)

        val down = trend(-0.001)
        val sell = InstitutionalSignalEngine.analyzeAndGenerateSignal(eurUsd.copy(currentPrice = down.last().close), down, "4H")
        assertEquals(SignalAction.SELL, sell.action)
        assertTrue(sell.stopLoss > sell.entryPrice && sell.entryPrice > sell.takeProfit1 && sell.takeProfit1 > sell.takeProfit2)

        for (s in listOf(buy, sell)) {
            assertEquals(SignalStatus.ACTIVE, s.status)
            assertEquals("EUR/USD", s.pair)
            assertTrue(s.confidence in 82..96)
            assertTrue(s.analysisReason.startsWith("Algorithmic Confluence") && s.newsCatalyst.isNotEmpty())
        }
        assertEquals("4H", sell.timeframe)
    }

    @Test
    fun patternDetectorOnCraftedCandles() {
        fun c(o: Double, h: Double, l: Double, cl: Double) = CandleStick(0, o, h, l, cl, 1.0)
        // The first candle is bearish (1.10 to 1.09) and the second bullish (1.085 to 1.105),
        // opening below and closing above the first body; at index 0 there is no earlier candle,
        // and null is expected.
        val engulfing = listOf(c(1.10, 1.101, 1.089, 1.09), c(1.085, 1.106, 1.084, 1.105))
        assertEquals(null, CandlestickPatternDetector.detectPattern(engulfing, 0))
        assertEquals("Bullish Engulfing", CandlestickPatternDetector.detectPattern(engulfing, 1)?.name)
        assertEquals("Bearish Engulfing", CandlestickPatternDetector.detectPattern(listOf(c(1.09, 1.101, 1.089, 1.10), c(1.105, 1.106, 1.084, 1.085)), 1)?.name)
        // A long bearish candle (110 to 100), a small one that opens lower (98.5 to 98), then a
        // bullish one closing at 107, above the middle of the first body (105).
        val morningStar = listOf(c(110.0, 111.0, 99.0, 100.0), c(98.5, 99.5, 97.5, 98.0), c(99.0, 107.5, 98.5, 107.0))
        assertEquals("Morning Star", CandlestickPatternDetector.detectPattern(morningStar, 2)?.name)
        val calm = c(1.0, 1.002, 0.999, 1.001)
        // The hammer has a 0.01 body, a 0.03 lower wick and a 0.001 upper wick, and the shooting
        // star mirrors it with a 0.03 upper wick. The doji has equal open and close inside a 0.02
        // range, and an all-flat candle with zero range matches nothing.
        assertEquals("Bullish Hammer", CandlestickPatternDetector.detectPattern(listOf(calm, c(1.0, 1.011, 0.97, 1.01)), 1)?.name)
        assertEquals("Shooting Star", CandlestickPatternDetector.detectPattern(listOf(c(1.001, 1.002, 0.999, 1.0), c(1.01, 1.04, 0.999, 1.0)), 1)?.name)
        assertEquals("Doji Indecision", CandlestickPatternDetector.detectPattern(listOf(calm, c(1.0, 1.01, 0.99, 1.0)), 1)?.name)
        assertEquals(null, CandlestickPatternDetector.detectPattern(listOf(calm, c(1.0, 1.0, 1.0, 1.0)), 1))
    }

    @Test
    fun confluenceReportScoresGradesAndRisk() {
        val candles = (0 until 10).map { CandleStick(it.toLong(), 1.0, 1.001, 0.999, 1.0, 1.0) }
        fun signal(action: SignalAction, sl: Double, tp2: Double, pattern: String) = TradeSignal(pair = "EUR/USD", action = action,
            entryPrice = 1.1, takeProfit1 = tp2, takeProfit2 = tp2, stopLoss = sl, riskRewardRatio = "1:4", confidence = 90,
            status = SignalStatus.ACTIVE, pattern = pattern)

        // Entry 1.1, stop 1.09 and target 1.14 give 0.01 of risk against 0.04 of reward, 1:4, and
        // with no pair data every metric is expected to be aligned. The SELL below has 0.01 of
        // risk against 0.005 of reward, no pattern and a 5-pip spread.
        val strong = InstitutionalConfluenceEngine.analyzeSignal(signal(SignalAction.BUY, 1.09, 1.14, "Hammer"), null, candles)
        assertEquals(95, strong.overallScore)
        assertEquals("A+ (Elite Confluence)", strong.grade)
        assertEquals(87, strong.estimatedWinProbability)
        assertEquals(1.5, strong.recommendedRiskPercent, 0.0)
        assertEquals(1.09, strong.keyInvalidationPrice, 0.0)
        assertTrue(strong.metrics.all { it.isAligned })

        val weak = InstitutionalConfluenceEngine.analyzeSignal(signal(SignalAction.SELL, 1.11, 1.095, ""), eurUsd.copy(spreadPips = 5.0), candles)
        assertEquals(72, weak.overallScore)
        assertEquals("B (Moderate Risk)", weak.grade)
        assertEquals(66, weak.estimatedWinProbability)
        assertEquals(1.0, weak.recommendedRiskPercent, 0.0)
        assertEquals(listOf(false, true, false, false, false), weak.metrics.map { it.isAligned })
        assertEquals("Counter-trend retracement setup", weak.metrics.first().description)
    }
}
