/*
 * Result of a trial check; the handshake flag defaults to false when omitted.
 */
package com.example.license

data class TrialStatus(
    val isTrialActive: Boolean,
    val trialDaysLeft: Int,
    val message: String,
    val isHandshakeRequired: Boolean = false
)
