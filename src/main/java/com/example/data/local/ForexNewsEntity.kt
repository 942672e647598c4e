package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.ForexNews
import com.example.data.model.NewsImpact
import com.example.data.model.NewsSentiment

@Entity(tableName = "forex_news")
data class ForexNewsEntity(
    @PrimaryKey val id: String,
    val title: String,
    val summary: String,
    val source: String,
    val timestamp: Long,
    val sentiment: String,
    val impact: String,
    val affectedPairsRaw: String,
    val aiAnalysis: String,
    val category: String
) {
    /**
     * An unknown enum name falls back to NEUTRAL sentiment or MEDIUM impact instead of throwing.
     * The pair string is split on commas, then trimmed, and blanks are dropped. For example,
     * "EURUSD, ,GBPUSD" becomes [EURUSD, GBPUSD], and an empty string gives an empty list.
     */
    fun toDomainModel(): ForexNews {
        return ForexNews(
            id = id,
            title = title,
            summary = summary,
            source = source,
            timestamp = timestamp,
            sentiment = try { NewsSentiment.valueOf(sentiment) } catch (e: Exception) { NewsSentiment.NEUTRAL },
            impact = try { NewsImpact.valueOf(impact) } catch (e: Exception) { NewsImpact.MEDIUM },
            affectedPairs = affectedPairsRaw.split(",").map { it.trim() }.filter { it.isNotEmpty() },
            aiAnalysis = aiAnalysis,
            category = category
        )
    }

    companion object {
        fun fromDomainModel(news: ForexNews): ForexNewsEntity {
            return ForexNewsEntity(
                id = news.id,
                title = news.title,
                summary = news.summary,
                source = news.source,
                timestamp = news.timestamp,
                sentiment = news.sentiment.name,
                impact = news.impact.name,
                affectedPairsRaw = news.affectedPairs.joinToString(","),
                aiAnalysis = news.aiAnalysis,
                category = news.category
            )
        }
    }
}
