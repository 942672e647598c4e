/*
 * Checks ForexRepository against an in-memory Room database. Signals and news written through it
 * come back through its allSignals and allNews flows, and seeding fills an empty table only once.
 * calculatePerformance turns a list of signals into totals, ratios and per-pair and per-pattern
 * breakdowns. JUnit builds a new instance per test, so each test gets a fresh database, which is
 * closed afterwards.
 */
package com.example.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.ForexDatabase
import com.example.data.model.ForexNews
import com.example.data.model.NewsImpact
import com.example.data.model.NewsSentiment
import com.example.data.model.SignalAction
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal
import com.example.data.repository.ForexRepository
import com.example.engine.ForexMarketEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForexRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), ForexDatabase::class.java).build()
    private val repository = ForexRepository(db)

    @After
    fun close() = db.close()

    /**
     * Builds a BUY signal with fixed levels; only status, pips result, pair, pattern and the
     * risk-reward text vary between calls.
     */
    private fun signal(status: SignalStatus, pips: Double, pair: String = "EUR/USD", pattern: String = "Hammer", rr: String = "1:1.6 / 1:2.8") =
        TradeSignal(pair = pair, action = SignalAction.BUY, entryPrice = 1.1, takeProfit1 = 1.2, takeProfit2 = 1.3,
            stopLoss = 1.0, riskRewardRatio = rr, confidence = 90, status = status, pipsResult = pips, pattern = pattern)

    private fun news(id: String, title: String) = ForexNews(id, title, "summary", "feed", 1000L,
        NewsSentiment.BULLISH, NewsImpact.HIGH, listOf("EUR/USD", "GBP/USD"), "", "Forex")

    @Test
    fun signalsGoInAndOutThroughTheFlows() = runBlocking {
        val id = repository.insertSignal(signal(SignalStatus.ACTIVE, 0.0))
        assertEquals(listOf(id), repository.allSignals.first().map { it.id })

        repository.toggleFavorite(id, true)
        assertTrue(repository.allSignals.first().single().isFavorite)

        // The copy is taken from the row read after toggleFavorite, so it carries isFavorite =
        // true, and the test expects that flag to survive updateSignal along with the new status,
        // pips and exit price.
        val stored = repository.allSignals.first().single()
        repository.updateSignal(stored.copy(status = SignalStatus.HIT_TP1, pipsResult = 100.0, exitPrice = 1.2))
        val updated = repository.allSignals.first().single()
        assertEquals(SignalStatus.HIT_TP1, updated.status)
        assertEquals(100.0, updated.pipsResult, 0.0)
        assertEquals(1.2, updated.exitPrice!!, 0.0)
        assertTrue(updated.isFavorite)
    }

    @Test
    fun newsInsertReplacesById() = runBlocking {
        repository.insertNews(listOf(news("n1", "First"), news("n2", "Second")))
        // Same id n1 as before: the test expects the title to be replaced rather than a third row
        // added, and the pair list and sentiment enum to come back as written.
        repository.insertNews(listOf(news("n1", "First, revised")))
        val all = repository.allNews.first()
        assertEquals(setOf("First, revised", "Second"), all.map { it.title }.toSet())
        assertEquals(listOf("EUR/USD", "GBP/USD"), all.first().affectedPairs)
        assertEquals(NewsSentiment.BULLISH, all.first().sentiment)
    }

    @Test
    fun seedingHappensOnceOnAnEmptyTable() = runBlocking {
        repository.seedDatabaseIfEmpty()
        val seeded = repository.allSignals.first()
        assertEquals(ForexMarketEngine.getInitialForexPairs().map { it.displayName }.toSet(), seeded.map { it.pair }.toSet())
        assertTrue(seeded.all { it.status == SignalStatus.ACTIVE })
        // A second call on the now-filled table must add nothing.
        repository.seedDatabaseIfEmpty()
        assertEquals(seeded.size, repository.allSignals.first().size)
    }

    @Test
    fun performanceOverAMixedList() {
        // Worked through: TP1 and TP2 are wins (30 + 50 = 80 pips), the stop is the loss (-20),
        // ACTIVE counts as active and CLOSED as neither. So the win rate is 2 of 3 decided signals
        // (66.67 %), total pips 30 + 50 - 20 + 0 + 5 = 65, profit factor 80 / 20 = 4 and average
        // win 80 / 2 = 40. The average risk-reward takes the first ratio of each text, 1.6 four
        // times and 1.8 once, over all five signals.
        val metrics = repository.calculatePerformance(listOf(
            signal(SignalStatus.HIT_TP1, 30.0),
            signal(SignalStatus.HIT_TP2, 50.0, pair = "GBP/USD"),
            signal(SignalStatus.HIT_SL, -20.0, pattern = "Doji", rr = "1:1.8"),
            signal(SignalStatus.ACTIVE, 0.0),
            signal(SignalStatus.CLOSED, 5.0)
        ))
        assertEquals(5, metrics.totalSignals)
        assertEquals(1, metrics.activeSignals)
        assertEquals(2, metrics.winningSignals)
        assertEquals(1, metrics.losingSignals)
        assertEquals(200.0 / 3, metrics.winRatePercent, 1e-9)
        assertEquals(65.0, metrics.totalPips, 1e-9)
        assertEquals(4.0, metrics.profitFactor, 1e-9)
        assertEquals(40.0, metrics.avgPipsPerWin, 1e-9)
        assertEquals(-20.0, metrics.avgPipsPerLoss, 1e-9)
        assertEquals((1.6 * 4 + 1.8) / 5, metrics.avgRiskReward, 1e-9)

        // EUR/USD holds four signals (TP1, SL, ACTIVE, CLOSED): one win, one loss, a 50 % win rate
        // and net 30 - 20 + 0 + 5 = 15 pips; GBP/USD, with net 50, is expected first in the list.
        val eur = metrics.pairMetrics.single { it.pair == "EUR/USD" }
        assertEquals(listOf(4, 1, 1, 50.0, 15.0), listOf(eur.totalSignals, eur.wins, eur.losses, eur.winRate, eur.netPips))
        assertEquals("GBP/USD", metrics.pairMetrics.first().pair)
        val doji = metrics.patternMetrics.single { it.patternName == "Doji" }
        assertEquals(0.0, doji.winRate, 0.0)
        assertEquals(-20.0, doji.netPips, 0.0)

        // With no losing pips the profit factor is expected to be infinite, and with no signals
        // both the win rate and profit factor are expected to be 0.
        val winsOnly = repository.calculatePerformance(listOf(signal(SignalStatus.HIT_TP1, 30.0)))
        assertEquals(Double.POSITIVE_INFINITY, winsOnly.profitFactor, 0.0)
        val empty = repository.calculatePerformance(emptyList())
        assertEquals(listOf(0.0, 0.0), listOf(empty.winRatePercent, empty.profitFactor))
    }
}
