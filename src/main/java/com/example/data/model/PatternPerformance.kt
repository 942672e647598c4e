/*
 * Holds one pattern's signal count, win rate and net pips, with no separate win or loss counts.
 */
package com.example.data.model

data class PatternPerformance(
    val patternName: String,
    val totalSignals: Int,
    val winRate: Double,
    val netPips: Double
)
