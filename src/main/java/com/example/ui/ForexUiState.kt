/*
 * Holds everything the forex screen shows as one immutable record: market data, chart and filter
 * settings, AI request progress and results, and license and update status. Every property is a
 * val with a default, so a no-argument instance describes the starting screen, and a change means
 * building a new instance, for example through the generated copy().
 */
package com.example.ui

import com.example.data.model.CandleStick
import com.example.data.model.ForexNews
import com.example.data.model.ForexPair
import com.example.data.model.PerformanceMetrics
import com.example.data.model.TradeSignal
import com.example.license.AppUpdateInfo
import com.example.license.LicenseState

/**
 * Nullable fields such as selectedPair, performanceMetrics, copilotResponse and updateInfo default
 * to null. Every show*Dialog flag and every loading flag starts false, while notificationsEnabled,
 * showEMA, showRSI and showTrialBanner start true.
 */
data class ForexUiState(
    val pairs: List<ForexPair> = emptyList(),
    val selectedPair: ForexPair? = null,
    val selectedTimeframe: String = "1H",
    val candles: List<CandleStick> = emptyList(),
    val activeSignals: List<TradeSignal> = emptyList(),
    val historicalSignals: List<TradeSignal> = emptyList(),
    val allNews: List<ForexNews> = emptyList(),
    val performanceMetrics: PerformanceMetrics? = null,
    
    val notificationsEnabled: Boolean = true,
    val showEMA: Boolean = true,
    val showRSI: Boolean = true,
    val signalFilter: String = "ALL",
    
    val isGeneratingSignal: Boolean = false,
    val aiAnalysisDialogText: String? = null,
    val aiAnalysisModelName: String = "Gemini 3.5 Flash",
    val isAnalyzingWithAI: Boolean = false,
    
    val notificationBannerMessage: String? = null,

    val isByokActive: Boolean = false,
    val byokModel: String = "gemini-3.5-flash",
    val showByokDialog: Boolean = false,

    val showCopilotDialog: Boolean = false,
    val isProcessingCopilot: Boolean = false,
    val copilotResponse: String? = null,

    val licenseState: LicenseState = LicenseState(),
    val deviceId: String = "",
    val deviceModel: String = "",
    val showLicenseActivationDialog: Boolean = false,
    val showLicenseStatusDialog: Boolean = false,
    val updateInfo: AppUpdateInfo? = null,
    val isCheckingUpdate: Boolean = false,
    val showUpdateDialog: Boolean = false,
    val showTrialBanner: Boolean = true,
    val licenseActionError: String? = null,
    val isLicenseActionLoading: Boolean = false
)
