/*
 * Describes one recognised candlestick pattern, its direction, its reliability and a suggested
 * trade as text.
 */
package com.example.data.model

data class CandlestickPattern(
    val name: String,
    val direction: PatternDirection,
    val reliability: PatternReliability,
    val description: String,
    val suggestedTrade: String
)
