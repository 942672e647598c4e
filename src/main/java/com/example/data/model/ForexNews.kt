/*
 * One news item as the app keeps it, with its sentiment, impact, affected pairs and analysis text.
 */
package com.example.data.model

data class ForexNews(
    val id: String,
    val title: String,
    val summary: String,
    val source: String,
    val timestamp: Long,
    val sentiment: NewsSentiment,
    val impact: NewsImpact,
    val affectedPairs: List<String>,
    val aiAnalysis: String,
    val category: String
)
