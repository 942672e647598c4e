/*
 * Draws one filter chip for the currency code at a given lazy-list index. The chip reads the
 * shared MutableState to show whether it is selected. When clicked, it writes its own code into
 * that state, so recomposition moves the highlight away from the chip that was selected before.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.example.ui.theme.accentCyan
import com.example.ui.theme.darkSurface

internal class NewsScreenFilterChipItem(
    private val items: List<String>,
    private val selectedCurrencyFilter: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        val curr = items[index]
        // Selection is plain string equality, so if the list held the same code twice, both chips
        // would light up together.
        val isSelected = selectedCurrencyFilter.value == curr

        // Known codes get fixed labels; any other code, for example "EUR", is shown as "EUR
        // Impact".
        FilterChip(
            selected = isSelected,
            onClick = { selectedCurrencyFilter.value = curr },
            label = {
                Text(
                    text = when (curr) {
                        "ALL" -> "All News"
                        "BTC" -> "⚡ BTC"
                        "XAU" -> "🥇 Gold (XAU)"
                        else -> "$curr Impact"
                    },
                    fontSize = 11.sp
                )
            },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = darkSurface,
                selectedContainerColor = accentCyan.copy(alpha = 0.2f),
                selectedLabelColor = accentCyan
            )
        )
    }
}
