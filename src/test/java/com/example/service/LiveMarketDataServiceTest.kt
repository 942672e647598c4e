/*
 * Runs LiveMarketDataService against a market-data stub serving rows from candles.csv and items
 * from news.tsv. Quotes refresh the pairs the data covers and leave the others untouched, candles
 * come back sorted with patterns marked, and news items are parsed field by field. A missing
 * server, or a news URL that gives no feed, yields the unchanged pairs, null or an empty list
 * instead of an error.
 */
package com.example.service

import com.example.data.model.NewsSentiment
import com.example.engine.CandlestickPatternDetector
import com.example.engine.ForexMarketEngine
import com.example.stubs.MarketDataStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveMarketDataServiceTest {
    private val stub = MarketDataStub(File("stubs/data/candles.csv"), File("stubs/data/news.tsv"))
    private val service = LiveMarketDataService()
    private val pairs = ForexMarketEngine.getInitialForexPairs()

    @Before
    fun pointAtStub() {
        System.setProperty("market.data.url", stub.url)
        System.setProperty("market.news.url", stub.newsUrl)
    }

    @After
    fun stopStub() {
        stub.close()
        System.clearProperty("market.data.url")
        System.clearProperty("market.news.url")
    }

    @Test
    fun refreshMovesPricesToTheDataAndLeavesUnknownSymbols() = runBlocking {
        val live = service.updateAllPairs(pairs)
        val eur = live.first { it.id == "EURUSD" }
        // Last close 1.16771, close 24 h before 1.16873, range of the last 24 h of rows, spread 1 pip.
        assertEquals(1.16771, eur.currentPrice, 1e-9)
        // (1.16771 - 1.16873) / 0.0001 = -10.2 pips, and -0.00102 / 1.16873 is -0.0873 %, shown as
        // -0.09; bid and ask sit 0.0001 either side of the last close.
        assertEquals(-10.2, eur.change24hPips, 1e-9)
        assertEquals(-0.09, eur.change24hPercent, 1e-9)
        assertEquals(1.17078, eur.high24h, 1e-9)
        assertEquals(1.16637, eur.low24h, 1e-9)
        assertEquals(1.16761, eur.bid, 1e-9)
        assertEquals(1.16781, eur.ask, 1e-9)
        // The data has no USD/CHF rows, so that pair is expected back equal to the input one.
        assertEquals(pairs.first { it.id == "USDCHF" }, live.first { it.id == "USDCHF" })
    }

    @Test
    fun unreachableServerFailsSoft() = runBlocking {
        // Closing the stub first leaves every call without a server.
        stub.close()
        assertEquals(pairs, service.updateAllPairs(pairs))
        assertNull(service.fetchLiveCandles("EUR/USD", "1H"))
        assertTrue(service.fetchLiveNews().isEmpty())
    }

    @Test
    fun chartShowsLiveCandlesInTimeOrderWithPatterns() = runBlocking {
        val candles = service.fetchLiveCandles("EUR/USD", "1H")!!
        // 40 rows, one of them a null slot.
        assertEquals(39, candles.size)
        assertEquals(candles.sortedBy { it.timestamp }, candles)
        assertEquals(1767747600000L, candles.last().timestamp)
        assertEquals(1.16771, candles.last().close, 1e-9)
        val plain = candles.map { it.copy(pattern = null) }
        // Each candle's pattern must be exactly what the detector finds at that index on the same
        // candles with patterns cleared.
        assertEquals(plain.indices.map { CandlestickPatternDetector.detectPattern(plain, it) }, candles.map { it.pattern })
        assertTrue(candles.any { it.pattern != null })
        // There is no 4H data for EUR/USD, and null is expected.
        assertNull(service.fetchLiveCandles("EUR/USD", "4H"))
    }

    @Test
    fun newsTabGetsFeedItemsAndNothingFromABrokenFeed() = runBlocking {
        val news = service.fetchLiveNews()
        assertEquals(listOf("fx-001", "fx-002", "fx-003", "fx-004", "fx-005"), news.map { it.id })
        val first = news.first()
        assertEquals("EUR/USD holds above 1.17 ahead of euro area inflation", first.title)
        assertEquals("FX Stand-in News", first.source)
        assertEquals(1767605400000L, first.timestamp)
        assertEquals(NewsSentiment.NEUTRAL, first.sentiment)
        // Affected pairs come back as ids without a slash, and an item that names none gives an
        // empty list.
        assertEquals(listOf("EURUSD", "EURGBP"), first.affectedPairs)
        assertEquals(listOf("XAUUSD"), news[1].affectedPairs)
        assertEquals(emptyList<String>(), news[4].affectedPairs)
        assertTrue(news[3].summary.contains("& rapid"))

        // The chart endpoint answers, but not with a feed, so no items are expected.
        System.setProperty("market.news.url", "${stub.url}/v8/finance/chart/EURUSD=X")
        assertTrue(service.fetchLiveNews().isEmpty())
    }
}
