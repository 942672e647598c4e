/*
 * Classifies one candle in a price series by checking it against a fixed, ordered list of reversal
 * and indecision shapes, using that candle and up to two candles before it. The single stateless
 * object has one function, and each check is a threshold test on body, wick and range properties
 * of CandleStick. The first check that passes returns a ready-built CandlestickPattern with its
 * name, direction, reliability and trade text. Three-candle checks run before two-candle and
 * one-candle checks, so a candle that fits several shapes is reported as the earliest in that
 * order, and null means no shape matched.
 */
package com.example.engine

import com.example.data.model.CandleStick
import com.example.data.model.CandlestickPattern
import com.example.data.model.PatternDirection
import com.example.data.model.PatternReliability
import kotlin.math.max
import kotlin.math.min

object CandlestickPatternDetector {
    /**
     * Scans the candlestick sequence and identifies actionable patterns on the given index.
     */
    fun detectPattern(candles: List<CandleStick>, index: Int): CandlestickPattern? {
        // Index 0 has no previous candle and is rejected, as is any index past the end; index 1 is
        // still accepted but skips the three-candle checks because c2 stays null.
        if (index < 1 || index >= candles.size) return null

        val c0 = candles[index]
        val c1 = candles[index - 1]
        val c2 = if (index >= 2) candles[index - 2] else null

        // 1. Morning Star (3 candles: long red, small body, strong green)
        if (c2 != null) {
            // Example: c2 opens at 10 and closes at 8 with a range of 2.5, so its body of 2
            // exceeds 1.25; a c1 body of 0.5 is under 0.8; c0 must be bullish and close above 9,
            // the midpoint of c2's body.
            val isLargeRed = c2.bodySize > (c2.totalRange * 0.5) && !c2.isBullish
            val isSmallBody = c1.bodySize < (c2.bodySize * 0.4)
            val isBigGreen = c0.isBullish && c0.close > (c2.open + c2.close) / 2.0
            
            // Besides the three flags, the star's lower body edge must sit below c2's low, which
            // puts the star's body entirely under the red candle's range.
            if (isLargeRed && c2.low > min(c1.open, c1.close) && isSmallBody && isBigGreen) {
                return CandlestickPattern(
                    name = "Morning Star",
                    direction = PatternDirection.BULLISH,
                    reliability = PatternReliability.VERY_HIGH,
                    description = "A strong 3-bar bullish reversal pattern signalling bottom exhaustion and buyers taking aggressive control.",
                    suggestedTrade = "Strong BUY opportunity. Place Stop Loss below the star low."
                )
            }
        }

        // 2. Evening Star (3 candles: long green, small body, strong red)
        if (c2 != null) {
            val isLargeGreen = c2.bodySize > (c2.totalRange * 0.5) && c2.isBullish
            val isSmallBody = c1.bodySize < (c2.bodySize * 0.4)
            val isBigRed = !c0.isBullish && c0.close < (c2.open + c2.close) / 2.0
            
            // This mirrors the morning star: the star's upper body edge must rise above c2's high.
            if (isLargeGreen && c2.high < max(c1.open, c1.close) && isSmallBody && isBigRed) {
                return CandlestickPattern(
                    name = "Evening Star",
                    direction = PatternDirection.BEARISH,
                    reliability = PatternReliability.VERY_HIGH,
                    description = "A powerful 3-bar bearish reversal pattern marking a top exhaustion and aggressive seller influx.",
                    suggestedTrade = "Strong SELL opportunity. Place Stop Loss above the star high."
                )
            }
        }

        // 3. Bullish Engulfing (Previous red, current green body engulfs previous red body)
        if (!c1.isBullish && c0.isBullish && c0.open <= c1.close && c0.close >= c1.open && c0.bodySize > c1.bodySize) {
            // This is reached only when both star checks fail; the inclusive open and close bounds
            // plus a strictly larger body mean that two bodies of equal size never count as
            // engulfing.
            return CandlestickPattern(
                name = "Bullish Engulfing",
                direction = PatternDirection.BULLISH,
                reliability = PatternReliability.HIGH,
                description = "Green body completely engulfs the preceding red candle body after a downtrend.",
                suggestedTrade = "BUY on close or retest. Stop loss below engulfing low."
            )
        }

        // 4. Bearish Engulfing (Previous green, current red body engulfs previous green body)
        if (c1.isBullish && !c0.isBullish && c0.open >= c1.close && c0.close <= c1.open && c0.bodySize > c1.bodySize) {
            // Both engulfing tests need opposite colours in opposite order, so at most one of them
            // can pass for a given pair.
            return CandlestickPattern(
                name = "Bearish Engulfing",
                direction = PatternDirection.BEARISH,
                reliability = PatternReliability.HIGH,
                description = "Red body completely engulfs the preceding green candle body after an uptrend.",
                suggestedTrade = "SELL on close or retest. Stop loss above engulfing high."
            )
        }

        // 5. Hammer (Bullish tail: small body, long lower wick, upper wick nearly none)
        if (c0.lowerWick >= c0.bodySize * 2.0 && c0.upperWick <= c0.bodySize * 0.4 && c0.bodySize > (c0.totalRange * 0.1)) {
            // Example: a body of 1, lower wick of 3, upper wick of 0.2 and range of 4.2 passes,
            // since 3 >= 2, 0.2 <= 0.4 and 1 > 0.42; the 10% body floor also rejects zero-range
            // candles, because 0 is never greater than 0.
            return CandlestickPattern(
                name = "Bullish Hammer",
                direction = PatternDirection.BULLISH,
                reliability = PatternReliability.HIGH,
                description = "Long lower wick demonstrates rejection of lower price levels and strong buying pressure.",
                suggestedTrade = "BUY signal with stop loss below lower shadow wick."
            )
        }

        // 6. Shooting Star (Bearish nose: small body, long upper wick, lower wick nearly none)
        if (c0.upperWick >= c0.bodySize * 2.0 && c0.lowerWick <= c0.bodySize * 0.4 && c0.bodySize > (c0.totalRange * 0.1)) {
            // The colour of c0 is not tested here or in the hammer check, and each of the two
            // tests caps the opposite wick at 0.4 of the body.
            return CandlestickPattern(
                name = "Shooting Star",
                direction = PatternDirection.BEARISH,
                reliability = PatternReliability.HIGH,
                description = "Long upper wick shows buyers were rejected at higher resistance, handing control to bears.",
                suggestedTrade = "SELL signal with stop loss placed above candle peak."
            )
        }

        // 7. Doji (Indecision: open nearly equals close)
        if (c0.bodySize <= (c0.totalRange * 0.08) && c0.totalRange > 0.0002) {
            // Bodies up to 8% of the range count as doji, and candles whose range is 0.0002 or
            // less are skipped.
            return CandlestickPattern(
                name = "Doji Indecision",
                direction = PatternDirection.NEUTRAL,
                reliability = PatternReliability.MODERATE,
                description = "Open and close are nearly identical, showing equilibrium between buyers and sellers.",
                suggestedTrade = "Wait for breakout candle confirmation before entry."
            )
        }

        // 8. Pin Bar (With large extreme wick on either side representing a strong bounce like support/resistance rejection)
        if (c0.lowerWick > c0.totalRange * 0.6) {
            // This is reached only after the hammer, shooting star and doji tests fail. Example: a
            // range of 10, lower wick of 7, body of 1.5 and upper wick of 1.5 fails the hammer
            // (1.5 > 0.6) and the doji (1.5 > 0.8), but 7 > 6 passes here.
            return CandlestickPattern(
                name = "Bullish Pin Bar",
                direction = PatternDirection.BULLISH,
                reliability = PatternReliability.HIGH,
                description = "Sharp rejection of key support zone with long tail absorbing all sell orders.",
                suggestedTrade = "BUY with stop loss under pin bar tail."
            )
        }

        // This is checked only after the bullish pin bar test fails, so that shape takes
        // precedence.
        if (c0.upperWick > c0.totalRange * 0.6) {
            return CandlestickPattern(
                name = "Bearish Pin Bar",
                direction = PatternDirection.BEARISH,
                reliability = PatternReliability.HIGH,
                description = "Sharp rejection of key resistance zone with heavy institutional sell-off.",
                suggestedTrade = "SELL with stop loss above pin bar nose."
            )
        }

        // Null covers every candle that fits none of the shapes above.
        return null
    }
}
