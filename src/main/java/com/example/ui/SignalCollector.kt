package com.example.ui

import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal
import kotlinx.coroutines.flow.update

internal class SignalCollector(
    private val viewModel: ForexViewModel
) : kotlinx.coroutines.flow.FlowCollector<List<TradeSignal>> {
    override suspend fun emit(value: List<TradeSignal>) {
        // A signal at TP1 stays active (still watched for TP2 or the stop); the rest count as closed.
        val active = value.filter { it.status == SignalStatus.ACTIVE || it.status == SignalStatus.HIT_TP1 }
        val closed = value - active.toSet()
        // Metrics cover every signal, active and closed together.
        val metrics = viewModel.repository.calculatePerformance(value)
        viewModel._uiState.update { currentState ->
            currentState.copy(activeSignals = active, historicalSignals = closed, performanceMetrics = metrics)
        }
    }
}
