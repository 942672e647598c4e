/*
 * Holds one pair's signal counts, win rate and net pips as an immutable data class compared by
 * value.
 */
package com.example.data.model

data class PairPerformance(
    val pair: String,
    val totalSignals: Int,
    val wins: Int,
    val losses: Int,
    val winRate: Double,
    val netPips: Double
)
