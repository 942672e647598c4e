/*
 * Carries one update check's result; only latestVersion and downloadUrl have no defaults, so
 * callers must supply them.
 */
package com.example.license

data class AppUpdateInfo(
    val appName: String = "",
    val latestVersion: String,
    val minRequirements: String = "",
    val downloadUrl: String,
    val fileSize: String = "",
    val features: String = "",
    val isUpdateAvailable: Boolean = false
)
