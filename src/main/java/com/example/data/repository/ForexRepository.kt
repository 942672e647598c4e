package com.example.data.repository

import com.example.data.local.ForexDatabase
import com.example.data.local.ForexNewsEntity
import com.example.data.local.TradeSignalEntity
import com.example.data.model.ForexNews
import com.example.data.model.PairPerformance
import com.example.data.model.PatternPerformance
import com.example.data.model.PerformanceMetrics
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal
import com.example.engine.ForexMarketEngine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.math.abs

/**
 * Maps the DAOs' entities to domain models. Signals and news are stored by the DAOs' own
 * conflict rules: a signal insert replaces a row with the same id, a news insert replaces by id.
 */
class ForexRepository(database: ForexDatabase) {
    private val signalDao = database.tradeSignalDao()
    private val newsDao = database.forexNewsDao()

    val allSignals: Flow<List<TradeSignal>> =
        signalDao.getAllSignals().map { list -> list.map { it.toDomainModel() } }

    val allNews: Flow<List<ForexNews>> =
        newsDao.getAllNews().map { list -> list.map { it.toDomainModel() } }

    /**
     * On an empty table, stores one generated signal per initial pair at its current price.
     */
    suspend fun seedDatabaseIfEmpty() {
        if (signalDao.getSignalCount() > 0) return
        val seeds = ForexMarketEngine.getInitialForexPairs().map { pair ->
            TradeSignalEntity.fromDomainModel(ForexMarketEngine.generateLiveSignal(pair.displayName, pair.currentPrice))
        }
        signalDao.insertSignals(seeds)
    }

    suspend fun insertNews(news: List<ForexNews>) {
        newsDao.insertAll(news.map { ForexNewsEntity.fromDomainModel(it) })
    }

    suspend fun insertSignal(signal: TradeSignal): Long =
        signalDao.insertSignal(TradeSignalEntity.fromDomainModel(signal))

    suspend fun updateSignal(signal: TradeSignal) {
        signalDao.updateSignal(TradeSignalEntity.fromDomainModel(signal))
    }

    suspend fun toggleFavorite(id: Long, isFav: Boolean) {
        signalDao.updateFavorite(id, isFav)
    }

    /**
     * Wins are HIT_TP1 and HIT_TP2, losses HIT_SL; ACTIVE and CLOSED signals count in the totals
     * and pips but in neither. Profit factor is gross winning pips over gross losing pips
     * (infinite with wins and no losses, 0 with neither). The average risk-reward reads the first
     * "1:x" of each signal's ratio text.
     */
    fun calculatePerformance(signals: List<TradeSignal>): PerformanceMetrics {
        val wins = signals.filter { it.isWin() }
        val losses = signals.filter { it.status == SignalStatus.HIT_SL }
        val grossWin = wins.sumOf { it.pipsResult }
        val grossLoss = abs(losses.sumOf { it.pipsResult })
        val ratios = signals.mapNotNull { RATIO.find(it.riskRewardRatio)?.groupValues?.get(1)?.toDoubleOrNull() }

        val pairMetrics = signals.groupBy { it.pair }.map { (pair, list) ->
            val pairWins = list.count { it.isWin() }
            val pairLosses = list.count { it.status == SignalStatus.HIT_SL }
            PairPerformance(pair, list.size, pairWins, pairLosses, winRate(pairWins, pairLosses), list.sumOf { it.pipsResult })
        }.sortedByDescending { it.netPips }

        val patternMetrics = signals.groupBy { it.pattern }.map { (pattern, list) ->
            val patternWins = list.count { it.isWin() }
            val patternLosses = list.count { it.status == SignalStatus.HIT_SL }
            PatternPerformance(pattern, list.size, winRate(patternWins, patternLosses), list.sumOf { it.pipsResult })
        }.sortedByDescending { it.netPips }

        return PerformanceMetrics(
            totalSignals = signals.size,
            activeSignals = signals.count { it.status == SignalStatus.ACTIVE },
            winningSignals = wins.size,
            losingSignals = losses.size,
            winRatePercent = winRate(wins.size, losses.size),
            totalPips = signals.sumOf { it.pipsResult },
            profitFactor = when {
                grossLoss > 0.0 -> grossWin / grossLoss
                grossWin > 0.0 -> Double.POSITIVE_INFINITY
                else -> 0.0
            },
            avgRiskReward = if (ratios.isEmpty()) 0.0 else ratios.average(),
            avgPipsPerWin = if (wins.isEmpty()) 0.0 else grossWin / wins.size,
            avgPipsPerLoss = if (losses.isEmpty()) 0.0 else losses.sumOf { it.pipsResult } / losses.size,
            pairMetrics = pairMetrics,
            patternMetrics = patternMetrics
        )
    }

    private fun TradeSignal.isWin() = status == SignalStatus.HIT_TP1 || status == SignalStatus.HIT_TP2

    private fun winRate(wins: Int, losses: Int): Double =
        if (wins + losses == 0) 0.0 else wins * 100.0 / (wins + losses)

    private companion object {
        val RATIO = Regex("""1:(\d+(?:\.\d+)?)""")
    }
}
