package com.example.ui.screens

import com.example.data.model.ForexNews

internal class NewsScreenItemsDefault2(
    private val key: Function1<ForexNews, Any>,
    private val items: List<ForexNews>,
) : Function1<Int, Any> {
    /**
     * Maps a position to its item's key; indices outside items throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
