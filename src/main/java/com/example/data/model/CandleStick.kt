package com.example.data.model

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * One OHLC bar; pattern is what CandlestickPatternDetector found on it, or null.
 */
data class CandleStick(
    val timestamp: Long,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volume: Double,
    val pattern: CandlestickPattern? = null
) {
    val bodySize: Double get() = abs(close - open)
    val totalRange: Double get() = high - low
    val upperWick: Double get() = high - max(open, close)
    val lowerWick: Double get() = min(open, close) - low
    val isBullish: Boolean get() = close >= open
}
