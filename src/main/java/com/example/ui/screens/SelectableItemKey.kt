/*
 * Adapts a per-item key function to take list indexes instead.
 */
package com.example.ui.screens

class SelectableItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
