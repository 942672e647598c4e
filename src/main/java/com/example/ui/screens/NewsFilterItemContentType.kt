/*
 * Looks up the string at the given index and returns the content type that the supplied function
 * assigns to it; an index outside the list throws.
 */
package com.example.ui.screens

internal class NewsFilterItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
