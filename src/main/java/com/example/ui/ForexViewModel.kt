/*
 * Holds the whole forex screen state in one MutableStateFlow of ForexUiState, changed only through
 * copy-based update calls, while coroutines in viewModelScope do the slow work. Construction seeds
 * the database and publishes pairs with generated candles. It then starts the collectors, a
 * 1.2-second loop that jitters every pair and the chart's last candle, the license and trial
 * check, and an update check. Pair and timeframe changes show generated candles at once, and a
 * later live fetch may replace them. Signals are built from candles and stored through the
 * repository, and the tick loop closes them when price crosses a target or stop.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.byok.ByokKeyManager
import com.example.data.local.ForexDatabase
import com.example.data.model.ForexPair
import com.example.data.model.SignalAction
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal
import com.example.data.repository.ForexRepository
import com.example.engine.ForexMarketEngine
import com.example.engine.ForexNotificationHelper
import com.example.engine.InstitutionalSignalEngine
import com.example.license.LicenseManager
import com.example.service.GeminiTradingAiService
import com.example.service.LiveMarketDataService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Random
import kotlin.math.roundToInt

/**
 * As an AndroidViewModel it keeps the Application, which the tick loop fetches with
 * getApplication() so it can post notifications without a screen Context.
 */
class ForexViewModel(application: Application) : AndroidViewModel(application) {
    private val database = ForexDatabase.getDatabase(application)
    /**
     * Public so the UI can reach the same database-backed repository that the signal and news
     * collectors read from.
     */
    val repository = ForexRepository(database)
    /**
     * Public so a settings screen can change keys directly; onByokKeyUpdated must be called
     * afterwards, because the flags in uiState are copied from this manager rather than observed.
     */
    val byokKeyManager = ByokKeyManager(application)
    /**
     * Every copilot and audit call in this class goes through this service, which is built on the
     * same key manager, so key changes take effect on the next request.
     */
    val geminiAiService = GeminiTradingAiService(byokKeyManager)
    val licenseManager = LicenseManager(application)

    val liveMarketService = LiveMarketDataService()

    /**
     * Internal so the module-level functions handed this ViewModel (loadInitialData,
     * collectSignals, collectNews, refreshPrices) can write state too. The BYOK and license fields
     * are read synchronously from the managers here, before any coroutine runs, so the first frame
     * already shows them.
     */
    internal val _uiState = MutableStateFlow(
        ForexUiState(
            isByokActive = byokKeyManager.isConfigured,
            byokModel = byokKeyManager.selectedModel,
            licenseState = licenseManager.getCurrentLicenseState(),
            deviceId = licenseManager.getDeviceId(),
            deviceModel = licenseManager.getDeviceModel()
        )
    )
    /**
     * The UI gets a read-only view; all writes go through _uiState.update, which may re-run its
     * lambda if another writer changed the value in between.
     */
    val uiState: StateFlow<ForexUiState> = _uiState.asStateFlow()

    /**
     * One java.util.Random serves both the per-tick price jitter and the random pair choice in
     * triggerNewSignal.
     */
    private val random = Random()

    /**
     * The channel is created first so that any notification sent later by a signal or target hit
     * has a channel to post to.
     */
    init {
        // Create notification channel
        ForexNotificationHelper.createNotificationChannel(application)
        
        // Follow the system notification setting
        val areEnabled = NotificationManagerCompat.from(application).areNotificationsEnabled()
        // The starting value comes from the system setting; syncNotificationPermission and
        // toggleNotifications overwrite it later.
        _uiState.update { it.copy(notificationsEnabled = areEnabled) }

        // Each of these four calls launches work and returns at once. Until initializeData
        // publishes pairs, each price tick maps an empty pair list and leaves the chart empty.
        initializeData()
        startLivePriceSimulation()
        checkLicenseAndTrial()
        checkForAppUpdates()
    }

    private fun initializeData() {
        viewModelScope.launch {
            // Seed database if empty
            repository.seedDatabaseIfEmpty()

            // Compute pairs and charts
            val pairs = ForexMarketEngine.getInitialForexPairs()
            // The first engine pair becomes the default selection; first() throws
            // NoSuchElementException if the engine returns no pairs.
            val defaultPair = pairs.first()
            val timeframe = "1H"

            // Initial candles generation
            val candles = ForexMarketEngine.generateCandles(defaultPair.displayName, timeframe, currentPriceOverride = defaultPair.currentPrice)

            // Pairs and generated candles are published before the child launches below, so
            // loadInitialData and the collectors start with a populated state.
            _uiState.update {
                it.copy(
                    pairs = pairs,
                    selectedPair = defaultPair,
                    selectedTimeframe = timeframe,
                    candles = candles
                )
            }

            // Live quotes, candles and news replace the generated data when they arrive
            launch { loadInitialData(this@ForexViewModel, pairs, defaultPair) }

            // Collect signals (active, history and metrics) and stored news; each collect runs
            // until viewModelScope is cancelled.
            launch { collectSignals(this@ForexViewModel) }
            // These are children of the initializing coroutine and run at the same time as one
            // another, so a long-running collect never blocks the other two.
            launch { collectNews(this@ForexViewModel) }
        }
    }

    /**
     * Generated candles are shown at once. Live candles replace them only if this pair and
     * timeframe are still selected when the reply arrives, so a slow reply for an earlier pair or
     * timeframe cannot overwrite the chart.
     */
    fun selectPair(pair: ForexPair) {
        // The timeframe is captured before the fetch so the later guard compares against the one
        // this request actually used.
        val timeframe = _uiState.value.selectedTimeframe
        val candles = ForexMarketEngine.generateCandles(pair.displayName, timeframe, currentPriceOverride = pair.currentPrice)
        _uiState.update { it.copy(selectedPair = pair, candles = candles) }
        
        viewModelScope.launch {
            // A null or empty reply leaves the generated candles in place.
            val liveCandles = liveMarketService.fetchLiveCandles(pair.displayName, timeframe)
            if (liveCandles != null && liveCandles.isNotEmpty()) {
                _uiState.update { state ->
                    if (state.selectedPair?.id == pair.id && state.selectedTimeframe == timeframe) {
                        state.copy(candles = liveCandles)
                    } else state
                }
            }
        }
    }

    fun selectPairByName(pairName: String): ForexPair? {
        // Both sides are normalised by dropping slashes, trimming and upper-casing, so "eur/usd "
        // becomes "EURUSD" and matches a displayName of "EUR/USD" or an id of "EURUSD".
        val query = pairName.replace("/", "").trim().uppercase()
        val matchedPair = _uiState.value.pairs.firstOrNull { pair ->
            val pDisplay = pair.displayName.replace("/", "").trim().uppercase()
            // The first pair that matches in list order wins.
            if (pDisplay == query) return@firstOrNull true
            
            val pId = pair.id.replace("/", "").trim().uppercase()
            if (pId == query) return@firstOrNull true
            
            if (pair.displayName.equals(pairName.trim(), ignoreCase = true)) return@firstOrNull true
            
            return@firstOrNull false
        }
        // A match also switches the chart through selectPair; null means nothing changed.
        if (matchedPair != null) {
            selectPair(matchedPair)
            return matchedPair
        }
        return null
    }

    fun selectTimeframe(tf: String) {
        // With no selected pair the call returns without storing the new timeframe.
        val pair = _uiState.value.selectedPair ?: return
        val candles = ForexMarketEngine.generateCandles(pair.displayName, tf, currentPriceOverride = pair.currentPrice)
        _uiState.update { it.copy(selectedTimeframe = tf, candles = candles) }
        
        viewModelScope.launch {
            // The same stale-reply guard as selectPair applies, checked in the opposite order.
            val liveCandles = liveMarketService.fetchLiveCandles(pair.displayName, tf)
            if (liveCandles != null && liveCandles.isNotEmpty()) {
                _uiState.update { state ->
                    if (state.selectedTimeframe == tf && state.selectedPair?.id == pair.id) {
                        state.copy(candles = liveCandles)
                    } else state
                }
            }
        }
    }

    fun refreshLiveMarketData() {
        viewModelScope.launch {
            // A snapshot is taken before the fetches, so the guard in the final update can tell
            // whether the user moved on meanwhile.
            val pairs = _uiState.value.pairs
            val selectedPair = _uiState.value.selectedPair
            val timeframe = _uiState.value.selectedTimeframe
            
            // The three fetches run one after another, so the refresh takes as long as all three
            // together.
            val updatedPairs = liveMarketService.updateAllPairs(pairs)
            val liveCandles = if (selectedPair != null) {
                liveMarketService.fetchLiveCandles(selectedPair.displayName, timeframe)
            } else null
            val liveNews = liveMarketService.fetchLiveNews()
            
            // Only a non-empty news reply is written to the repository.
            if (liveNews.isNotEmpty()) {
                repository.insertNews(liveNews)
            }
            
            // The selection is re-pointed by id to the refreshed entry. A null or empty candle
            // fetch keeps the current candles, as does a pair or timeframe picked meanwhile. The
            // banner is set whenever this finishes.
            _uiState.update { state ->
                val updatedSelected = state.selectedPair?.let { sp ->
                    updatedPairs.firstOrNull { it.id == sp.id } ?: sp
                }
                
                state.copy(
                    pairs = updatedPairs,
                    selectedPair = updatedSelected,
                    candles = if (liveCandles != null && liveCandles.isNotEmpty() && state.selectedPair?.id == selectedPair?.id && state.selectedTimeframe == timeframe) liveCandles else state.candles,
                    notificationBannerMessage = "⚡ Real-time market quotes and live news updated."
                )
            }
        }
    }

    fun toggleEMA(enabled: Boolean) {
        _uiState.update { it.copy(showEMA = enabled) }
    }

    fun toggleRSI(enabled: Boolean) {
        _uiState.update { it.copy(showRSI = enabled) }
    }

    fun syncNotificationPermission(isGranted: Boolean) {
        _uiState.update { it.copy(notificationsEnabled = isGranted) }
    }

    /**
     * When showBanner is false the current banner is kept as it is, so a silent permission sync
     * does not clear another message.
     */
    fun toggleNotifications(enabled: Boolean, showBanner: Boolean = false) {
        _uiState.update { current ->
            current.copy(
                notificationsEnabled = enabled,
                notificationBannerMessage = if (showBanner) {
                    if (enabled) "Push notifications active for all major signals." else "Push notifications paused."
                } else {
                    current.notificationBannerMessage
                }
            )
        }
    }

    fun setSignalFilter(filter: String) {
        _uiState.update { it.copy(signalFilter = filter) }
    }

    fun dismissAiDialog() {
        _uiState.update { it.copy(aiAnalysisDialogText = null) }
    }

    fun dismissNotificationBanner() {
        _uiState.update { it.copy(notificationBannerMessage = null) }
    }

    // ==========================================
    // BYOK API KEY OPERATIONS
    // ==========================================
    fun openByokDialog() {
        // The dialog flags below only toggle visibility; their content and actions live in the
        // other methods.
        _uiState.update { it.copy(showByokDialog = true) }
    }

    fun closeByokDialog() {
        _uiState.update { it.copy(showByokDialog = false) }
    }

    /**
     * The manager is read again here rather than trusted from earlier state, so clearing the key
     * shows "BYOK Key cleared." and setting one names the chosen model.
     */
    fun onByokKeyUpdated() {
        _uiState.update {
            it.copy(
                isByokActive = byokKeyManager.isConfigured,
                byokModel = byokKeyManager.selectedModel,
                notificationBannerMessage = if (byokKeyManager.isConfigured) "⚡ BYOK AI Active: ${byokKeyManager.selectedModel}" else "BYOK Key cleared."
            )
        }
    }

    fun openCopilotDialog() {
        _uiState.update { it.copy(showCopilotDialog = true) }
    }

    fun closeCopilotDialog() {
        _uiState.update { it.copy(showCopilotDialog = false) }
    }

    fun runCopilotScan() {
        viewModelScope.launch {
            // Each call sets the flag and clears it when its own reply arrives; the reply replaces
            // any earlier copilotResponse.
            _uiState.update { it.copy(isProcessingCopilot = true) }
            val allPairs = _uiState.value.pairs
            // The pair list is read after the flag is set, so the scan sees the prices of that
            // moment.
            val scanResult = geminiAiService.scanMarketOpportunities(allPairs)
            _uiState.update { it.copy(isProcessingCopilot = false, copilotResponse = scanResult) }
        }
    }

    fun askCopilot(question: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isProcessingCopilot = true) }
            val allPairs = _uiState.value.pairs
            // The question goes to the service together with the current pair list.
            val response = geminiAiService.askCopilot(question, allPairs)
            _uiState.update { it.copy(isProcessingCopilot = false, copilotResponse = response) }
        }
    }

    fun auditSignalWithAI(signal: TradeSignal) {
        viewModelScope.launch {
            _uiState.update { it.copy(isAnalyzingWithAI = true) }
            // The signal is matched to a pair by displayName; if none matches, null is passed to
            // the service.
            val pair = _uiState.value.pairs.find { it.displayName == signal.pair }
            // The chart's current candles are passed exactly as they are.
            val candles = _uiState.value.candles
            val audit = geminiAiService.auditTradeSignal(signal, pair, candles)
            // The model name is read when the audit returns, so it reflects the key manager's
            // setting at that moment.
            _uiState.update { 
                it.copy(
                    isAnalyzingWithAI = false, 
                    aiAnalysisDialogText = audit,
                    aiAnalysisModelName = byokKeyManager.selectedModel
                ) 
            }
        }
    }

    fun analyzePairWithAI(pair: ForexPair) {
        viewModelScope.launch {
            _uiState.update { it.copy(isAnalyzingWithAI = true) }
            // Reuses the chart only for the selected pair. Any other pair gets live candles, or
            // generated ones when the fetch returns null. The timeframe is the candles' own, even
            // if another is picked during the fetch.
            val timeframe = _uiState.value.selectedTimeframe
            // The isNotEmpty check makes an empty chart fall through to a fetch, even for the
            // selected pair.
            val candles = if (pair.id == _uiState.value.selectedPair?.id && _uiState.value.candles.isNotEmpty()) {
                _uiState.value.candles
            } else {
                liveMarketService.fetchLiveCandles(pair.displayName, timeframe)
                    ?: ForexMarketEngine.generateCandles(pair.displayName, timeframe, currentPriceOverride = pair.currentPrice)
            }
            
            // Generate standard signal for the analysis engine
            val generatedSignal = InstitutionalSignalEngine.analyzeAndGenerateSignal(pair, candles, timeframe)
            
            // Run Copilot Audit to explain it
            val audit = geminiAiService.auditTradeSignal(generatedSignal, pair, candles)
            
            // The generated signal is not stored; only the audit text reaches the dialog.
            _uiState.update { 
                it.copy(
                    isAnalyzingWithAI = false, 
                    aiAnalysisDialogText = audit,
                    aiAnalysisModelName = byokKeyManager.selectedModel
                ) 
            }
        }
    }

    /**
     * The context is needed only to post the notification; the pair list must not be empty for
     * either selection path.
     */
    fun triggerNewSignal(context: Context, pairOverride: String? = null) {
        viewModelScope.launch {
            _uiState.update { it.copy(isGeneratingSignal = true) }
            
            val pairs = _uiState.value.pairs
            // An override that matches no displayName falls back to the first pair; with no
            // override, random.nextInt(size) picks any index from 0 to size-1.
            val targetPair = if (pairOverride != null) {
                pairs.firstOrNull { it.displayName == pairOverride } ?: pairs.first()
            } else {
                pairs[random.nextInt(pairs.size)]
            }

            // Close any active signals for this pair before creating a new one
            val activeForPair = _uiState.value.activeSignals.filter { it.pair == targetPair.displayName }
            // Each earlier active signal on this pair is marked CLOSED before the new one is
            // stored, so at most one signal per pair remains active once these updates are
            // collected.
            activeForPair.forEach {
                repository.updateSignal(it.copy(status = SignalStatus.CLOSED, closedTimestamp = System.currentTimeMillis()))
            }

            // Use live candles if available
            val timeframe = _uiState.value.selectedTimeframe
            // The timeframe is read before the fetch so the signal is labelled with the timeframe
            // its candles came from.
            val liveCandles = if (targetPair.id == _uiState.value.selectedPair?.id && _uiState.value.candles.isNotEmpty()) {
                _uiState.value.candles
            } else {
                liveMarketService.fetchLiveCandles(targetPair.displayName, timeframe)
                    ?: ForexMarketEngine.generateCandles(targetPair.displayName, timeframe, currentPriceOverride = targetPair.currentPrice)
            }
            
            // On-screen candles are reused only when targetPair is the selected pair. Otherwise a
            // live fetch is made, and generated candles are used if that fetch returns null. The
            // signal takes the candles' timeframe, even if another is picked during the fetch.
            val calculatedSignal = InstitutionalSignalEngine.analyzeAndGenerateSignal(
                targetPair, 
                liveCandles, 
                timeframe
            )

            // The repository returns the stored row id, which is copied into the signal so the
            // notification carries it.
            val id = repository.insertSignal(calculatedSignal)
            val finalSignal = calculatedSignal.copy(id = id)

            // Dispatch real notification if enabled
            if (_uiState.value.notificationsEnabled) {
                // notificationsEnabled is read when the signal is ready, not when the request
                // started.
                ForexNotificationHelper.sendTradeSignalNotification(context, finalSignal)
            }

            // For example, a banner could read "🚨 New Institutional Signal: EUR/USD (BUY) [82%
            // Conf]", built from the stored signal's fields.
            _uiState.update { 
                it.copy(
                    isGeneratingSignal = false,
                    notificationBannerMessage = "🚨 New Institutional Signal: ${finalSignal.pair} (${finalSignal.action}) [${finalSignal.confidence}% Conf]"
                ) 
            }
        }
    }

    /**
     * The repository receives the negated flag, so the caller passes the value it currently shows.
     */
    fun toggleFavorite(signalId: Long, currentFav: Boolean) {
        viewModelScope.launch {
            repository.toggleFavorite(signalId, !currentFav)
        }
    }

    /**
     * Counts ticks since the loop started and is only changed by that loop; candle rolls and price
     * refreshes key off its remainders.
     */
    private var candleTickCounter = 0

    private fun startLivePriceSimulation() {
        viewModelScope.launch {
            while (true) {
                // Each tick waits before doing anything, so the first update comes 1.2 s after
                // start.
                delay(1200) // 1.2-second tick rate

                // Every 28th tick rolls a new candle, 28 × 1.2 s = 33.6 s; the live refresh below
                // runs every 20th tick, so both happen together every 140 ticks.
                candleTickCounter++
                val isNewCandle = (candleTickCounter % 28 == 0) // every ~34 seconds we form a new candle step in the chart

                _uiState.update { state ->
                    // Update pairs with jitter
                    val updatedPairs = state.pairs.map { pair ->
                        val isYenPair = pair.id.contains("JPY")
                        val isCommodity = pair.id.contains("XAU")
                        val isCrypto = pair.id.contains("BTC")

                        // Each pair type has a jitter size, the price rounding and a pip size,
                        // chosen in the same order: BTC, then XAU, then JPY, then everything else.
                        val baseVar = if (isCrypto) 22.0 else if (isCommodity) 0.35 else if (isYenPair) 0.035 else 0.00025
                        // nextDouble() is in [0, 1), so jitter lies in [-0.49, 0.51) × baseVar and
                        // is slightly more likely to rise than fall.
                        val jitter = (random.nextDouble() - 0.49) * baseVar

                        val newPrice = pair.currentPrice + jitter
                        val multiplier = if (isCrypto) 10.0 else if (isCommodity) 100.0 else if (isYenPair) 1000.0 else 100000.0
                        val actualPipFactor = if (isCrypto) 1.0 else if (isCommodity) 0.1 else if (isYenPair) 0.01 else 0.0001

                        // Rounds to 1 decimal for BTC, 2 for XAU, 3 for JPY and 5 otherwise.
                        // Example: EUR/USD at 1.08500 with nextDouble 0.9 gives jitter 0.41 ×
                        // 0.00025 = 0.0001025, so 1.0851025 × 100000 = 108510.25, which rounds to
                        // 1.08510.
                        val rounded = (newPrice * multiplier).roundToInt() / multiplier
                        // Spread is converted from pips to price. With 1.2 pips × 0.0001 =
                        // 0.00012, the price 1.08510 gives a bid of 1.08498 and an ask of 1.08522.
                        val spread = pair.spreadPips * actualPipFactor

                        pair.copy(
                            currentPrice = rounded,
                            bid = (rounded - spread).let { ((it * multiplier).roundToInt() / multiplier) },
                            ask = (rounded + spread).let { ((it * multiplier).roundToInt() / multiplier) }
                        )
                    }

                    // The selection is re-pointed to the jittered copy by id, so the header price
                    // and the candle tick use the same value.
                    val updatedSelectedPair = state.selectedPair?.let { sp ->
                        updatedPairs.firstOrNull { it.id == sp.id } ?: sp
                    }

                    // Update chart candles if we have an active candle list
                    val updatedCandles = if (updatedSelectedPair != null && state.candles.isNotEmpty()) {
                        // The last candle follows the selected pair's new price, and a new candle
                        // starts when isNewCandle is true; an empty chart is left alone.
                        ForexMarketEngine.updateLiveCandleTick(
                            candles = state.candles,
                            pair = updatedSelectedPair.displayName,
                            livePrice = updatedSelectedPair.currentPrice,
                            shouldRollNewCandle = isNewCandle
                        )
                    } else {
                        state.candles
                    }

                    state.copy(
                        pairs = updatedPairs,
                        selectedPair = updatedSelectedPair,
                        candles = updatedCandles
                    )
                }

                // Check ticker trigger targets every tick!
                checkActiveSignalTargets(getApplication<Application>(), _uiState.value.pairs)

                // Refresh real-time ticker prices every 20 ticks (~24 seconds)
                if (candleTickCounter % 20 == 0) {
                    // The refresh runs as a child coroutine, so a slow network call does not delay
                    // the next tick.
                    launch { refreshPrices(this@ForexViewModel) }
                }
            }
        }
    }

    /**
     * Runs once per tick with the freshly jittered prices. Signals are matched to pairs by
     * displayName, and signals whose pair is missing are skipped. The pip sizes here match the
     * tick loop's.
     */
    private fun checkActiveSignalTargets(context: Context, currentPairs: List<ForexPair>) {
        val signals = _uiState.value.activeSignals
        signals.forEach { signal ->
            val currentPair = currentPairs.find { it.displayName == signal.pair } ?: return@forEach
            val currentTick = currentPair.currentPrice
            val targetPipSize = if (currentPair.id.contains("BTC")) 1.0 else if (currentPair.id.contains("XAU")) 0.1 else if (currentPair.id.contains("JPY")) 0.01 else 0.0001

            // The checks run in a fixed order: TP2 first, TP1 only while the signal is still
            // ACTIVE, and then the stop loss. A single tick therefore produces at most one status
            // change per signal.
            if (signal.action == SignalAction.BUY) {
                // Check Bullish Targets
                if (currentTick >= signal.takeProfit2) {
                    // Reached TP2
                    val pips = ((signal.takeProfit2 - signal.entryPrice) / targetPipSize).roundToInt().toDouble()
                    val updated = signal.copy(
                        status = SignalStatus.HIT_TP2,
                        pipsResult = pips,
                        closedTimestamp = System.currentTimeMillis(),
                        exitPrice = signal.takeProfit2
                    )
                    // The write and the notification run in their own coroutine, so the tick is
                    // not delayed; the notification flag is checked when that coroutine runs.
                    viewModelScope.launch {
                        repository.updateSignal(updated)
                        if (_uiState.value.notificationsEnabled) {
                            ForexNotificationHelper.sendTradeSignalNotification(context, updated)
                        }
                    }
                } else if (currentTick >= signal.takeProfit1 && signal.status == SignalStatus.ACTIVE) {
                    // Reached TP1
                    val pips = ((signal.takeProfit1 - signal.entryPrice) / targetPipSize).roundToInt().toDouble()
                    val updated = signal.copy(
                        status = SignalStatus.HIT_TP1,
                        pipsResult = pips,
                        closedTimestamp = System.currentTimeMillis(),
                        exitPrice = signal.takeProfit1
                    )
                    viewModelScope.launch {
                        repository.updateSignal(updated)
                        if (_uiState.value.notificationsEnabled) {
                            ForexNotificationHelper.sendTradeSignalNotification(context, updated)
                        }
                    }
                } else if (currentTick <= signal.stopLoss) {
                    // Reached SL
                    val pips = -((signal.entryPrice - signal.stopLoss) / targetPipSize).roundToInt().toDouble()
                    val updated = signal.copy(
                        status = SignalStatus.HIT_SL,
                        pipsResult = pips,
                        closedTimestamp = System.currentTimeMillis(),
                        exitPrice = signal.stopLoss
                    )
                    // Stop-loss hits are stored without a notification, in both the BUY and the
                    // SELL branch.
                    viewModelScope.launch {
                        repository.updateSignal(updated)
                    }
                }
            } else {
                // Check Bearish Targets (SELL)
                if (currentTick <= signal.takeProfit2) {
                    // Reached TP2
                    val pips = ((signal.entryPrice - signal.takeProfit2) / targetPipSize).roundToInt().toDouble()
                    val updated = signal.copy(
                        status = SignalStatus.HIT_TP2,
                        pipsResult = pips,
                        closedTimestamp = System.currentTimeMillis(),
                        exitPrice = signal.takeProfit2
                    )
                    viewModelScope.launch {
                        repository.updateSignal(updated)
                        if (_uiState.value.notificationsEnabled) {
                            ForexNotificationHelper.sendTradeSignalNotification(context, updated)
                        }
                    }
                } else if (currentTick <= signal.takeProfit1 && signal.status == SignalStatus.ACTIVE) {
                    // Reached TP1
                    val pips = ((signal.entryPrice - signal.takeProfit1) / targetPipSize).roundToInt().toDouble()
                    val updated = signal.copy(
                        status = SignalStatus.HIT_TP1,
                        pipsResult = pips,
                        closedTimestamp = System.currentTimeMillis(),
                        exitPrice = signal.takeProfit1
                    )
                    viewModelScope.launch {
                        repository.updateSignal(updated)
                        if (_uiState.value.notificationsEnabled) {
                            ForexNotificationHelper.sendTradeSignalNotification(context, updated)
                        }
                    }
                } else if (currentTick >= signal.stopLoss) {
                    // Reached SL
                    val pips = -((signal.stopLoss - signal.entryPrice) / targetPipSize).roundToInt().toDouble()
                    val updated = signal.copy(
                        status = SignalStatus.HIT_SL,
                        pipsResult = pips,
                        closedTimestamp = System.currentTimeMillis(),
                        exitPrice = signal.stopLoss
                    )
                    viewModelScope.launch {
                        repository.updateSignal(updated)
                    }
                }
            }
        }
    }

    // ==========================================
    // LICENSE & TRIAL ENGINE CONTROLLER
    // ==========================================
    fun checkLicenseAndTrial() {
        // Which check runs depends on isActivated as read right now. Either way, the state shown
        // is whatever the manager reports after its check.
        viewModelScope.launch {
            val isActivated = licenseManager.isActivated
            if (!isActivated) {
                // Not activated: evaluate the trial, then publish the state it cached
                licenseManager.checkTrial()
                _uiState.update { it.copy(licenseState = licenseManager.getCurrentLicenseState()) }
            } else {
                // Activated: verify the stored license, then publish its state
                licenseManager.verify()
                _uiState.update { it.copy(licenseState = licenseManager.getCurrentLicenseState()) }
            }
        }
    }

    fun retryInitialHandshake() {
        viewModelScope.launch {
            _uiState.update { 
                it.copy(licenseActionError = null, isLicenseActionLoading = true)
            }
            // The returned status is used for the error text only when it says a handshake is
            // still required.
            val trialStatus = licenseManager.checkTrial()
            _uiState.update {
                it.copy(
                    licenseState = licenseManager.getCurrentLicenseState(),
                    licenseActionError = if (trialStatus.isHandshakeRequired) trialStatus.message else null,
                    isLicenseActionLoading = false
                )
            }
        }
    }

    fun activateLicense(key: String) {
        viewModelScope.launch {
            _uiState.update { 
                it.copy(licenseActionError = null, isLicenseActionLoading = true)
            }
            // On success the Result carries the message for the banner and the activation dialog
            // closes. On failure the dialog stays open with the error text.
            val result = licenseManager.activate(key)
            if (result.isSuccess) {
                val message = result.getOrNull()
                _uiState.update { 
                    it.copy(
                        notificationBannerMessage = "🎉 $message",
                        licenseState = licenseManager.getCurrentLicenseState(),
                        showLicenseActivationDialog = false,
                        licenseActionError = null,
                        isLicenseActionLoading = false
                    )
                }
            } else {
                // The exception's localized message is shown, with a fixed fallback when there is
                // none.
                val error = result.exceptionOrNull()?.localizedMessage ?: "Activation failed."
                _uiState.update { 
                    it.copy(licenseActionError = error, isLicenseActionLoading = false)
                }
            }
        }
    }

    fun deactivateLicense() {
        viewModelScope.launch {
            _uiState.update { 
                it.copy(isLicenseActionLoading = true)
            }
            licenseManager.deactivate()
            _uiState.update { 
                it.copy(
                    licenseState = licenseManager.getCurrentLicenseState(),
                    showLicenseStatusDialog = false,
                    notificationBannerMessage = "Device unlinked. License returned to unactivated state.",
                    isLicenseActionLoading = false
                )
            }
            // Starts a fresh check after the unlink has been published, so the trial path is taken
            // if the manager now reports the device as not activated.
            checkLicenseAndTrial() // Run the trial check again
        }
    }

    fun checkForAppUpdates(manual: Boolean = false) {
        viewModelScope.launch {
            _uiState.update { it.copy(isCheckingUpdate = true) }
            // A null result counts as "no update": the dialog stays hidden.
            val update = licenseManager.checkUpdate()
            _uiState.update { state ->
                state.copy(
                    isCheckingUpdate = false,
                    updateInfo = update,
                    showUpdateDialog = update?.isUpdateAvailable ?: false,
                    // Only a manual check without an available update shows the banner
                    notificationBannerMessage = if (manual && (update == null || !update.isUpdateAvailable)) {
                        "Forex Signals is up to date (v1.0.0)."
                    } else {
                        // An automatic check, or one that finds an update, keeps the current
                        // banner.
                        state.notificationBannerMessage
                    }
                )
            }
        }
    }

    fun openLicenseActivationDialog() {
        // Opening or closing the activation dialog clears any error from an earlier attempt.
        _uiState.update { it.copy(showLicenseActivationDialog = true, licenseActionError = null) }
    }

    fun closeLicenseActivationDialog() {
        _uiState.update { it.copy(showLicenseActivationDialog = false, licenseActionError = null) }
    }

    fun openLicenseStatusDialog() {
        _uiState.update { it.copy(showLicenseStatusDialog = true) }
    }

    fun closeLicenseStatusDialog() {
        _uiState.update { it.copy(showLicenseStatusDialog = false) }
    }

    fun dismissUpdateDialog() {
        _uiState.update { it.copy(showUpdateDialog = false) }
    }

    /**
     * Only hides the banner in the current state; nothing here stores the choice.
     */
    fun dismissTrialBanner() {
        _uiState.update { it.copy(showTrialBanner = false) }
    }
}
