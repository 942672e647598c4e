/*
 * Draws one chip of the signal filter row for a lazy list index: it reads the (id, label) pair at
 * that index and marks the chip selected when the UI state's signalFilter equals that id. Its
 * click handler is a remembered SignalFilterClick bound to the view model and id.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.ui.ForexUiState
import com.example.ui.ForexViewModel
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.borderStroke
import com.example.ui.theme.darkSurface
import com.example.ui.theme.textSecondary

// Renders one (filter id, label) pair of the signal filter row as a chip.
internal class FilterChipItem(
    private val items: List<Pair<String, String>>,
    private val uiState: ForexUiState,
    private val viewModel: ForexViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // List access throws IndexOutOfBoundsException when index lies outside items, so the lazy
        // list's item count must match items.size.
        val (id, label) = items[index]
        val selected = uiState.signalFilter == id
        // Keyed on viewModel and id, so the same handler instance survives recompositions and is
        // rebuilt only when either of them changes.
        val onClick = remember(viewModel, id) {
            SignalFilterClick(viewModel, id)
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { SignalFilterLabel(label) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = darkSurface,
                labelColor = textSecondary,
                selectedContainerColor = bullishGreen.copy(alpha = 0.2f),
                selectedLabelColor = bullishGreen
            ),
            border = FilterChipDefaults.filterChipBorder(
                borderColor = borderStroke,
                selectedBorderColor = bullishGreen,
                enabled = true,
                selected = uiState.signalFilter == id
            )
        )
    }
}
