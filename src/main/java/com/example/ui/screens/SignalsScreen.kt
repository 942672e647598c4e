/*
 * Shows the active trade signals from uiState in one lazy list, filtered by the string id in
 * uiState.signalFilter. Above them come an optional notification banner, an alerts switch and a
 * row of filter chips. Filtering runs here on every recomposition. The switch, the banner's close
 * button and the filter all call ForexViewModel, so any change returns as a new uiState. Each
 * small callback class at the end wraps one view-model call or the chart navigation callback,
 * binding its target at construction so invoke needs no extra arguments.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.SignalAction
import com.example.data.model.TradeSignal
import com.example.ui.ForexUiState
import com.example.ui.ForexViewModel
import com.example.ui.theme.accentGold
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkBackground
import com.example.ui.theme.darkSurface
import com.example.ui.theme.darkSurfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

@Composable
fun SignalsScreen(
    uiState: ForexUiState,
    model: ForexViewModel,
    onViewChart: (String) -> Unit
) {
    // Each pair holds an id that is matched against uiState.signalFilter, and the label shown on
    // its chip.
    val filters = listOf("ALL" to "All", "BUY" to "Buy", "SELL" to "Sell", "FAVORITES" to "★ Favorites")
    // Any id other than BUY, SELL or FAVORITES, ALL included, falls to the else branch and shows
    // every active signal; FAVORITES with nothing starred gives an empty list.
    val signals = when (uiState.signalFilter) {
        "BUY" -> uiState.activeSignals.filter { it.action == SignalAction.BUY }
        "SELL" -> uiState.activeSignals.filter { it.action == SignalAction.SELL }
        "FAVORITES" -> uiState.activeSignals.filter { it.isFavorite }
        else -> uiState.activeSignals
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(darkBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The banner item exists only while a message is set; the close button goes through the
        // view model, and the banner disappears only once that message becomes null.
        uiState.notificationBannerMessage?.let { message ->
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(accentGold.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.NotificationsActive, null, Modifier.size(16.dp), tint = accentGold)
                    Text(message, color = textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                    IconButton(onClick = model::dismissNotificationBanner) {
                        Icon(Icons.Default.Close, contentDescription = "Dismiss", tint = textSecondary)
                    }
                }
            }
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Signal Alerts", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The switch shows the flag from uiState, not local state, so it flips only after
                // the view model updates notificationsEnabled; every toggle from here passes
                // showBanner = true.
                Switch(
                    checked = uiState.notificationsEnabled,
                    onCheckedChange = { model.toggleNotifications(it, showBanner = true) },
                    colors = SwitchDefaults.colors(checkedTrackColor = bullishGreen, uncheckedTrackColor = darkSurface)
                )
            }
        }
        item {
            LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(filters.size, contentType = ItemContentTypeProvider(NullContentType, filters)) {
                    FilterChipItem(filters, uiState, model).invoke(this, it)
                }
            }
        }
        // The empty message is an extra item, and the signal items below then add nothing because
        // their count is zero.
        if (signals.isEmpty()) {
            item {
                Text(
                    "No active signals for this filter. Tap scan in the top bar to generate one.",
                    color = textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(darkSurfaceElevated, RoundedCornerShape(10.dp))
                        .padding(14.dp)
                )
            }
        }
        // Keys come from each signal's id, so two signals that share an id would make the lazy
        // list throw; onViewChart receives only the pair string of the tapped signal.
        items(
            signals.size,
            key = ItemKeyProvider({ (it as TradeSignal).id }, signals),
            contentType = ItemContentTypeProvider(NullContentType, signals)
        ) { TradeSignalItem(signals, model) { signal -> onViewChart(signal.pair) }.invoke(this, it) }
    }
}

// Sets the signal filter to this chip's id.
internal class SignalFilterClick(private val viewModel: ForexViewModel, private val id: String) : () -> Unit {
    /**
     * Each chip gets its own instance bound to its id, so the click needs no arguments.
     */
    override fun invoke() = viewModel.setSignalFilter(id)
}

@Composable
internal fun SignalFilterLabel(label: String) {
    Text(label, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

// The card's AI Audit button.
internal class TradeSignalAction(private val viewModel: ForexViewModel) : (TradeSignal) -> Unit {
    /**
     * Hands the whole signal to the view model's audit call; nothing is awaited or returned here.
     */
    override fun invoke(signal: TradeSignal) = viewModel.auditSignalWithAI(signal)
}

// The card's favourite star: flips the stored flag.
internal class TradeSignalFavoriteToggle(private val viewModel: ForexViewModel) : (TradeSignal) -> Unit {
    /**
     * Passes the flag as currently shown along with the id, so the view model gets the state from
     * before the tap.
     */
    override fun invoke(signal: TradeSignal) = viewModel.toggleFavorite(signal.id, signal.isFavorite)
}

// The card's Chart button; the caller selects the pair and switches tabs.
internal class TradeSignalChart(
    viewModel: ForexViewModel,
    private val signal: TradeSignal,
    private val onNavigateToChart: (TradeSignal) -> Unit
) : () -> Unit {
    /**
     * Forwards the signal captured at construction, so the button's click needs no argument.
     */
    override fun invoke() = onNavigateToChart(signal)
}
