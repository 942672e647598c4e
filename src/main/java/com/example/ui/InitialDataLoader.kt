package com.example.ui

import com.example.data.model.ForexPair
import kotlinx.coroutines.flow.update

internal suspend fun loadInitialData(
    viewModel: ForexViewModel,
    initialPairs: List<ForexPair>,
    initialSelected: ForexPair
) {
    // Any failure here leaves the state unchanged and skips the news insert, since both come after
    // the fetches.
    try {
        val livePairs = viewModel.liveMarketService.updateAllPairs(initialPairs)
        val liveCandles = viewModel.liveMarketService.fetchLiveCandles(initialSelected.displayName, "1H")
        // Fetches happen before update, because its lambda may rerun if the state changes
        // concurrently.
        viewModel._uiState.update { currentState ->
            // Pick the first pair when nothing is selected, otherwise refresh the selected one if it is still listed
            val updatedSelected = if (currentState.selectedPair == null) {
                livePairs.firstOrNull()
            } else {
                livePairs.find { it.id == currentState.selectedPair.id } ?: currentState.selectedPair
            }
            currentState.copy(
                pairs = livePairs,
                selectedPair = updatedSelected,
                // The candles are the initial pair's 1H ones, so they apply only while that is still
                // the chart.
                candles = if (!liveCandles.isNullOrEmpty() && updatedSelected?.id == initialSelected.id && currentState.selectedTimeframe == "1H") liveCandles else currentState.candles
            )
        }
        // Insert live news
        val liveNews = viewModel.liveMarketService.fetchLiveNews()
        // An empty news result inserts nothing.
        if (liveNews.isNotEmpty()) {
            viewModel.repository.insertNews(liveNews)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
