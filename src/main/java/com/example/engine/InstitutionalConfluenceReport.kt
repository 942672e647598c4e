/*
 * Holds the result of analyzeSignal: the clamped score, grade, win estimate, five weighted metrics
 * and risk guidance.
 */
package com.example.engine

data class InstitutionalConfluenceReport(
    val overallScore: Int, // 60 to 99
    val grade: String, // A+, A, B+, etc.
    val estimatedWinProbability: Int, // 65 to 94
    val metrics: List<ConfluenceMetric>,
    val institutionalSummary: String,
    val keyInvalidationPrice: Double,
    val recommendedRiskPercent: Double
)
