package com.example.ui.screens

object NewsScreenNestedItemsDefault1 : Function1<Any?, Any?> {
    /**
     * Ignores its argument and always returns null, for any input including null.
     */
    override fun invoke(item: Any?): Any? = null
}
