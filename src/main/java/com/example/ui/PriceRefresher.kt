/*
 * Reprices the current pairs through the live market service and swaps them into the UI state,
 * re-pointing the selection; any exception leaves the state unchanged.
 */
package com.example.ui

import kotlinx.coroutines.flow.update

internal suspend fun refreshPrices(viewModel: ForexViewModel) {
    try {
        val currentPairs = viewModel._uiState.value.pairs
        val livePairs = viewModel.liveMarketService.updateAllPairs(currentPairs)
        
        viewModel._uiState.update { currentState ->
            // Match and update the selected chart pair
            val updatedSelected = if (currentState.selectedPair != null) {
                // Matched by id, so a selection missing from the live list keeps its old object
                // and prices.
                livePairs.find { it.id == currentState.selectedPair.id } ?: currentState.selectedPair
            } else {
                null
            }
            currentState.copy(
                pairs = livePairs,
                selectedPair = updatedSelected
            )
        }
    } catch (e: Exception) {
        // Ignore exceptions during price updates
    }
}
