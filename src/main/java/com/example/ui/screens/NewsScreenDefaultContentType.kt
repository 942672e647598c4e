/*
 * Maps every item to null, so all items share one content type.
 */
package com.example.ui.screens

object NewsScreenDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
