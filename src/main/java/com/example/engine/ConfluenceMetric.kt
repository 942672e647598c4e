/*
 * An immutable record of a named factor's score, weight, description and alignment flag.
 */
package com.example.engine

data class ConfluenceMetric(
    val name: String,
    val score: Int,
    val weight: Double,
    val description: String,
    val isAligned: Boolean
)
