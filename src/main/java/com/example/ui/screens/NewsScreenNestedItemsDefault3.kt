package com.example.ui.screens

internal class NewsScreenNestedItemsDefault3(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    /**
     * Maps a position to its string's content type, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
