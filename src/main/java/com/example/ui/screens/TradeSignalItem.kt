/*
 * Draws the trade signal at a lazy list index as a TradeSignalCard. It wires in three remembered
 * handlers built from the view model, one each for the action, the favorite toggle and the chart
 * view.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.model.TradeSignal
import com.example.ui.ForexViewModel
import com.example.ui.components.TradeSignalCard

internal class TradeSignalItem(
    private val items: List<TradeSignal>,
    private val viewModel: ForexViewModel,
    private val onNavigateToChart: (TradeSignal) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val signal = items[index]
        val onAction = remember(viewModel) { TradeSignalAction(viewModel) }
        val onToggleFavorite = remember(viewModel) { TradeSignalFavoriteToggle(viewModel) }
        // Unlike the two handlers above, this one also captures the signal and the navigation
        // callback. It is therefore keyed on both as well, so it is rebuilt whenever either of
        // them changes.
        val onViewChart = remember(viewModel, signal, onNavigateToChart) {
            TradeSignalChart(viewModel, signal, onNavigateToChart)
        }
        TradeSignalCard(
            signal = signal,
            onAction = onAction,
            onToggleFavorite = onToggleFavorite,
            onViewChart = onViewChart
        )
    }
}
