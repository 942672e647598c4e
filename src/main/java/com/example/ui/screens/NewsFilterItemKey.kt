/*
 * Looks up the string at the given index and returns the key that the supplied function derives
 * from it.
 */
package com.example.ui.screens

internal class NewsFilterItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
