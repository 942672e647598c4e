/*
 * Renders the app's root screen from a single state stream, and picks one of three layouts in
 * priority order. If a first handshake is required it shows the handshake screen. If the license
 * has expired without activation it shows a lockout screen. Otherwise it shows the main tabbed
 * shell. Every button and dialog callback only forwards to the view model, and the view model
 * answers by changing flags in uiState. Those flags then decide which overlays are composed on the
 * next recomposition. The selected tab is the one piece of state held here rather than in the view
 * model.
 */
package com.example.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.AiCopilotDialog
import com.example.ui.components.AiTradeAuditDialog
import com.example.ui.components.ByokSettingsDialog
import com.example.ui.license.HardLockoutScreen
import com.example.ui.license.InAppUpdateDialog
import com.example.ui.license.InitialHandshakeScreen
import com.example.ui.license.LicenseActivationDialog
import com.example.ui.license.LicenseStatusDialog
import com.example.ui.license.TrialStartupBanner
import com.example.ui.screens.ChartsScreen
import com.example.ui.screens.MarketsScreen
import com.example.ui.screens.NewsScreen
import com.example.ui.screens.PerformanceDashboardScreen
import com.example.ui.screens.SignalsScreen
import com.example.ui.theme.accentGold
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.bullishGreenAlpha
import com.example.ui.theme.darkBackground
import com.example.ui.theme.darkSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Gets all its data from viewModel. Its only local state is the selected tab, and the only local
 * transitions are tab switches from the navigation bar, the signals screen and the markets screen.
 */
@Composable
fun ForexApp(viewModel: ForexViewModel, modifier: Modifier = Modifier) {
    // Collecting the flow recomposes this function on every new state emission. Each branch below
    // reads the latest snapshot, so a license change can move the user between the gate screens
    // and the main UI with no explicit navigation.
    val uiState by viewModel.uiState.collectAsState()
    // This is created before the early returns below, so the remembered slot stays in the same
    // place whatever branch runs. The chosen tab is kept while a gate screen is showing, but it
    // starts at SIGNALS whenever ForexApp enters composition fresh.
    var selectedTab by remember { mutableStateOf(ForexTab.SIGNALS) }
    // Read here, not inside the click lambda, because composition locals can only be read during
    // composition. The manual-scan action in the top bar uses it.
    val context = LocalContext.current

    // Licensing gate: the handshake and lockout screens replace the main UI
    if (uiState.licenseState.isHandshakeRequired) {
        // Checked first, so a pending handshake outranks both the lockout and the main UI, even
        // when the expiry flags are also set.
        InitialHandshakeScreen(
            deviceId = uiState.deviceId,
            deviceModel = uiState.deviceModel,
            isHandshakeLoading = uiState.isLicenseActionLoading,
            handshakeError = uiState.licenseActionError,
            onRetryHandshake = { viewModel.retryInitialHandshake() },
            onOpenActivationDialog = { viewModel.openLicenseActivationDialog() }
        )

        // Render activation dialog over the handshake screen
        if (uiState.showLicenseActivationDialog) {
            // Uses the same activation flags and callbacks as the copies under the lockout screen
            // and the main UI. Opening it from here only sets showLicenseActivationDialog; this
            // branch then composes it on the next pass.
            LicenseActivationDialog(
                isValidating = uiState.isLicenseActionLoading,
                errorMessage = uiState.licenseActionError,
                onDismiss = { viewModel.closeLicenseActivationDialog() },
                onActivate = { key -> viewModel.activateLicense(key) }
            )
        }
        // Returning skips the Scaffold completely. While the handshake is pending, the copilot,
        // BYOK, status and update dialogs are never composed, even if their flags are true.
        return
    }

    // Lockout needs both conditions. For example, isExpired=true with isActivated=false gives the
    // lockout screen. isExpired=true with isActivated=true falls through to the main UI.
    if (uiState.licenseState.isExpired && !uiState.licenseState.isActivated) {
        // Unlike the handshake screen, this one has no retry or loading inputs. Activation is its
        // only way out.
        HardLockoutScreen(
            deviceId = uiState.deviceId,
            deviceModel = uiState.deviceModel,
            onOpenActivationDialog = { viewModel.openLicenseActivationDialog() }
        )

        // Render activation dialog over the hard-lockout screen
        if (uiState.showLicenseActivationDialog) {
            LicenseActivationDialog(
                isValidating = uiState.isLicenseActionLoading,
                errorMessage = uiState.licenseActionError,
                onDismiss = { viewModel.closeLicenseActivationDialog() },
                onActivate = { key -> viewModel.activateLicense(key) }
            )
        }
        // Same early exit as the handshake branch, so none of the main UI's overlays can show
        // while locked out.
        return
    }

    // Reached only when neither gate applies. The top bar, bottom bar and content below all read
    // the same uiState snapshot.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A decorative round badge behind the sensor icon, with a translucent fill
                        // and a solid outline. It has no click or state behaviour.
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .background(bullishGreenAlpha, CircleShape)
                                .border(1.dp, bullishGreen, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Sensors,
                                contentDescription = null,
                                tint = bullishGreen,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                        // Stacks the title row with the status badge above the live-data line.
                        // Both rows set softWrap off and maxLines to 1 so the app bar height stays
                        // fixed.
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "Forex Signals",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Black,
                                    color = textPrimary,
                                    softWrap = false,
                                    maxLines = 1
                                )
                                // Separates the title from the license badge. The badge itself is
                                // clickable and opens the license status dialog through the view
                                // model.
                                Spacer(Modifier.width(6.dp))
                                // Trial / license status badge, opens the license status dialog
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(
                                            if (uiState.licenseState.isActivated) bullishGreen.copy(alpha = 0.2f)
                                            else accentGold.copy(alpha = 0.2f)
                                        )
                                        .clickable { viewModel.openLicenseStatusDialog() }
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Activated licenses show the tier string in green. Otherwise
                                    // the badge shows the trial countdown in gold, for example
                                    // trialDaysLeft=3 gives "TRIAL 3D". The badge background uses
                                    // the same activation test, so text colour and background
                                    // never disagree.
                                    Text(
                                        text = if (uiState.licenseState.isActivated) uiState.licenseState.tier else "TRIAL ${uiState.licenseState.trialDaysLeft}D",
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = if (uiState.licenseState.isActivated) bullishGreen else accentGold,
                                        softWrap = false,
                                        maxLines = 1
                                    )
                                }
                            }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(6.dp)
                                        .background(bullishGreen, CircleShape)
                                )
                                // This text is a fixed literal. It is not computed from the number
                                // of pairs in uiState.
                                Text(
                                    text = "LIVE MARKET DATA • 10 PAIRS",
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 9.sp,
                                    color = textSecondary,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                },
                actions = {
                    // Manual scan button
                    IconButton(onClick = { viewModel.triggerNewSignal(context) }) {
                        // The click handler passes the context captured at the top of the function
                        // into triggerNewSignal.
                        Icon(
                            imageVector = Icons.Default.PlayCircle,
                            contentDescription = "Manual Scan",
                            tint = bullishGreen
                        )
                    }
                    // AI Copilot dialog button
                    IconButton(onClick = { viewModel.openCopilotDialog() }) {
                        // The click only sets the copilot flag in the view model. The dialog
                        // itself is composed further down when showCopilotDialog turns true.
                        Icon(
                            imageVector = Icons.Default.AutoAwesome,
                            contentDescription = "AI Copilot",
                            tint = accentGold
                        )
                    }
                    // BYOK settings key icon
                    IconButton(onClick = { viewModel.openByokDialog() }) {
                        // Aligning to TopEnd puts the optional status dot over the icon's upper
                        // right corner instead of beside it.
                        Box(contentAlignment = Alignment.TopEnd) {
                            // Green tint marks an active BYOK key and gold marks none. The dot
                            // below repeats the same signal.
                            Icon(
                                imageVector = Icons.Default.Key,
                                contentDescription = "BYOK AI Settings",
                                tint = if (uiState.isByokActive) bullishGreen else accentGold
                            )
                            // The dot's dark-surface border separates it from the green icon it
                            // overlaps.
                            if (uiState.isByokActive) {
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .background(bullishGreen, CircleShape)
                                        .border(1.dp, darkSurface, CircleShape)
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = darkSurface,
                    titleContentColor = textPrimary
                )
            )
        },
        bottomBar = {
            NavigationBar(
                containerColor = darkSurface,
                contentColor = textPrimary,
                tonalElevation = 8.dp
            ) {
                // The bar shows one item per enum entry, in declaration order. Adding a ForexTab
                // entry also needs a matching branch in the when below, or the when stops being
                // exhaustive.
                ForexTab.entries.forEach { tab ->
                    val isSelected = selectedTab == tab
                    // Selection is decided only by comparing with the local selectedTab. Clicking
                    // writes straight to that state and makes no view model call.
                    NavigationBarItem(
                        selected = isSelected,
                        onClick = { selectedTab = tab },
                        icon = {
                            Icon(
                                imageVector = tab.icon,
                                contentDescription = tab.title
                            )
                        },
                        label = {
                            Text(
                                text = tab.title,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                fontSize = 11.sp
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = bullishGreen,
                            selectedTextColor = bullishGreen,
                            indicatorColor = bullishGreenAlpha,
                            unselectedIconColor = textMuted,
                            unselectedTextColor = textMuted
                        )
                    )
                }
            }
        },
        containerColor = darkBackground
    ) { innerPadding ->
        // Main Layout Frame
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Startup trial banner (if trial is running and not activated)
            if (!uiState.licenseState.isActivated && uiState.licenseState.trialActive && uiState.showTrialBanner) {
                // Shown only when all three hold: not activated, trial running and banner not
                // dismissed. Dismissing goes through the view model, so the banner stays hidden
                // across recompositions for as long as showTrialBanner stays false.
                TrialStartupBanner(
                    trialDaysLeft = uiState.licenseState.trialDaysLeft,
                    onActivateClick = { viewModel.openLicenseActivationDialog() },
                    onDismiss = { viewModel.dismissTrialBanner() }
                )
            }

            // Animated tab transitions container
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Keyed on selectedTab. A tab change cross-fades the old and new screens, and both
                // are composed briefly during the fade. The lambda must use targetTab, not
                // selectedTab, so the outgoing screen keeps drawing its own content.
                AnimatedContent(
                    targetState = selectedTab,
                    transitionSpec = {
                        fadeIn() togetherWith fadeOut()
                    },
                    label = "TabContent"
                ) { targetTab ->
                    when (targetTab) {
                        // The only tab whose chart callback also picks a pair.
                        ForexTab.SIGNALS -> {
                            // onViewChart selects the pair by name before switching tabs, so
                            // ChartsScreen first composes with the chosen pair already in state.
                            SignalsScreen(
                                uiState = uiState,
                                model = viewModel,
                                onViewChart = { pairName ->
                                    viewModel.selectPairByName(pairName)
                                    selectedTab = ForexTab.CHARTS
                                }
                            )
                        }
                        // Takes only the shared state and view model, so the pair it shows is
                        // whatever was last selected there.
                        ForexTab.CHARTS -> {
                            // The parameter is named viewModel here, while the other screens use
                            // model.
                            ChartsScreen(uiState = uiState, viewModel = viewModel)
                        }
                        // Unlike the signals branch, this tab's chart callback does not call
                        // selectPairByName.
                        ForexTab.MARKETS -> {
                            // Its onViewChart callback only switches the tab to CHARTS.
                            MarketsScreen(
                                uiState = uiState,
                                model = viewModel,
                                onViewChart = { selectedTab = ForexTab.CHARTS }
                            )
                        }
                        // Gets the shared state and view model and no navigation callback, so it
                        // cannot switch tabs itself.
                        ForexTab.NEWS -> {
                            // Takes the same two arguments as the dashboard screen below.
                            NewsScreen(
                                uiState = uiState,
                                model = viewModel
                            )
                        }
                        // Like the news tab, it gets no navigation callback.
                        ForexTab.DASHBOARD -> {
                            // Reads from the same uiState as the other tabs, so its figures update
                            // with each state emission.
                            PerformanceDashboardScreen(
                                uiState = uiState,
                                model = viewModel
                            )
                        }
                    }
                }

                // AI analysis result dialog
                uiState.aiAnalysisDialogText?.let { analysis ->
                    AiTradeAuditDialog(
                        analysisText = analysis,
                        modelName = uiState.aiAnalysisModelName,
                        onDismiss = { viewModel.dismissAiDialog() },
                        onOpenByok = { viewModel.openByokDialog() }
                    )
                }

                // Render our BYOK Key Settings Dialog Overlay
                if (uiState.showByokDialog) {
                    // Gets the view model's key manager object directly, so the dialog can work
                    // with the key itself. onKeyUpdated lets the view model refresh state such as
                    // isByokActive afterwards.
                    ByokSettingsDialog(
                        byokKeyManager = viewModel.byokKeyManager,
                        onDismiss = { viewModel.closeByokDialog() },
                        onKeyUpdated = { viewModel.onByokKeyUpdated() }
                    )
                }

                // AI Copilot dialog
                if (uiState.showCopilotDialog) {
                    // modelName comes from byokModel, the same field that backs the BYOK settings.
                    // Any of the copilot's settings actions reopens the BYOK dialog through the
                    // view model.
                    AiCopilotDialog(
                        modelName = uiState.byokModel,
                        isProcessing = uiState.isProcessingCopilot,
                        copilotResponse = uiState.copilotResponse,
                        onDismiss = { viewModel.closeCopilotDialog() },
                        onRunScanner = { viewModel.runCopilotScan() },
                        onSendQuery = { q -> viewModel.askCopilot(q) },
                        onOpenSettings = { viewModel.openByokDialog() }
                    )
                }

                // License activation dialog over the main UI
                if (uiState.showLicenseActivationDialog) {
                    // This is the third copy of the activation dialog. The early returns above
                    // make the three branches exclusive, so at most one copy is composed at a
                    // time.
                    LicenseActivationDialog(
                        isValidating = uiState.isLicenseActionLoading,
                        errorMessage = uiState.licenseActionError,
                        onDismiss = { viewModel.closeLicenseActivationDialog() },
                        onActivate = { key -> viewModel.activateLicense(key) }
                    )
                }

                // Render License Status dialog
                if (uiState.showLicenseStatusDialog) {
                    // Receives device identity and update-check progress along with the license,
                    // so the view model must keep those fields current while the dialog is open.
                    LicenseStatusDialog(
                        licenseState = uiState.licenseState,
                        deviceId = uiState.deviceId,
                        deviceModel = uiState.deviceModel,
                        isCheckingUpdate = uiState.isCheckingUpdate,
                        onDismiss = { viewModel.closeLicenseStatusDialog() },
                        onCheckUpdate = { viewModel.checkForAppUpdates(true) },
                        onOpenActivationDialog = {
                            viewModel.closeLicenseStatusDialog()
                            viewModel.openLicenseActivationDialog()
                        },
                        onDeactivate = { viewModel.deactivateLicense() }
                    )
                }

                // Render In-App Update Dialog
                if (uiState.showUpdateDialog && uiState.updateInfo != null) {
                    // The !! only runs after the non-null check in the condition above, which
                    // reads the same uiState snapshot. Both showUpdateDialog and updateInfo must
                    // be set for this dialog to appear.
                    InAppUpdateDialog(
                        updateInfo = uiState.updateInfo!!,
                        onDismiss = { viewModel.dismissUpdateDialog() }
                    )
                }
            }
        }
    }
}
