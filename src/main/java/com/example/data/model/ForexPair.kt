package com.example.data.model

/**
 * One quoted instrument. Prices are in the pair's own units; pipDecimals is the number of decimals
 * shown for it.
 */
data class ForexPair(
    val id: String,
    val displayName: String,
    val base: String,
    val quote: String,
    val currentPrice: Double,
    val change24hPercent: Double,
    val change24hPips: Double,
    val high24h: Double,
    val low24h: Double,
    val bid: Double,
    val ask: Double,
    val spreadPips: Double,
    val pipDecimals: Int,
    val category: PairCategory,
    val activeSession: String
)
