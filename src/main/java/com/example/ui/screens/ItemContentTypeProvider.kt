/*
 * Adapts a per-item contentType function to a lookup by index over items.
 */
package com.example.ui.screens

internal class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
