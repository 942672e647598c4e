/*
 * Defines three impact levels, so ordinals and compareTo put HIGH first and LOW last.
 */
package com.example.data.model

enum class NewsImpact {
    HIGH, MEDIUM, LOW
}
