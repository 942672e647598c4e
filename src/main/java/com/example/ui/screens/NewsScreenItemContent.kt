/*
 * Looks up the ForexNews at the given lazy-list index and draws it with ForexNewsCard; an index
 * outside the list throws.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.model.ForexNews

internal class NewsScreenItemContent(
    private val items: List<ForexNews>,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        val news = items[index]
        ForexNewsCard(news)
    }
}
