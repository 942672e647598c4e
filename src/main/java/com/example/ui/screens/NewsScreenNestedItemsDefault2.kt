package com.example.ui.screens

internal class NewsScreenNestedItemsDefault2(
    private val key: Function1<String, Any>,
    private val items: List<String>,
) : Function1<Int, Any> {
    /**
     * Maps a position to its string's key; indices outside items throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
