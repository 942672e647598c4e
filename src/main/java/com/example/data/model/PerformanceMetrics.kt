/*
 * Gathers overall signal counts, win rate, pip totals, profit factor and per-win and per-loss
 * averages, plus per-pair and per-pattern breakdown lists, in one immutable data class.
 */
package com.example.data.model

data class PerformanceMetrics(
    val totalSignals: Int,
    val activeSignals: Int,
    val winningSignals: Int,
    val losingSignals: Int,
    val winRatePercent: Double,
    val totalPips: Double,
    val profitFactor: Double,
    val avgRiskReward: Double,
    val avgPipsPerWin: Double,
    val avgPipsPerLoss: Double,
    val pairMetrics: List<PairPerformance>,
    val patternMetrics: List<PatternPerformance>
)
