/*
 * Immutable snapshot of license and trial status; the defaults describe an unactivated seven-day
 * trial with no key and nothing loading.
 */
package com.example.license

data class LicenseState(
    val isActivated: Boolean = false,
    val licenseKey: String? = null,
    val customerName: String = "",
    val tier: String = "TRIAL",
    val expiresAt: String = "Lifetime",
    val trialActive: Boolean = true,
    val trialDaysLeft: Int = 7,
    val isHandshakeRequired: Boolean = false,
    val isExpired: Boolean = false,
    val message: String = "",
    val isLoading: Boolean = false
)
