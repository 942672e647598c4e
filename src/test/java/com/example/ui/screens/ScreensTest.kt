/*
 * Robolectric tests that render the signals screen and the performance dashboard with a real
 * ForexViewModel, built fresh for each test on the Robolectric application. setUp points four
 * server URL properties at a closed loopback port before building the model, and tearDown clears
 * them. The signals test stores one signal so that a favourite toggle can be seen in the
 * repository. The dashboard test swaps states through a mutableStateOf to force recomposition.
 */
package com.example.ui.screens

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.SignalAction
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal
import com.example.engine.ForexMarketEngine
import com.example.ui.ForexUiState
import com.example.ui.ForexViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import com.example.composeHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule(order = 0)
    val host = composeHost()

    @get:Rule(order = 1)
    val compose = createComposeRule()
    private lateinit var model: ForexViewModel
    /**
     * These are the system property names that are set in setUp and cleared in tearDown.
     */
    private val servers = listOf("license.server.url", "gemini.base.url", "market.data.url", "market.news.url")

    @Before
    fun setUp() {
        // Outside servers point at a closed loopback port, so the view model's own calls fail fast.
        val closed = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        servers.forEach { System.setProperty(it, closed) }
        // The model is built after the properties are set, so any URL it reads during construction
        // already points at the closed port.
        model = ForexViewModel(ApplicationProvider.getApplicationContext<Application>())
    }

    @After
    fun tearDown() = servers.forEach { System.clearProperty(it) }

    /**
     * The helper uses the same prices and pattern for every signal; only the pair, action, status
     * and pips differ.
     */
    private fun signal(pair: String, action: SignalAction, status: SignalStatus = SignalStatus.ACTIVE, pips: Double = 0.0) =
        TradeSignal(pair = pair, action = action, entryPrice = 1.1, takeProfit1 = 1.2, takeProfit2 = 1.3, stopLoss = 1.0,
            riskRewardRatio = "1:2.0", confidence = 80, status = status, pipsResult = pips, pattern = "Engulfing")

    @Test
    fun signalsScreenFiltersFavouritesNotifiesAndOpensTheChart() {
        // insertSignal suspends and returns the stored id, which the favourite check later looks
        // up.
        val buyId = runBlocking { model.repository.insertSignal(signal("EUR/USD", SignalAction.BUY)) }
        // The SELL signal is never inserted; its id is offset by 1000 only so that it differs from
        // the stored one.
        val signals = listOf(signal("EUR/USD", SignalAction.BUY).copy(id = buyId), signal("GBP/JPY", SignalAction.SELL).copy(id = buyId + 1000))
        var charted: String? = null
        compose.setContent {
            val state by model.uiState.collectAsState()
            // Only activeSignals is replaced, and the filter and notification fields still come
            // from the model's flow. Because the list itself never changes, the hiding of GBP/JPY
            // after Buy has to come from SignalsScreen's own filtering.
            SignalsScreen(state.copy(activeSignals = signals), model) { charted = it }
        }
        compose.onNodeWithText("GBP/JPY").assertExists()
        compose.onNodeWithText("Buy").performClick()
        assertEquals("BUY", model.uiState.value.signalFilter)
        compose.onNodeWithText("GBP/JPY").assertDoesNotExist()

        // onNodeWithText throws on several matches, so this works only because the filter left one
        // signal and one Chart button.
        compose.onNodeWithText("Chart").performClick()
        assertEquals("EUR/USD", charted)

        compose.onNodeWithContentDescription("Favorite").performClick()
        // The favourite is written asynchronously, so this polls the stored row for up to 5 s.
        compose.waitUntil(5_000) { runBlocking { model.repository.allSignals.first() }.single { it.id == buyId }.isFavorite }

        // The default notification setting is not fixed here, so the test compares the value
        // against its prior state.
        val enabled = model.uiState.value.notificationsEnabled
        compose.onNode(isToggleable()).performClick()
        assertEquals(!enabled, model.uiState.value.notificationsEnabled)
        assertNotNull(model.uiState.value.notificationBannerMessage)
        compose.onNodeWithText(model.uiState.value.notificationBannerMessage!!).assertExists()
        compose.onNodeWithContentDescription("Dismiss").performClick()
        assertNull(model.uiState.value.notificationBannerMessage)
        compose.onNodeWithContentDescription("Dismiss").assertDoesNotExist()
    }

    @Test
    fun dashboardShowsComputedMetricsAndHistory() {
        val win = signal("EUR/USD", SignalAction.BUY, SignalStatus.HIT_TP2, 40.0).copy(id = 1)
        val loss = signal("GBP/USD", SignalAction.SELL, SignalStatus.HIT_SL, -20.0).copy(id = 2)
        val state = mutableStateOf(ForexUiState())
        // Reading state.value inside setContent makes each later assignment recompose the
        // dashboard.
        compose.setContent { PerformanceDashboardScreen(state.value, model) }
        compose.onNodeWithText("No signals recorded yet. Metrics appear once signals are stored.").assertExists()

        // The ACTIVE third signal is left out of the results: 1 win out of 2 closed signals gives
        // "50.0%", and 40 pips won against 20 lost gives a profit factor of "2.00".
        val all = listOf(win, loss, signal("EUR/USD", SignalAction.BUY).copy(id = 3))
        state.value = ForexUiState(performanceMetrics = model.repository.calculatePerformance(all), historicalSignals = listOf(win, loss))
        compose.onNodeWithText("50.0%").assertExists()
        compose.onNodeWithText("2.00").assertExists()
        // The history list is scrollable, and its rows are labelled as pair then action, for
        // example "GBP/USD SELL".
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("GBP/USD SELL"))

        // Wins and no losses: the profit factor is infinite.
        state.value = ForexUiState(performanceMetrics = model.repository.calculatePerformance(listOf(win)))
        // With 40 pips won and 0 lost, the ratio is shown as "∞" instead of dividing by zero.
        compose.onNodeWithText("∞").assertExists()
    }
}
