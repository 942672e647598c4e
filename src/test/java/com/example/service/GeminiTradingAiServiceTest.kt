/*
 * Tests GeminiTradingAiService with and without a saved BYOK key. Without one, audits and scans
 * come back as on-device text built from the confluence report; with one, the text is the Gemini
 * stub's reply or its error. JUnit builds a new instance per test, so each test has its own stub
 * and key store, and setUp points the service at that stub.
 */
package com.example.service

import androidx.test.core.app.ApplicationProvider
import com.example.data.byok.ByokKeyManager
import com.example.data.model.SignalAction
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal
import com.example.engine.ForexMarketEngine
import com.example.engine.InstitutionalConfluenceEngine
import com.example.stubs.GeminiStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeminiTradingAiServiceTest {
    private val stub = GeminiStub()
    private val keys = ByokKeyManager(ApplicationProvider.getApplicationContext())
    private val service = GeminiTradingAiService(keys)
    private val pair = ForexMarketEngine.getInitialForexPairs().first { it.displayName == "EUR/USD" }
    /**
     * Candles generated around EUR/USD's listed price, so the audit has chart data that matches
     * the signal.
     */
    private val candles = ForexMarketEngine.generateCandles("EUR/USD", "1H", currentPriceOverride = pair.currentPrice)
    /**
     * A risk of 0.0020 against targets of 0.0030 and 0.0060 gives the 1:1.5 and 1:3.0 in the ratio
     * text.
     */
    private val signal = TradeSignal(
        pair = "EUR/USD", action = SignalAction.BUY, entryPrice = pair.currentPrice,
        takeProfit1 = pair.currentPrice + 0.0030, takeProfit2 = pair.currentPrice + 0.0060,
        stopLoss = pair.currentPrice - 0.0020, riskRewardRatio = "1:1.5 / 1:3.0", confidence = 80,
        status = SignalStatus.ACTIVE, pattern = "Bullish Engulfing"
    )

    @Before fun setUp() { System.setProperty("gemini.base.url", stub.url) }

    @After fun tearDown() { System.clearProperty("gemini.base.url"); stub.close() }

    @Test fun auditWithoutKeyIsTheOnDeviceConfluenceReport() = runBlocking {
        val report = InstitutionalConfluenceEngine.analyzeSignal(signal, pair, candles)
        val text = service.auditTradeSignal(signal, pair, candles)
        // The audit is expected to embed the score and grade the confluence engine gives for the
        // same inputs.
        assertTrue(text, text.contains("Institutional Confluence Score: ${report.overallScore}% (${report.grade})"))
        assertFalse(service.isByokActive())
    }

    @Test fun scanWithoutKeyBeforeAnyQuoteIsStillText() = runBlocking {
        assertTrue(service.scanMarketOpportunities(emptyList()).contains("Total Monitored Assets: 0"))
    }

    @Test fun auditWithGoodKeyReturnsTheModelsReplyToThePrompt() = runBlocking {
        keys.saveSettings("AIzaGoodKey", "gemini-3.1-pro")
        val text = service.auditTradeSignal(signal, pair, candles)
        // The reply starts with the model name in brackets and contains the prompt's asset and
        // action lines, so the saved model and the prompt both reached the stub.
        assertTrue(text, text.startsWith("[gemini-3.1-pro]"))
        assertTrue(text, text.contains("ASSET: EUR/USD"))
        assertTrue(text, text.contains("ACTION: BUY"))
    }

    @Test fun auditWithBadKeyShowsTheServiceError() = runBlocking {
        keys.saveSettings("bad-key", ByokKeyManager.DEFAULT_MODEL)
        assertEquals(
            "⚠️ AI Service Error: API key not valid. Please pass a valid API key.\n\nPlease verify your BYOK Gemini API key.",
            service.auditTradeSignal(signal, pair, candles)
        )
    }
}
