package com.example.ui.screens

import com.example.data.model.ForexNews

internal class NewsScreenItemsDefault3(
    private val contentType: Function1<ForexNews, Any?>,
    private val items: List<ForexNews>,
) : Function1<Int, Any?> {
    /**
     * Maps a position to its item's content type, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
