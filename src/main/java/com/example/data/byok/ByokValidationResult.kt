package com.example.data.byok

/**
 * Outcome of a key test: whether the key worked and the text to show for it.
 */
data class ByokValidationResult(
    val isValid: Boolean,
    val message: String
)
