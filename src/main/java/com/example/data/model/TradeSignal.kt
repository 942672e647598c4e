/*
 * Holds one trade signal as an immutable record: pair, action, entry, two take-profit levels, stop
 * loss, confidence and status, with exit price and close time null until set.
 */
package com.example.data.model

/**
 * The timestamp default is read when an instance is built without one; copy() keeps the source's
 * value.
 */
data class TradeSignal(
    val id: Long = 0,
    val pair: String,
    val action: SignalAction,
    val entryPrice: Double,
    val takeProfit1: Double,
    val takeProfit2: Double,
    val stopLoss: Double,
    val riskRewardRatio: String,
    val confidence: Int,
    val status: SignalStatus,
    val pipsResult: Double = 0.0,
    val pattern: String,
    val timeframe: String = "1H",
    val timestamp: Long = System.currentTimeMillis(),
    val closedTimestamp: Long? = null,
    val exitPrice: Double? = null,
    val analysisReason: String = "",
    val technicalIndicators: String = "",
    val newsCatalyst: String = "",
    val isFavorite: Boolean = false
)
