package com.example.ui.screens

/**
 * Ignores its argument and always returns null, for any input including null.
 */
object NewsScreenItemsDefault1 : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
