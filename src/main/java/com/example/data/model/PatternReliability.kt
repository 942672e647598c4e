/*
 * Defines three reliability levels with no LOW constant, so MODERATE comes last by ordinal.
 */
package com.example.data.model

enum class PatternReliability {
    VERY_HIGH, HIGH, MODERATE
}
