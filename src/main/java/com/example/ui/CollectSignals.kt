/*
 * Suspends while the repository's signal flow runs, passing each list to a SignalCollector.
 */
package com.example.ui

internal suspend fun collectSignals(viewModel: ForexViewModel) {
    viewModel.repository.allSignals.collect(SignalCollector(viewModel))
}
