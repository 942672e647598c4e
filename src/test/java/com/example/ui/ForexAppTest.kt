/*
 * Starts MainActivity with its real view model and Room database and checks the app from start to
 * finish through the Compose tree and the view model's uiState. The tests cover the licence gate,
 * signal scans and notifications, price ticks closing signals, tab navigation, chart selection
 * against late network replies, pair lookup by name, and the AI audit, copilot and BYOK key.
 * start() sets up licence and market data before launch, and waitFor() and tick() drive the main
 * looper. tearDown() closes the activity and both stub servers and clears the URL properties.
 */
package com.example.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.model.SignalAction
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal
import com.example.engine.ForexNotificationHelper
import com.example.stubs.LicenseServerStub
import com.example.stubs.MarketDataStub
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs from MainActivity's start, with the real view model, database and stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ForexAppTest {
    /**
     * An empty Compose rule launches nothing itself; start() launches the activity through
     * ActivityScenario and the rule reads its Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Both stubs run for every test; start() decides whether the app is pointed at them.
     */
    private val market = MarketDataStub(File("stubs/data/candles.csv"), File("stubs/data/news.tsv"))
    private val licence = LicenseServerStub("1.0.0")
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var model: ForexViewModel

    @After
    fun tearDown() {
        scenario.close()
        listOf(market, licence).forEach { it.close() }
        listOf("license.server.url", "market.data.url", "market.news.url").forEach { System.clearProperty(it) }
    }

    /**
     * Behind the gate, the test itself saves a running trial and leaves the licence server
     * unreachable, so the manager's offline path keeps the trial; otherwise the refusing stand-in
     * answers.
     */
    private fun start(trialRunning: Boolean, grantNotifications: Boolean = true, liveData: Boolean = true) {
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so any URL built from it is refused.
        val closed = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        System.setProperty("market.data.url", if (liveData) market.url else closed)
        System.setProperty("market.news.url", if (liveData) market.newsUrl else closed)
        if (trialRunning) {
            System.setProperty("license.server.url", closed)
            val now = System.currentTimeMillis()
            // The vault is cleared first, then holds a trial with 5 days cached that expires 5
            // days from now and was last seen now, so no clock rollback shows.
            app.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("trial_initialized", true).putBoolean("cached_trial_active", true).putInt("cached_trial_days", 5)
                .putLong("trial_expires_epoch", now + 5 * 86_400_000L).putLong("trial_last_known_epoch", now).commit()
        } else {
            System.setProperty("license.server.url", licence.url)
        }
        // Without this grant the activity asks for POST_NOTIFICATIONS on start, which the
        // denied-permission test relies on.
        if (grantNotifications) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The factory caches the first Application it saw; each Robolectric test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // ViewModelProvider on the activity returns the instance already held in its
        // ViewModelStore, so the test works on the model the screen uses.
        scenario.onActivity { model = ViewModelProvider(it)[ForexViewModel::class.java] }
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Reads the database directly, so status checks see what was stored, not the view model's
     * copy.
     */
    private fun storedSignal(id: Long) = runBlocking { model.repository.allSignals.first() }.single { it.id == id }

    /**
     * Runs the main looper, where the view model's coroutines resume and frames are drawn, until
     * the condition holds, then lets one more frame pass.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Fails the test after 10 s of real time instead of looping forever.
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            // The short real sleep lets work on other threads, such as database writes and HTTP
            // replies, finish between looper passes.
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
    }

    private fun tick() {
        // Advances the main looper's clock by 1.2 s in one step.
        shadowOf(Looper.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS)
    }

    @Test
    fun refusedTrialLocksOutAndActivationShowsTheServersRefusal() {
        start(trialRunning = false)
        // The refusing licence stub ends the trial, so the locked screen appears.
        waitFor { compose.onAllNodesWithText("Free Trial Ended").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Activate License Key").performClick()
        compose.onNodeWithText("FRXSGNL-XXXX-XXXX").assertExists()
        // The key goes in as the dialog sends it (typing would start the cursor's endless blink).
        model.activateLicense("abc-123")
        waitFor { model.uiState.value.licenseActionError != null }
        // The server's refusal, with the key upper-cased, is expected on screen, and the licence
        // stays inactive.
        compose.onNodeWithText("License key ABC-123 is not valid for frxsgnl.").assertExists()
        assertFalse(model.uiState.value.licenseState.isActivated)
    }

    @Test
    fun signalsListSeededSignalsAndAScanStoresNotifiesAndBanners() {
        start(trialRunning = true)
        // The badge reads TRIAL 5D from the 5 cached days, and the seeded signals must be loaded
        // before any comparison.
        waitFor { compose.onAllNodesWithText("TRIAL 5D").fetchSemanticsNodes().isNotEmpty() && model.uiState.value.activeSignals.isNotEmpty() }
        compose.onAllNodesWithText(model.uiState.value.activeSignals.first().pair).onFirst().assertExists()
        val before = runBlocking { model.repository.allSignals.first() }.size

        compose.onNodeWithContentDescription("Manual Scan").performClick()
        // A manual scan is expected to store one new signal, post a notification whose title
        // contains Signal:, create the app's channel and show the banner text on screen.
        waitFor { model.uiState.value.notificationBannerMessage?.startsWith("🚨 New Institutional Signal") == true }
        assertEquals(before + 1, runBlocking { model.repository.allSignals.first() }.size)
        assertTrue(notifications().any { it.extras.getString("android.title")!!.contains("Signal:") })
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(ForexNotificationHelper.CHANNEL_ID) != null)
        compose.onNodeWithText(model.uiState.value.notificationBannerMessage!!).assertExists()
    }

    @Test
    fun deniedNotificationPermissionTurnsNotificationsOff() {
        start(trialRunning = true, grantNotifications = false)
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // The permission request made at start is answered with a denial, as the system dialog
            // would answer it.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitForIdle()
        assertFalse(model.uiState.value.notificationsEnabled)
    }

    @Test
    fun ticksHitTargetsAndStopsForBuyAndSell() {
        // Without live quotes the prices stay where the ticks move them.
        start(trialRunning = true, liveData = false)
        waitFor { model.uiState.value.pairs.isNotEmpty() }
        val price = model.uiState.value.pairs.single { it.id == "EURUSD" }.currentPrice
        fun signal(action: SignalAction, entry: Double, tp1: Double, tp2: Double, sl: Double) = runBlocking {
            model.repository.insertSignal(TradeSignal(pair = "EUR/USD", action = action, entryPrice = entry, takeProfit1 = tp1,
                takeProfit2 = tp2, stopLoss = sl, riskRewardRatio = "1:2", confidence = 90, status = SignalStatus.ACTIVE, pattern = "Test"))
        }
        // Ticks move the price by less than 0.0002, so these levels are already crossed and the others far away.
        val buyTp1 = signal(SignalAction.BUY, price - 0.0150, price - 0.0100, price + 0.0500, price - 0.0650)
        // In pips of 0.0001: the BUY's TP1 is 0.0100 below the price, so it is hit for 0.0050 = 50
        // pips. This SELL has both targets above the price, and TP2 is expected, paying 0.0300 -
        // 0.0100 = 200 pips. The next SELL's stop is 0.0050 above its entry but below the price,
        // costing -50 pips.
        val sellTp2 = signal(SignalAction.SELL, price + 0.0300, price + 0.0200, price + 0.0100, price + 0.0800)
        val sellStop = signal(SignalAction.SELL, price - 0.0100, price - 0.0200, price - 0.0300, price - 0.0050)
        waitFor { model.uiState.value.activeSignals.map { it.id }.containsAll(listOf(buyTp1, sellTp2, sellStop)) }
        // The tick moves prices, and waitFor keeps the looper running until none of the three
        // signals is still ACTIVE in the database.
        tick()
        waitFor { listOf(buyTp1, sellTp2, sellStop).none { storedSignal(it).status == SignalStatus.ACTIVE } }

        assertEquals(SignalStatus.HIT_TP1, storedSignal(buyTp1).status)
        assertEquals(50.0, storedSignal(buyTp1).pipsResult, 0.0)
        assertEquals(price - 0.0100, storedSignal(buyTp1).exitPrice!!, 1e-9)
        assertEquals(SignalStatus.HIT_TP2, storedSignal(sellTp2).status)
        assertEquals(200.0, storedSignal(sellTp2).pipsResult, 0.0)
        assertEquals(SignalStatus.HIT_SL, storedSignal(sellStop).status)
        assertEquals(-50.0, storedSignal(sellStop).pipsResult, 0.0)
        // Target notifications are expected for TP1 and TP2, but no stop-loss title, even though
        // one signal hit its stop.
        val titles = notifications().map { it.extras.getString("android.title")!! }
        assertTrue(titles.any { it.startsWith("🎯 TARGET 1 HIT: EUR/USD") } && titles.any { it.startsWith("🏆 TARGET 2 HIT") })
        assertFalse(titles.any { it.contains("STOP LOSS") })
        // A signal at TP1 stays among the watched, active ones.
        assertTrue(model.uiState.value.activeSignals.any { it.id == buyTp1 })
    }

    /** Opens a bottom-bar tab and lets the cross-fade end. */
    private fun openTab(title: String) {
        // Matching both text and a click action picks the tab button rather than another node
        // showing the same title.
        compose.onNode(hasText(title) and hasClickAction()).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
    }

    @Test
    fun marketsOpenAChartThatGeneratesSignalsAndNewsAndMetricsShowStoredData() {
        start(trialRunning = true)
        // Five news items and computed metrics show the start-up loads are done before navigation
        // begins.
        waitFor { model.uiState.value.allNews.size == 5 && model.uiState.value.performanceMetrics != null }
        openTab("Markets")
        waitFor { compose.onAllNodesWithText("BTC/USD").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("BTC/USD").performClick()
        waitFor { compose.onAllNodesWithText("Gen Signal").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("BTCUSD", model.uiState.value.selectedPair?.id)

        // The scrollable container that holds Gen Signal, used to bring the timeframe chips and
        // the button into view.
        val chartsList = compose.onAllNodes(hasScrollToNodeAction()).filterToOne(hasAnyDescendant(hasText("Gen Signal")))
        chartsList.performScrollToNode(hasText("4H"))
        compose.onNodeWithText("4H").performClick()
        // The EMA toggle starts on, so one click turns showEMA off.
        compose.onNodeWithText("EMA Lines").performClick()
        assertEquals("4H", model.uiState.value.selectedTimeframe)
        assertFalse(model.uiState.value.showEMA)

        // A new signal for the pair closes its older active one (levels far away, so no tick closes it first).
        val price = model.uiState.value.selectedPair!!.currentPrice
        val older = runBlocking {
            model.repository.insertSignal(TradeSignal(pair = "BTC/USD", action = SignalAction.BUY, entryPrice = price, takeProfit1 = price * 2,
                takeProfit2 = price * 3, stopLoss = price / 2, riskRewardRatio = "1:2", confidence = 90, status = SignalStatus.ACTIVE, pattern = "Test"))
        }
        waitFor { model.uiState.value.activeSignals.any { it.id == older } }
        chartsList.performScrollToNode(hasText("Gen Signal"))
        compose.onNodeWithText("Gen Signal").performClick()
        // After Gen Signal, BTC/USD should have exactly one active signal, the new one, and the
        // older one is stored as CLOSED.
        waitFor { model.uiState.value.activeSignals.count { it.pair == "BTC/USD" } == 1 && model.uiState.value.activeSignals.none { it.id == older } }
        assertEquals(SignalStatus.CLOSED, storedSignal(older).status)

        openTab("News")
        // The feed's five items are stored (NEUTRAL, as the feed gives no sentiment) and counted by the meter.
        waitFor { compose.onAllNodesWithText("Neutral: 5").fetchSemanticsNodes().isNotEmpty() }
        openTab("Metrics")
        waitFor { compose.onAllNodesWithText("PERFORMANCE OVERVIEW").fetchSemanticsNodes().isNotEmpty() }
        // The metrics screen shows the total signal count from the view model's metrics.
        compose.onNodeWithText("${model.uiState.value.performanceMetrics!!.totalSignals}").assertExists()
    }

    @Test
    fun lateCandleRepliesNeverReplaceTheChartOfANewerSelection() {
        start(trialRunning = true)
        // The gap between the first two candles gives the timeframe: 3,600,000 ms for 1H,
        // 14,400,000 ms for 4H.
        fun spacing() = model.uiState.value.candles.let { it[1].timestamp - it[0].timestamp }
        // GBP/USD (no live candles) is picked before the initial load's XAU/USD candles arrive.
        while (model.uiState.value.pairs.isEmpty()) shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        val gbp = model.uiState.value.pairs.single { it.id == "GBPUSD" }
        model.selectPair(gbp)
        waitFor { model.uiState.value.allNews.size == 5 }
        // The chart is expected to follow GBP/USD's price, within 0.01, rather than the data that
        // arrives later.
        assertEquals(gbp.currentPrice, model.uiState.value.candles.last().close, 0.01)

        // USD/JPY's 1H reply lands after 4H (which the API lacks) is picked.
        model.selectPair(model.uiState.value.pairs.single { it.id == "USDJPY" })
        model.selectTimeframe("4H")
        // Real time lets the USD/JPY 1H reply arrive, waitFor { true } runs one more looper pass
        // so it is handled, and the chart must still be 4H.
        Thread.sleep(500)
        waitFor { true }
        assertEquals(4 * 3_600_000L, spacing())

        // A refresh started on the 1H chart ends after 4H is picked.
        model.selectTimeframe("1H")
        model.dismissNotificationBanner()
        // The refresh starts while 1H is selected, and the timeframe changes before it ends; the
        // test takes the banner's return as the refresh's end, and the 4H chart must survive it.
        model.refreshLiveMarketData()
        model.selectTimeframe("4H")
        waitFor { model.uiState.value.notificationBannerMessage != null }
        assertEquals(4 * 3_600_000L, spacing())
    }

    @Test
    fun selectPairByNameMatchesDisplayNameOrIdLoosely() {
        start(trialRunning = true, liveData = false)
        waitFor { model.uiState.value.pairs.isNotEmpty() }
        // Surrounding spaces and case are ignored, and either the display name or the id matches;
        // a name matching no pair returns null and keeps the previous selection.
        assertEquals("EURJPY", model.selectPairByName(" eur/jpy ")?.id)
        assertEquals("GBPUSD", model.selectPairByName("gbpusd")?.id)
        assertEquals("GBPUSD", model.uiState.value.selectedPair?.id)
        assertEquals(null, model.selectPairByName("EUR/XYZ"))
        assertEquals("GBPUSD", model.uiState.value.selectedPair?.id)
    }

    @Test
    fun aiAuditCopilotAndByokKeyThroughTheApp() {
        start(trialRunning = true, liveData = false)
        waitFor { compose.onAllNodesWithText("AI Audit").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollToNodeAction()).filterToOne(hasAnyDescendant(hasText("AI Audit"))).performScrollToNode(hasText("AI Audit"))
        compose.onAllNodesWithText("AI Audit").onFirst().performClick()
        waitFor { model.uiState.value.aiAnalysisDialogText != null }
        // The audit dialog is expected to carry the confluence score text.
        assertTrue(model.uiState.value.aiAnalysisDialogText!!.contains("Institutional Confluence Score"))
        compose.onNodeWithContentDescription("Close").performClick()
        waitFor { model.uiState.value.aiAnalysisDialogText == null }

        compose.onNodeWithContentDescription("AI Copilot").performClick()
        compose.onNodeWithText("Run Market Scanner").performClick()
        // The copilot is finished once a response is set and processing has stopped.
        waitFor { model.uiState.value.copilotResponse != null && !model.uiState.value.isProcessingCopilot }
        compose.onNodeWithContentDescription("Close").performClick()
        assertFalse(model.uiState.value.showCopilotDialog)

        // A pasted key is saved and the top bar follows.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("key", "AIzaTestKey123"))
        compose.onNodeWithContentDescription("BYOK AI Settings").performClick()
        compose.onNodeWithContentDescription("Paste").performClick()
        compose.onNodeWithText("Save Settings").performClick()
        waitFor { model.uiState.value.isByokActive }
        // The pasted clipboard text becomes the stored key, and the banner announces BYOK as
        // active.
        assertEquals("AIzaTestKey123", model.byokKeyManager.getApiKey())
        assertTrue(model.uiState.value.notificationBannerMessage!!.startsWith("⚡ BYOK AI Active"))
    }
}
