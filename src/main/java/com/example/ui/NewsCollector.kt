/*
 * Stores each news list from the repository flow as the UI state's allNews, leaving the other
 * state fields untouched.
 */
package com.example.ui

import com.example.data.model.ForexNews
import kotlinx.coroutines.flow.update

internal class NewsCollector(
    private val viewModel: ForexViewModel
) : kotlinx.coroutines.flow.FlowCollector<List<ForexNews>> {
    override suspend fun emit(value: List<ForexNews>) {
        viewModel._uiState.update { currentState ->
            currentState.copy(allNews = value)
        }
    }
}
