/*
 * Looks up the ForexNews at the given index and returns the content type that the supplied
 * function assigns to it.
 */
package com.example.ui.screens

import com.example.data.model.ForexNews

internal class NewsScreenItemContentType(
    private val contentType: (ForexNews) -> Any?,
    private val items: List<ForexNews>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
