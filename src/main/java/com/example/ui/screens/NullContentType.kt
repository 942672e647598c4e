package com.example.ui.screens

// Default content type for lazy list items: none.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Gives every item a null content type, so no distinct types.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
