/*
 * Keeps a device's license and trial state in a private SharedPreferences store and syncs it with
 * a license server through JSON POST requests. activate, verify and deactivate write or clear the
 * license keys, checkTrial fills the cached trial keys, and getCurrentLicenseState reads both sets
 * back into one LicenseState without any network call. Every network method runs on Dispatchers.IO
 * and sends a JSON object with an action field through postJson to LicenseConfig.SERVER_URL.
 * Replies are read with opt getters, so missing fields fall back to defaults. getDeviceId must
 * return the same value on every call, because the device_id it supplies goes into every request
 * except checkUpdate.
 */
package com.example.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LicenseManager(private val context: Context) {

    /**
     * One store is shared by every method, and key names such as is_activated and
     * cached_trial_active are read and written in several places, so renaming a key means changing
     * every use of it.
     */
    private val prefs = context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE)

    // Secure hardware device identifier fetching & auto-persisting
    fun getDeviceId(): String {
        // Once an id is stored it is returned as is, so the random UUID fallback is made only on
        // the first call and stays stable until app data is cleared.
        val stored = prefs.getString("hardware_device_id", null)
        if (!stored.isNullOrBlank()) {
            return stored
        }

        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A blank ANDROID_ID, or this one fixed value, is not used, and a random UUID takes its
        // place.
        val generatedId = if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
            UUID.randomUUID().toString()
        } else {
            androidId
        }

        // apply writes asynchronously, but the returned id is already correct, so callers do not
        // wait for the disk write.
        prefs.edit().putString("hardware_device_id", generatedId).apply()
        return generatedId
    }

    // High-fidelity device metadata mapping
    fun getDeviceModel(): String {
        // replaceFirstChar upper-cases only the first character. For example, manufacturer xyz,
        // model M1 and release 14 give Xyz M1 (Android 14).
        val mfr = (Build.MANUFACTURER ?: "Android").replaceFirstChar { 
            it.uppercase(Locale.ROOT)
        }
        val model = Build.MODEL ?: "Device"
        val release = Build.VERSION.RELEASE ?: ""
        return "$mfr $model (Android $release)"
    }

    // Getters for current cached activation state
    val isActivated: Boolean
        get() = prefs.getBoolean("is_activated", false)

    /**
     * This is null until activate succeeds and null again after a successful deactivate removes
     * it. verify uses it to decide whether to contact the server at all.
     */
    val savedKey: String?
        get() = prefs.getString("license_key", null)

    /**
     * FREE and Lifetime are only defaults for a device that has never been activated or has been
     * fully deactivated. getCurrentLicenseState shows them only when is_activated is true.
     */
    val tier: String
        get() = prefs.getString("tier", "FREE") ?: "FREE"

    val expiresAt: String
        get() = prefs.getString("expires_at", "Lifetime") ?: "Lifetime"

    val customerName: String
        get() = prefs.getString("customer_name", "") ?: ""

    /**
     * Only a parsed checkTrial server reply sets this to true, and nothing in this class sets it
     * back to false.
     */
    val isTrialInitialized: Boolean
        get() = prefs.getBoolean("trial_initialized", false)

    /**
     * The state is built purely from cached prefs. Before any trial check on an unactivated
     * device, the trial defaults to active with 7 days, but isHandshakeRequired is true because
     * trial_initialized is still false.
     */
    fun getCurrentLicenseState(): LicenseState {
            val activated = isActivated
            val cTrialActive = prefs.getBoolean("cached_trial_active", !activated)
            val cTrialDays = prefs.getInt("cached_trial_days", if (activated) 0 else 7)
            val initialized = isTrialInitialized

            // An activation takes priority. Otherwise the cached trial picks either TRIAL with a
            // text such as 3 Days Left, or EXPIRED with the text Expired. isExpired is also true
            // for an active trial whose cached days count has reached 0.
            return LicenseState(
                isActivated         = activated,
                licenseKey          = savedKey,
                customerName        = customerName,
                tier                = if (activated) tier else if (cTrialActive) "TRIAL" else "EXPIRED",
                expiresAt           = if (activated) expiresAt else if (cTrialActive) "$cTrialDays Days Left" else "Expired",
                trialActive         = cTrialActive,
                trialDaysLeft       = cTrialDays,
                isHandshakeRequired = !activated && !initialized,
                isExpired           = !activated && (!cTrialActive || cTrialDays <= 0),
                message             = prefs.getString("cached_trial_message", "") ?: ""
            )
        }

    // Call server to activate license key on device
    suspend fun activate(key: String): Result<String> = withContext(Dispatchers.IO) {
        // Trimming and upper-casing make abc-1 and " ABC-1 " send and store the same key. The
        // blank check runs after trimming, so input that is only whitespace fails without a
        // network call.
        val cleanKey = key.trim().uppercase(Locale.ROOT)
        if (cleanKey.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("License key cannot be empty."))
        }

        // Any exception in here, including a network error or a reply that is not a JSON object,
        // becomes a failure whose message starts with Connection failed. Server-declared
        // rejections from the else branch do not carry that prefix.
        try {
            val payload = JSONObject().apply {
                put("action", "activate")
                put("app_slug", "frxsgnl")
                put("license_key", cleanKey)
                put("device_id", getDeviceId())
                put("device_model", getDeviceModel())
                put("app_version", "1.0.0")
            }

            val response = postJson(LicenseConfig.SERVER_URL, payload)
            val json = JSONObject(response)

            // Only an explicit success of true activates. Any other reply leaves prefs untouched
            // and returns the server's error text or a default.
            val success = json.optBoolean("success", false)
            if (success) {
                val respTier = json.optString("tier", "PRO")
                val respExpires = json.optString("expires_at", "Lifetime")
                val respCustomer = json.optString("customer_name", "Valued Trader")
                val token = json.optString("token", "")
                val msg = json.optString("message", "License Activated Successfully!")

                // All the license fields go into one editor, so apply commits them together.
                prefs.edit().apply {
                    putBoolean("is_activated", true)
                    putString("license_key", cleanKey)
                    putString("tier", respTier)
                    putString("expires_at", respExpires)
                    putString("customer_name", respCustomer)
                    putString("token", token)
                    // Once license is present and verified, block trial fallback behavior.
                    putBoolean("cached_trial_active", false)
                    apply()
                }
                Result.success(msg)
            } else {
                val errorMsg = json.optString("error", "Activation failed. Please check key.")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Connection failed: ${e.localizedMessage ?: "Unable to connect to license server."}"))
        }
    }

    // Call server to verify cached license integrity
    suspend fun verify(): Boolean = withContext(Dispatchers.IO) {
        // With no stored key there is nothing to check, so it returns false without a request and
        // leaves prefs as they are.
        val key = savedKey ?: return@withContext false
        try {
            val payload = JSONObject().apply {
                put("action", "verify")
                put("app_slug", "frxsgnl")
                put("license_key", key)
                put("device_id", getDeviceId())
            }

            val response = postJson(LicenseConfig.SERVER_URL, payload)
            val json = JSONObject(response)

            val success = json.optBoolean("success", false)
            // status defaults to ACTIVE when absent, so a reply with success true and no status
            // counts as verified.
            val status = json.optString("status", "ACTIVE")

            if (success && status.equals("ACTIVE", ignoreCase = true)) {
                // Successfully verified on server, update local expires stamps
                val respTier = json.optString("tier", tier)
                // As with tier, a missing expires_at keeps the cached value, so a sparse reply
                // never blanks the stored license details.
                val respExpires = json.optString("expires_at", expiresAt)
                prefs.edit().apply {
                    putBoolean("is_activated", true)
                    putString("tier", respTier)
                    putString("expires_at", respExpires)
                    apply()
                }
                true
            } else {
                // Rejected or inactive on the server, clear the cached activation flag
                prefs.edit().putBoolean("is_activated", false).apply()
                false
            }
        } catch (e: Exception) {
            // In case of network timeout, allow cached status to prevent lockout
            isActivated
        }
    }

    // Unlink the device on the server and clear the local license data
    suspend fun deactivate(): Result<String> = withContext(Dispatchers.IO) {
        val key = savedKey
        try {
            // With no stored key the server is skipped and only the local data is cleared.
            if (!key.isNullOrBlank()) {
                val payload = JSONObject().apply {
                    put("action", "deactivate")
                    put("app_slug", "frxsgnl")
                    put("license_key", key)
                    put("device_id", getDeviceId())
                }
                // The reply body is ignored. Only an exception from the request changes the
                // outcome.
                postJson(LicenseConfig.SERVER_URL, payload)
            }
            prefs.edit().apply {
                putBoolean("is_activated", false)
                remove("license_key")
                remove("tier")
                remove("expires_at")
                remove("customer_name")
                remove("token")
                apply()
            }
            Result.success("Device unlinked successfully.")
        } catch (e: Exception) {
            // On an exception only is_activated is cleared, so license_key, tier and the other
            // fields stay stored and savedKey still returns the key.
            prefs.edit().putBoolean("is_activated", false).apply()
            Result.success("Device unlinked locally.")
        }
    }

    // Check trial status from server and cache it (handling strict clock rollback detection)
    suspend fun checkTrial(): TrialStatus = withContext(Dispatchers.IO) {
        // Licensed devices skip the server and get an inactive trial with the message Licensed.
        // The cached trial keys are left untouched.
        if (isActivated) {
            return@withContext TrialStatus(isTrialActive = false, trialDaysLeft = 0, message = "Licensed")
        }
        try {
            val payload = JSONObject().apply {
                put("action", "check_trial")
                put("app_slug", "frxsgnl")
                put("app_name", "Forex Signals")
                put("device_id", getDeviceId())
                put("device_model", getDeviceModel())
            }

            val response = postJson(LicenseConfig.SERVER_URL, payload)
            val json = JSONObject(response)

            // When fields are missing, the defaults assume an active 7-day trial.
            val isActive = json.optBoolean("trial_active", true)
            val daysLeft = json.optInt("days_left", 7)
            val msg = json.optString("message", if (isActive) "Trial is active ($daysLeft days remaining)." else "Trial has expired.")
            // Each fallback builds on the one before. With no seconds_left and a days_left of 3,
            // the seconds become 259200. With no trial_expires_epoch as well, the expiry becomes
            // now plus 259200000 ms.
            val secondsFromServer = json.optLong("seconds_left", daysLeft.toLong() * 86400L)
            val expiresEpoch = json.optLong("trial_expires_epoch", System.currentTimeMillis() + (secondsFromServer * 1000L))
            val token = json.optString("token", "")

            // Setting trial_initialized lets later offline calls rely on this cache. Stamping
            // trial_last_known_epoch gives the offline branch a reference for spotting a clock
            // that moved backwards.
            prefs.edit().apply {
                putBoolean("trial_initialized", true)
                putBoolean("cached_trial_active", isActive)
                putInt("cached_trial_days", daysLeft)
                putString("cached_trial_message", msg)
                putLong("trial_expires_epoch", expiresEpoch)
                putString("trial_token", token)
                putLong("trial_last_known_epoch", System.currentTimeMillis())
                apply()
            }
            TrialStatus(isActive, daysLeft, msg)
        } catch (e: Exception) {
            // A trial that has never reached the server cannot start offline, so the caller gets
            // isHandshakeRequired set to true.
            if (!isTrialInitialized) {
                return@withContext TrialStatus(
                    isTrialActive = false,
                    trialDaysLeft = 0,
                    message = "One-time internet connection required to start your free trial.",
                    isHandshakeRequired = true
                )
            }

            // When offline, rely on local cached trial expiry and detect clock rollbacks.
            val now = System.currentTimeMillis()
            val lastKnown = prefs.getLong("trial_last_known_epoch", 0L)
            val expiresEpoch = prefs.getLong("trial_expires_epoch", 0L)

            // A clock more than one minute behind the last known time counts as a rollback. With a
            // last known time of 10:00:00, a clock reading of 09:58:00 is treated as a rollback,
            // while 09:59:30 is not. The cached trial is marked inactive, but cached_trial_days is
            // left as it was.
            if (lastKnown > 0L && now < lastKnown - 60_000L) {
                prefs.edit().putBoolean("cached_trial_active", false).apply()
                return@withContext TrialStatus(
                    isTrialActive = false,
                    trialDaysLeft = 0,
                    message = "Clock rollback detected. Please restore correct device time."
                )
            }

            // Reaching the expiry while offline also clears the cached trial, so
            // getCurrentLicenseState reports EXPIRED as well.
            if (expiresEpoch > 0L && now >= expiresEpoch) {
                prefs.edit()
                    .putBoolean("cached_trial_active", false)
                    .putInt("cached_trial_days", 0)
                    .apply()
                return@withContext TrialStatus(
                    isTrialActive = false,
                    trialDaysLeft = 0,
                    message = "Trial has expired."
                )
            }

            val remainingMs = if (expiresEpoch > 0L) expiresEpoch - now else 0L
            // Partial days round up, so 1.5 days left (129600000 ms) gives 2. If no expiry was
            // stored, remainingMs is 0 and the count is 1. A stored expiry already in the past
            // returned above, so it never reaches this line.
            val daysLeft = if (remainingMs > 0L) Math.ceil(remainingMs / 86_400_000.0).toInt() else 1

            // maxOf keeps the last known time from moving backwards within the one-minute
            // tolerance, so repeated small rollbacks cannot add up.
            prefs.edit()
                .putLong("trial_last_known_epoch", maxOf(lastKnown, now))
                .putInt("cached_trial_days", daysLeft)
                .apply()

            TrialStatus(
                isTrialActive = true,
                trialDaysLeft = daysLeft,
                message = "Trial active ($daysLeft days remaining offline)."
            )
        }
    }

    // Check for app updates from the license server
    suspend fun checkUpdate(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        // Any failure, whether network or parsing, and any reply without success true gives null,
        // so callers cannot tell why no info came back.
        try {
            val payload = JSONObject().apply {
                put("action", "check_update")
                put("app_slug", "frxsgnl")
                put("app_name", "Forex Signals")
            }
            val response = postJson(LicenseConfig.SERVER_URL, payload)
            val json = JSONObject(response)
            val success = json.optBoolean("success", false)
            if (success) {
                val latestVer = json.optString("latest_version", "1.0.0")
                val url = json.optString("download_url", "")
                val reqs = json.optString("min_requirements", "Android 7.0+")
                val size = json.optString("file_size", "")
                val features = json.optString("features", "")
                val appName = json.optString("app_name", "Forex Signals")
                // The comparison is against a fixed local version of 1.0.0, the same version that
                // activate reports.
                val newer = isVersionNewer(latestVer, "1.0.0")

                AppUpdateInfo(
                    appName = appName,
                    latestVersion = latestVer,
                    minRequirements = reqs,
                    downloadUrl = url,
                    fileSize = size,
                    features = features,
                    isUpdateAvailable = newer
                )
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Dotted versions are compared part by part as integers, with the shorter one padded with
     * zeros. Non-digit characters are dropped, so 1.2.0-beta reads as 1, 2, 0, and 1.10 beats 1.9.
     * Equal versions such as 1.0 and 1.0.0 return false.
     */
    private fun isVersionNewer(remoteVer: String, localVer: String): Boolean {
        return try {
            val remoteParts = remoteVer.split(".").map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
            val localParts = localVer.split(".").map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
            val maxLength = max(remoteParts.size, localParts.size)
            for (i in 0 until maxLength) {
                val rP = remoteParts.getOrElse(i) { 0 }
                val lP = localParts.getOrElse(i) { 0 }
                if (rP > lP) return true
                if (rP < lP) return false
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The payload is sent as UTF-8 JSON and the body comes back as text. For status codes outside
     * 200 to 299 it reads the error body when one exists, so a server's error JSON reaches the
     * caller's parser.
     */
    private fun postJson(urlString: String, payload: JSONObject): String {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.doOutput = true
        // Connecting and reading are timed separately, so one call can take longer than 8 seconds
        // in total.
        connection.connectTimeout = 8000 // 8 seconds
        connection.readTimeout = 8000

        connection.outputStream.use { os ->
            os.write(payload.toString().toByteArray(Charsets.UTF_8))
        }

        // Reading responseCode blocks until the server's reply arrives.
        val responseCode = connection.responseCode
        val inputStream = if (responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: connection.inputStream
        }

        return inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
