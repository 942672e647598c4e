/*
 * Renders the candlestick pattern at a given index as a CandlestickPatternCard; the index must be
 * within the list bounds.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.model.CandlestickPattern

class CandlestickItemContent(
    private val items: List<CandlestickPattern>,
){
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        CandlestickPatternCard(pattern = item)
    }
}
