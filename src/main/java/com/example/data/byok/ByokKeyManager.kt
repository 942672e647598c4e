/*
 * Stores a user-supplied Gemini API key and model name in a private SharedPreferences file, and
 * can test a key with one live request before it is saved. The settings dialog reads the key and
 * model, tests the typed key, then calls saveSettings or clearKey. Only those two calls write the
 * stored key.
 */
package com.example.data.byok

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the user's own Gemini API key and chosen model in SharedPreferences.
 */
class ByokKeyManager(context: Context) {

    private val prefs = context.getSharedPreferences("byok_ai_settings", Context.MODE_PRIVATE)

    private val okHttpClient = OkHttpClient()

    /**
     * A missing key reads as an empty string, so an absent, empty or whitespace-only key all count
     * as not configured.
     */
    val isConfigured: Boolean
        get() = getApiKey().isNotBlank()

    val selectedModel: String
        get() = prefs.getString("selected_model", DEFAULT_MODEL) ?: DEFAULT_MODEL

    fun getApiKey(): String = prefs.getString("api_key", "") ?: ""

    /**
     * The key is trimmed before it is stored, but the model string is stored as given. apply
     * writes to disk asynchronously.
     */
    fun saveSettings(apiKey: String, model: String) {
        prefs.edit().putString("api_key", apiKey.trim()).putString("selected_model", model).apply()
    }

    fun clearKey() {
        prefs.edit().remove("api_key").apply()
    }

    /**
     * Sends one short generateContent request with the given key and model; the key is not saved.
     */
    suspend fun validateAndTestKey(apiKey: String, model: String): ByokValidationResult = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) {
            return@withContext ByokValidationResult(false, "API key cannot be empty.")
        }
        try {
            // A JVM system property can override the base URL. The trimmed key and the model go
            // straight into the path and query.
            val baseUrl = System.getProperty("gemini.base.url", "https://generativelanguage.googleapis.com")
            val url = "$baseUrl/v1beta/models/$model:generateContent?key=${apiKey.trim()}"
            val body = JSONObject().put(
                "contents",
                JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", "Reply with OK."))))
            )
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // execute blocks, which is why the whole call runs on Dispatchers.IO. use closes the
            // response on every path.
            okHttpClient.newCall(request).execute().use { response ->
                val responseBodyStr = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    ByokValidationResult(true, "✅ Key works with $model.")
                } else {
                    // A failed response shows the message from the JSON error object when the body
                    // parses; otherwise it shows only the code, such as HTTP 403.
                    val errorMsg = try {
                        JSONObject(responseBodyStr).optJSONObject("error")?.optString("message") ?: "HTTP ${response.code}"
                    } catch (e: Exception) {
                        "HTTP ${response.code}"
                    }
                    ByokValidationResult(false, "❌ $errorMsg")
                }
            }
        } catch (e: Exception) {
            // Any exception, from a timeout to a URL that cannot be built from the model name,
            // becomes an invalid result instead of propagating.
            ByokValidationResult(false, "❌ Network error: ${e.localizedMessage ?: "Unknown error"}")
        }
    }

    /**
     * AVAILABLE_MODELS supplies the settings dialog's model chips. DEFAULT_MODEL is returned when
     * no model has been saved.
     */
    companion object {
        const val DEFAULT_MODEL = "gemini-3.5-flash"
        val AVAILABLE_MODELS = listOf("gemini-3.5-flash", "gemini-3.1-pro")
    }
}
