/*
 * Adapts a per-item content-type function to take list indexes instead.
 */
package com.example.ui.screens

class SelectableItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
