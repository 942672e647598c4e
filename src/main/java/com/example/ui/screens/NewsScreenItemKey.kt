/*
 * Looks up the ForexNews at the given index and returns the key that the supplied function derives
 * from it.
 */
package com.example.ui.screens

import com.example.data.model.ForexNews

internal class NewsScreenItemKey(
    private val key: (ForexNews) -> Any,
    private val items: List<ForexNews>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
