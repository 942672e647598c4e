/*
 * Defines three direction values, so a when expression over them must handle BULLISH, BEARISH and
 * NEUTRAL.
 */
package com.example.data.model

enum class PatternDirection {
    BULLISH, BEARISH, NEUTRAL
}
