/*
 * A content-type function returning null for any item given.
 */
package com.example.ui.screens

object ChartsScreenDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
