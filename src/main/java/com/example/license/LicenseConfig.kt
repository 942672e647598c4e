/*
 * Fixed app identity, version and licensing endpoint addresses, shared as constants.
 */
package com.example.license

object LicenseConfig {
    const val APP_NAME = "Forex Signals"
    const val APP_SLUG = "frxsgnl"
    /**
     * This is a getter, so it reads the license.server.url system property on each access, and
     * setting that property at runtime replaces the built-in server address.
     */
    val SERVER_URL: String get() = System.getProperty("license.server.url", "https://apps-suite.example/apps_suite/license.php")
    const val PORTAL_URL = "https://apps-suite.example/apps_suite/portal.php"
    const val STORE_URL = "https://apps-suite.example/apps_suite/product.php?slug=$APP_SLUG"
    const val APP_VERSION = "1.0.0"
}
