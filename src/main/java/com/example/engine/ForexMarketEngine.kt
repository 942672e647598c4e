/*
 * Builds simulated market data for a fixed set of currency, gold and crypto pairs: a starting pair
 * list, a synthetic candle history, live tick updates, EMA and RSI series, and randomly generated
 * trade signals. A caller typically gets a history from generateCandles, then feeds that list to
 * updateLiveCandleTick on each price tick and to calculateEMA or calculateRSI, which return lists
 * index-aligned with the candles. roundPrice sets decimal places from substrings of the pair name
 * and is used by the candle and signal builders. Candle histories use a freshly seeded generator
 * per call, while signals draw from one shared generator kept for the object's lifetime.
 */
package com.example.engine

import com.example.data.model.CandleStick
import com.example.data.model.ForexPair
import com.example.data.model.PairCategory
import com.example.data.model.SignalAction
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

object ForexMarketEngine {
    /**
     * Unseeded and shared by every generateLiveSignal call, so signals differ from call to call,
     * unlike candle histories.
     */
    private val random = Random()

    /**
     * A new list is built on each call; the first price given per pair is the same number used as
     * the base price in generateCandles, so changing one does not update the other.
     */
    fun getInitialForexPairs(): List<ForexPair> = listOf(
        ForexPair("XAUUSD", "XAU/USD", "XAU", "USD", 4353.05, -0.58, -253.0, 4405.2, 4302.5, 4352.8, 4353.30, 1.8, 2, PairCategory.COMMODITY, "Global / London & NY"),
        ForexPair("BTCUSD", "BTC/USD", "BTC", "USD", 64820.00, 2.85, 1795.00, 65450.0, 63780.0, 64810.0, 64830.00, 15.0, 1, PairCategory.CRYPTO, "24/7 Global"),
        ForexPair("EURUSD", "EUR/USD", "EUR", "USD", 1.14784, -0.07, -8.0, 1.15120, 1.14450, 1.14780, 1.14790, 1.0, 5, PairCategory.MAJOR, "London / New York"),
        ForexPair("GBPUSD", "GBP/USD", "GBP", "USD", 1.33827, -0.09, -12.0, 1.34250, 1.33400, 1.33820, 1.33835, 1.5, 5, PairCategory.MAJOR, "London / New York"),
        ForexPair("USDJPY", "USD/JPY", "USD", "JPY", 156.820, 0.15, 23.0, 157.250, 156.300, 156.810, 156.830, 2.0, 3, PairCategory.MAJOR, "Tokyo / London"),
        ForexPair("AUDUSD", "AUD/USD", "AUD", "USD", 0.712780, 0.03, 2.1, 0.71600, 0.70950, 0.71270, 0.71285, 1.5, 5, PairCategory.MAJOR, "Sydney / Tokyo"),
        ForexPair("USDCAD", "USD/CAD", "USD", "CAD", 1.401640, 0.23, 32.3, 1.40550, 1.39800, 1.40155, 1.40175, 2.0, 5, PairCategory.MAJOR, "New York"),
        ForexPair("USDCHF", "USD/CHF", "USD", "CHF", 0.823170, 0.13, 10.4, 0.82650, 0.82050, 0.82310, 0.82325, 1.5, 5, PairCategory.MAJOR, "London"),
        ForexPair("NZDUSD", "NZD/USD", "NZD", "USD", 0.571940, -0.06, -3.0, 0.57500, 0.56900, 0.57190, 0.57200, 2.0, 5, PairCategory.MAJOR, "Sydney / Tokyo"),
        ForexPair("EURGBP", "EUR/GBP", "EUR", "GBP", 0.857710, 0.01, 1.0, 0.86050, 0.85500, 0.85765, 0.85775, 1.0, 5, PairCategory.CROSS, "London"),
        ForexPair("EURJPY", "EUR/JPY", "EUR", "JPY", 180.265, 0.03, 5.5, 180.850, 179.700, 180.250, 180.280, 3.0, 3, PairCategory.CROSS, "London / Tokyo"),
        ForexPair("GBPJPY", "GBP/JPY", "GBP", "JPY", 209.880, 0.08, 16.0, 210.600, 209.100, 209.850, 209.910, 6.0, 3, PairCategory.CROSS, "London / Tokyo")
    )

    /**
     * Returns count candles, oldest first, with the last close equal to usePrice; count must be at
     * least 1 because index count - 1 is read unconditionally.
     */
    fun generateCandles(pair: String, timeframe: String, count: Int = 42, currentPriceOverride: Double? = null): List<CandleStick> {
        // Only the key drops slashes; the seed below hashes the raw pair, so "EUR/USD" and
        // "EURUSD" get the same base price but different random paths.
        val pairKey = pair.replace("/", "")
        // Unknown pairs fall back to 1.10000 and, further down, to the non-JPY volatility scale.
        val basePrice = when (pairKey) {
            "XAUUSD" -> 4353.05
            "BTCUSD" -> 64820.0
            "EURUSD" -> 1.14784
            "GBPUSD" -> 1.33827
            "USDJPY" -> 156.820
            "AUDUSD" -> 0.71278
            "USDCAD" -> 1.40164
            "USDCHF" -> 0.82317
            "NZDUSD" -> 0.57194
            "EURGBP" -> 0.85771
            "EURJPY" -> 180.265
            "GBPJPY" -> 209.880
            else -> 1.10000
        }

        // An override replaces the whole history's anchor, so the newest close always matches a
        // live price when one is passed.
        val usePrice = currentPriceOverride ?: basePrice

        // Unknown timeframe strings fall back to one hour, matching the volatility fallback of
        // 1.0.
        val intervalMs = when (timeframe) {
            "1M" -> 60 * 1000L
            "5M" -> 5 * 60 * 1000L
            "15M" -> 15 * 60 * 1000L
            "1H" -> 60 * 60 * 1000L
            "4H" -> 4 * 60 * 60 * 1000L
            "1D" -> 24 * 60 * 60 * 1000L
            else -> 60 * 60 * 1000L
        }

        val volatility = when (timeframe) {
            "1M" -> 0.22
            "5M" -> 0.38
            "15M" -> 0.62
            "1H" -> 1.0
            "4H" -> 2.2
            "1D" -> 4.5
            else -> 1.0
        }.let {
            // Checks run in this order, so a name containing both "BTC" and "JPY" gets the BTC
            // scale; for EURUSD on 1H the result is 1.0 * 0.0016 = 0.0016, for XAUUSD 1H it is
            // 6.8.
            if (pairKey.contains("BTC")) 280.0 * it // Bitcoin scale
            else if (pairKey.contains("XAU")) 6.8 * it // Gold scale
            else if (pairKey.contains("JPY")) 0.28 * it // JPY scale
            else 0.0016 * it
        }

        val now = System.currentTimeMillis()
        val candles = mutableListOf<CandleStick>()

        // Seeding from pair and timeframe makes the same inputs produce the same candle shapes on
        // every call, with only timestamps moving; the two int hashes added as Long cannot
        // overflow before abs.
        val rng = Random(abs(pair.hashCode().toLong() + timeframe.hashCode()))

        // We will simulate a trend path going backwards in time from 'usePrice'
        val profile = if (pairKey == "XAUUSD" && timeframe == "1H") "uptrend" else "random"

        // Build closes and opens first
        val closes = DoubleArray(count)
        val opens = DoubleArray(count)
        
        // Path simulation: each delta is the close minus the open of a candle
        val pathDeltas = DoubleArray(count)
        for (i in 0 until count) {
            val progress = i.toDouble() / count
            // With count 42 the phases cover i 0..10, 11..20, 21..30, 31..37 and 38..41, since
            // progress is i / 42; offsets below 0.5 bias a phase upward and 0.75 biases the
            // pullback downward.
            pathDeltas[i] = if (profile == "uptrend") {
                if (progress < 0.25) {
                    (rng.nextDouble() - 0.40) * volatility * 0.85  // gentle rise
                } else if (progress < 0.50) {
                    (rng.nextDouble() - 0.25) * volatility * 1.35 // strong rally
                } else if (progress < 0.72) {
                    (rng.nextDouble() - 0.35) * volatility * 1.10 // mild rise
                } else if (progress < 0.90) {
                    (rng.nextDouble() - 0.75) * volatility * 1.30 // pullback
                } else {
                    (rng.nextDouble() - 0.45) * volatility * 0.75 // slight recovery
                }
            } else {
                (rng.nextDouble() - 0.48) * volatility
            }
        }

        // Calculate prices backward in time, ending with a close at usePrice
        var curClose = usePrice
        // Working backwards from the known final close lets the history end exactly on usePrice
        // instead of drifting to an arbitrary level.
        var curOpen = curClose - pathDeltas[count - 1]
        closes[count - 1] = usePrice
        opens[count - 1] = curOpen

        for (i in count - 2 downTo 0) {
            // Each candle's close is set to the next candle's open, so the series has no gaps; for
            // example, a final close of 1.14784 with delta 0.0003 gives an open of 1.14754, which
            // becomes the previous close.
            closes[i] = opens[i + 1]
            opens[i] = closes[i] - pathDeltas[i]
        }

        // Convert to Candle objects
        for (i in 0 until count) {
            // The newest candle is stamped now and index 0 lies (count - 1) intervals earlier.
            val timestamp = now - ((count - 1 - i) * intervalMs)
            val open = opens[i]
            val close = closes[i]

            // High and Low with noise/wicks
            val wickSize = volatility * (0.35 + (rng.nextDouble() * 0.55))
            val upperWick = rng.nextDouble() * wickSize
            val lowerWick = rng.nextDouble() * wickSize

            val high = max(open, close) + upperWick
            val low = min(open, close) - lowerWick

            // Body size relative to volatility drives volume, plus a base of 220 and up to 300 of
            // noise; the added 0.0001 keeps the divisor nonzero.
            val volume = abs(close - open) / (volatility + 0.0001) * 450.0 + 220.0 + rng.nextDouble() * 300.0

            candles.add(
                CandleStick(
                    timestamp = timestamp,
                    open = roundPrice(open, pair),
                    high = roundPrice(high, pair),
                    low = roundPrice(low, pair),
                    close = roundPrice(close, pair),
                    volume = volume,
                    pattern = null
                )
            )
        }

        // Run pattern recognition on simulated candles
        val finalizedCandles = candles.mapIndexed { index, candle ->
            val pattern = CandlestickPatternDetector.detectPattern(candles, index)
            if (pattern != null) {
                candle.copy(pattern = pattern)
            } else {
                candle
            }
        }

        return finalizedCandles
    }

    /**
     * Returns a new list and leaves the input unchanged; an empty input is returned as is.
     */
    fun updateLiveCandleTick(
        candles: List<CandleStick>,
        pair: String,
        livePrice: Double,
        shouldRollNewCandle: Boolean
    ): List<CandleStick> {
        if (candles.isEmpty()) return candles

        val list = candles.toMutableList()
        val lastCandle = list.last()
        val formattedPrice = roundPrice(livePrice, pair)

        // A rolled candle opens at the previous close, so its range spans both that close and the
        // new price.
        if (shouldRollNewCandle) {
            val nextTick = CandleStick(
                timestamp = System.currentTimeMillis(),
                open = lastCandle.close,
                high = max(lastCandle.close, formattedPrice),
                low = min(lastCandle.close, formattedPrice),
                close = formattedPrice,
                volume = 120.0 + (abs(formattedPrice - lastCandle.close) * 80.0),
                pattern = null
            )
            list.add(nextTick)
            // Caps the history at 50 by dropping the oldest entry, which keeps indicator windows
            // bounded; generateCandles' default of 42 leaves room for 8 rolls before trimming.
            if (list.size > 50) {
                list.removeAt(0)
            }
        } else {
            // Update the current active candle
            val updatedLast = lastCandle.copy(
                high = max(lastCandle.high, formattedPrice),
                low = min(lastCandle.low, formattedPrice),
                close = formattedPrice
            )
            list[list.size - 1] = updatedLast
        }

        return list
    }

    /**
     * Output has one entry per candle: nulls before index period - 1, which holds the simple
     * average of the first period closes.
     */
    fun calculateEMA(candles: List<CandleStick>, period: Int = 20): List<Double?> {
        val results = mutableListOf<Double?>()
        if (candles.size < period) {
            return candles.map { null }
        }

        // For period 20 this is 2 / 21, about 0.0952; from a previous EMA of 1.1000 a close of
        // 1.1021 gives about 1.1002.
        val multiplier = 2.0 / (period + 1)
        var prevEma = 0.0

        // Simple Moving Average for the first point
        var sum = 0.0
        for (i in 0 until period) {
            sum += candles[i].close
            results.add(null)
        }
        prevEma = sum / period
        results[period - 1] = prevEma

        // Exponential for the rest
        for (i in period until candles.size) {
            val currentEma = ((candles[i].close - prevEma) * multiplier) + prevEma
            results.add(currentEma)
            prevEma = currentEma
        }
        return results
    }

    /**
     * Needs period + 1 candles because the first average uses period close-to-close changes; the
     * first value lands at index period and earlier entries are null.
     */
    fun calculateRSI(candles: List<CandleStick>, period: Int = 14): List<Double?> {
        val results = mutableListOf<Double?>()
        if (candles.size < period + 1) {
            return candles.map { null }
        }

        var sumGain = 0.0
        var sumLoss = 0.0

        // First RSI iteration
        for (i in 1..period) {
            val change = candles[i].close - candles[i - 1].close
            // A zero change goes to the loss branch but adds nothing, so it only lowers both
            // averages through the division by period.
            if (change > 0) {
                sumGain += change
            } else {
                sumLoss += abs(change)
            }
        }

        var avgGain = sumGain / period
        var avgLoss = sumLoss / period

        // Fill prefix nulls
        for (i in 0 until period) {
            results.add(null)
        }

        // First RSI value at index 'period'. No losses give 100, a flat window the neutral 50.
        val rs = if (avgLoss == 0.0) (if (avgGain == 0.0) 1.0 else Double.POSITIVE_INFINITY) else avgGain / avgLoss
        val rsi = 100.0 - (100.0 / (1.0 + rs))
        results.add(rsi)

        // Subsequent values using Wilder's smoothing
        for (i in period + 1 until candles.size) {
            val change = candles[i].close - candles[i - 1].close
            val gain = if (change > 0) change else 0.0
            val loss = if (change < 0) abs(change) else 0.0

            // Each new average keeps (period - 1) / period of the old one, so with period 14 one
            // change moves it by one fourteenth of the difference.
            avgGain = ((avgGain * (period - 1)) + gain) / period
            avgLoss = ((avgLoss * (period - 1)) + loss) / period

            val chunkRs = if (avgLoss == 0.0) (if (avgGain == 0.0) 1.0 else Double.POSITIVE_INFINITY) else avgGain / avgLoss
            val chunkRsi = 100.0 - (100.0 / (1.0 + chunkRs))
            results.add(chunkRsi)
        }

        return results
    }

    /**
     * Direction, stop distance, setup text, confidence, timeframe and news line are all random;
     * only entry price and the price levels derive from currentPrice.
     */
    fun generateLiveSignal(pair: String, currentPrice: Double): TradeSignal {
        val isGold = pair.contains("XAU")
        val isBtc = pair.contains("BTC")
        val isJpy = pair.contains("JPY")

        val isBuy = random.nextBoolean()
        // BTC is checked before gold and JPY, mirroring the order in roundPrice.
        val pipScale = when {
            isBtc -> 1.0
            isGold -> 0.10
            isJpy -> 0.01
            else -> 0.0001
        }

        // Dynamic risk, reward, and price spread based on pair dynamics
        val spreadPips = if (isBtc) 650.0 + random.nextInt(300) else if (isGold) 75.0 + random.nextInt(35) else 20.0 + random.nextInt(15)
        // The stop distance in pips from the line above sets both targets; for EURUSD with 25
        // pips, tp1 is 45 and tp2 is 75, so a buy at 1.14784 gets SL 1.14534, TP1 1.15234 and TP2
        // 1.15534.
        val tp1Pips = (1.8 * spreadPips).roundToInt()
        val tp2Pips = (3.0 * spreadPips).roundToInt()

        val entryPrice = roundPrice(currentPrice, pair)
        val slPrice = if (isBuy) entryPrice - (spreadPips * pipScale) else entryPrice + (spreadPips * pipScale)
        val tpPrice = if (isBuy) entryPrice + (tp1Pips * pipScale) else entryPrice - (tp1Pips * pipScale)
        val tp2Price = if (isBuy) entryPrice + (tp2Pips * pipScale) else entryPrice - (tp2Pips * pipScale)

        val roundedSl = roundPrice(slPrice, pair)
        val roundedTp = roundPrice(tpPrice, pair)
        val roundedTp2 = roundPrice(tp2Price, pair)

        val setups = if (isBuy) {
            listOf(
                "Bullish Engulfing + Key Support Retest",
                "Morning Star Formation on 1H Chart",
                "Bullish Pin Bar Rejection at 61.8% Fib",
                "Ascending Triangle Breakout with High Volume",
                "Double Bottom Reversal + Bullish Divergence"
            )
        } else {
            listOf(
                "Bearish Engulfing at Liquidity Pool",
                "Evening Star Exhaustion at Key Resistance",
                "Shooting Star Wick Rejection on 4H",
                "Head and Shoulders Neckline Breakdown",
                "Bearish Pin Bar Rejection from Upper Band"
            )
        }
        val setupLabel = setups[random.nextInt(setups.size)]
        // nextInt(12) yields 0 to 11, so confidence spans 85 to 96 inclusive.
        val confidence = 85 + random.nextInt(12) // 85 - 96%

        // Uses rounded tp1 pips over the stop distance: 27 pips gives tp1 49 and 49 / 27 shown as
        // "1:1.8"; Locale.US keeps the decimal point a dot.
        val riskReward = "1:${String.format(Locale.US, "%.1f", tp1Pips / spreadPips)}"

        val fundamentalNarratives = listOf(
            "Central bank monetary policy divergence & yield spread momentum.",
            "Global risk-on sentiment shifting flow away from safe havens.",
            "Stronger-than-expected macro print providing fundamental backing.",
            "Technical trend continuation matching multi-session algorithmic order flow.",
            "Safe-haven demand surges amid geopolitical tensions & central bank gold accumulation.",
            "Institutional ETF inflow acceleration driving spot market liquidity."
        )

        val analysisSummary = "Algorithmic confluence detected: $setupLabel aligned with institutional market structure."
        // RSI here is a fixed 48 or 68 chosen by direction, not a value from calculateRSI.
        val indicatorsSummary = "EMA 20/50 Aligned | RSI: ${if (isBuy) 48 else 68} | High Volume Confirmation"

        return TradeSignal(
            pair = pair,
            action = if (isBuy) SignalAction.BUY else SignalAction.SELL,
            entryPrice = entryPrice,
            stopLoss = roundedSl,
            takeProfit1 = roundedTp,
            takeProfit2 = roundedTp2,
            riskRewardRatio = riskReward,
            confidence = confidence,
            status = SignalStatus.ACTIVE,
            pipsResult = 0.0,
            pattern = setupLabel,
            timeframe = if (random.nextBoolean()) "1H" else "4H",
            timestamp = System.currentTimeMillis(),
            analysisReason = analysisSummary,
            technicalIndicators = indicatorsSummary,
            newsCatalyst = fundamentalNarratives[random.nextInt(fundamentalNarratives.size)]
        )
    }

    /**
     * Decimal places come from substring checks in BTC, XAU, JPY order, so "EURJPY" gets 3 and any
     * unmatched name gets 5.
     */
    fun roundPrice(price: Double, pair: String): Double {
        val decimals = when {
            pair.contains("BTC") -> 1
            pair.contains("XAU") -> 2
            pair.contains("JPY") -> 3
            else -> 5
        }
        val multiplier = 10.0.pow(decimals.toDouble())
        // For EURUSD 1.147843 becomes 114784.3, rounds to 114784 and returns 1.14784; roundToInt
        // clamps results beyond the Int range and throws on NaN, so 5-decimal prices above about
        // 21474 lose their value.
        return (price * multiplier).roundToInt() / multiplier
    }
}
