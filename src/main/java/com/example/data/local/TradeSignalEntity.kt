package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.SignalAction
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal

/**
 * Because id defaults to 0 with autoGenerate, Room treats a 0 id as unset on insert and assigns a
 * new key. A nonzero id targets an existing row.
 */
@Entity(tableName = "trade_signals")
data class TradeSignalEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val pair: String,
    val action: String,
    val entryPrice: Double,
    val takeProfit1: Double,
    val takeProfit2: Double,
    val stopLoss: Double,
    val riskRewardRatio: String,
    val confidence: Int,
    val status: String,
    val pipsResult: Double,
    val pattern: String,
    val timeframe: String,
    val timestamp: Long,
    val closedTimestamp: Long? = null,
    val exitPrice: Double? = null,
    val analysisReason: String,
    val technicalIndicators: String,
    val newsCatalyst: String,
    val isFavorite: Boolean = false
) {
    /**
     * Copies every column one-to-one, except action and status, which are parsed with valueOf.
     * valueOf is case-sensitive and throws on unknown names, so a stored action of "buy" falls
     * back to BUY and an unmatched status falls back to ACTIVE instead of failing the read.
     */
    fun toDomainModel(): TradeSignal {
        return TradeSignal(
            id = id,
            pair = pair,
            action = try { SignalAction.valueOf(action) } catch (e: Exception) { SignalAction.BUY },
            entryPrice = entryPrice,
            takeProfit1 = takeProfit1,
            takeProfit2 = takeProfit2,
            stopLoss = stopLoss,
            riskRewardRatio = riskRewardRatio,
            confidence = confidence,
            status = try { SignalStatus.valueOf(status) } catch (e: Exception) { SignalStatus.ACTIVE },
            pipsResult = pipsResult,
            pattern = pattern,
            timeframe = timeframe,
            timestamp = timestamp,
            closedTimestamp = closedTimestamp,
            exitPrice = exitPrice,
            analysisReason = analysisReason,
            technicalIndicators = technicalIndicators,
            newsCatalyst = newsCatalyst,
            isFavorite = isFavorite
        )
    }

    companion object {
        fun fromDomainModel(signal: TradeSignal): TradeSignalEntity {
            return TradeSignalEntity(
                id = signal.id,
                pair = signal.pair,
                action = signal.action.name,
                entryPrice = signal.entryPrice,
                takeProfit1 = signal.takeProfit1,
                takeProfit2 = signal.takeProfit2,
                stopLoss = signal.stopLoss,
                riskRewardRatio = signal.riskRewardRatio,
                confidence = signal.confidence,
                status = signal.status.name,
                pipsResult = signal.pipsResult,
                pattern = signal.pattern,
                timeframe = signal.timeframe,
                timestamp = signal.timestamp,
                closedTimestamp = signal.closedTimestamp,
                exitPrice = signal.exitPrice,
                analysisReason = signal.analysisReason,
                technicalIndicators = signal.technicalIndicators,
                newsCatalyst = signal.newsCatalyst,
                isFavorite = signal.isFavorite
            )
        }
    }
}
