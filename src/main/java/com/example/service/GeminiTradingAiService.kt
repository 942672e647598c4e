/*
 * Builds trading-analysis text for the UI, either from the on-device confluence engine or by
 * sending a prompt to the Gemini REST generateContent endpoint. Each public suspend method runs on
 * the IO dispatcher and first reads the API key from ByokKeyManager. With a blank key it returns a
 * canned local message. Otherwise it assembles a prompt and passes it, with the currently selected
 * model, to callGeminiRest. callGeminiRest turns every outcome, including HTTP errors and
 * exceptions, into a display string, so callers never see an exception from the request itself.
 */
package com.example.service

import com.example.data.byok.ByokKeyManager
import com.example.data.model.CandleStick
import com.example.data.model.ForexPair
import com.example.data.model.TradeSignal
import com.example.engine.InstitutionalConfluenceEngine
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one OkHttpClient for all requests and reads key and model from ByokKeyManager on every
 * call, so a changed key or model applies to the next request without rebuilding the service.
 */
class GeminiTradingAiService(private val byokKeyManager: ByokKeyManager) {

    /**
     * The 60-second limits apply separately to connect, read and write, so a slow generation can
     * still finish as long as each phase stays under its limit.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    fun isByokActive(): Boolean = byokKeyManager.isConfigured

    fun getActiveModel(): String = byokKeyManager.selectedModel

    /**
     * Audits one signal, returning either the local engine report or the model's answer to a
     * prompt built from the signal, the optional pair quote and the local score.
     */
    suspend fun auditTradeSignal(signal: TradeSignal, pair: ForexPair?, candles: List<CandleStick>): String = withContext(Dispatchers.IO) {
        val apiKey = byokKeyManager.getApiKey()
        // The report is computed before the key check because both branches use it: the offline
        // text shows it in full, and the online prompt includes its score and grade.
        val localReport = InstitutionalConfluenceEngine.analyzeSignal(signal, pair, candles)

        if (apiKey.isBlank()) {
            // On-device report from the confluence engine when no API key is configured
            return@withContext """
                ⚠️ BYOK (Bring Your Own Key) Not Configured
                ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
                To unlock live Gemini 3.5 Flash & 3.1 Pro institutional AI reasoning, enter your Google Gemini API key in the BYOK Settings.
                
                📊 ON-DEVICE ALGORITHMIC QUANT AUDIT:
                • Setup: ${signal.pair} • ${signal.action} (${signal.timeframe})
                • Institutional Confluence Score: ${localReport.overallScore}% (${localReport.grade})
                • Estimated Statistical Win Probability: ${localReport.estimatedWinProbability}%
                • Recommended Position Risk: ${localReport.recommendedRiskPercent}% max
                • Invalidation Level: ${localReport.keyInvalidationPrice}
                
                🔍 Technical Confluence Factors:
                ${localReport.metrics.joinToString("\n") { "• ${it.name}: ${it.description} (${it.score}%)" }}
                
                💡 Note: Tap "BYOK AI" in the top bar to paste your free Gemini API key and get deep generative market insights!
            """.trimIndent()
        }

        // The model is read after the key check and just before the request, so whatever model is
        // selected at that moment is the one called.
        val activeModel = byokKeyManager.selectedModel
        val prompt = buildString {
            append("You are a Senior Quantitative Institutional Trader and Head of FX/Crypto Risk at a Tier-1 Macro Hedge Fund.\nPerform a deep, world-class trade audit on the following live setup:\n\n")
            append("ASSET: ${signal.pair}").append('\n')
            append("ACTION: ${signal.action}").append('\n')
            append("ENTRY PRICE: ${signal.entryPrice}").append('\n')
            append("STOP LOSS: ${signal.stopLoss}").append('\n')
            append("TAKE PROFIT 1: ${signal.takeProfit1}").append('\n')
            append("TAKE PROFIT 2: ${signal.takeProfit2}").append('\n')
            append("RISK/REWARD RATIO: ${signal.riskRewardRatio}").append('\n')
            append("CANDLESTICK PATTERN: ${signal.pattern}").append('\n')
            append("TIMEFRAME: ${signal.timeframe}").append('\n')
            // A null pair drops the spread, 24h range and 24h change lines, and the prompt goes
            // out with only the signal fields.
            if (pair != null) {
                append("CURRENT SPREAD: ${pair.spreadPips} pips").append('\n')
                append("24H HIGH: ${pair.high24h} | 24H LOW: ${pair.low24h}").append('\n')
                append("24H CHANGE: ${pair.change24hPercent}%").append('\n')
            }
            // No newline is appended here because the next string begins with two newlines. For
            // example, "...: 82% (A)" is followed by a blank line and then the instruction block.
            append("CALCULATED QUANT CONFLUENCE: ${localReport.overallScore}% (${localReport.grade})")
            append("\n\nProvide a structured, world-class audit formatted clearly with emojis and bold sections:\n1. 🏛️ INSTITUTIONAL VERDICT & CONFLUENCE RATING (Grade A+, A, B, or Invalidation warning)\n2. 📊 ORDER FLOW & LIQUIDITY ANALYSIS (Where retail stops lie and where institutional blocks sit)\n3. 🎯 INVALIDATION & RISK MANAGEMENT (Exact price level where this thesis is dead + recommended 1-2% position size)\n4. 🌐 MACRO & NEWS CATALYST (How USD yield / central bank policy / geopolitics affects this pair)\n5. ⚡ EXECUTION STRATEGY (When to take partials at TP1 and trail stop to breakeven)\nKeep it concise, rigorous, professional, and actionable.\n")
        }

        callGeminiRest(apiKey, activeModel, prompt)
    }

    /**
     * Produces a market-wide scan, either a local summary of the strongest and weakest 24h movers
     * or a model response to a prompt listing every pair.
     */
    suspend fun scanMarketOpportunities(pairs: List<ForexPair>): String = withContext(Dispatchers.IO) {
        val apiKey = byokKeyManager.getApiKey()
        if (apiKey.isBlank()) {
            // Both are null while no quotes are loaded.
            val topBullish = pairs.maxByOrNull { it.change24hPercent }
            val topBearish = pairs.minByOrNull { it.change24hPercent }
            return@withContext """
                ⚠️ BYOK (Bring Your Own Key) Not Configured
                ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
                Connect your Gemini API Key in BYOK Settings to unlock real-time Deep AI Market Scanning!
                
                📈 ON-DEVICE QUICK SCAN SNAPSHOT:
                • Strongest Bullish Momentum: ${topBullish?.let { "${it.displayName} (${it.change24hPercent}%)" } ?: "—"}
                • Deepest Retracement / Bearish: ${topBearish?.let { "${it.displayName} (${it.change24hPercent}%)" } ?: "—"}
                • Total Monitored Assets: ${pairs.size} (Forex Majors, Crosses, Gold XAU, Bitcoin BTC)
                
                💡 Add your free Gemini API Key via the BYOK AI icon in the top bar to run multi-asset AI scans!
            """.trimIndent()
        }

        val activeModel = byokKeyManager.selectedModel
        // Each pair becomes one bullet line with its price, 24h change, range and spread, in the
        // same order as the input list.
        val marketContext = pairs.joinToString("\n") {
            "• ${it.displayName} (${it.category}): Price ${it.currentPrice}, 24h: ${it.change24hPercent}%, Range: ${it.low24h}-${it.high24h}, Spread: ${it.spreadPips} pips"
        }

        val prompt = """
            You are an elite FX & Crypto Quant Analyst. Scan these 10 live global assets:
            $marketContext
            
            Identify and present:
            1. 🎯 TOP 2 HIGHEST PROBABILITY SETUPS RIGHT NOW (Specific Pair, Direction BUY/SELL, Optimal Entry, Strict Stop Loss, Target TP, R:R).
            2. 🥇 GOLD (XAU/USD) vs ⚡ BITCOIN (BTC/USD) Institutional Relative Strength Breakdown.
            3. 🛡️ KEY MACRO RISK ALERT for the current trading session (London/New York liquidity).
            
            Format with clear bullet points, emojis, and decisive trading terminology.
        """.trimIndent()

        callGeminiRest(apiKey, activeModel, prompt)
    }

    /**
     * Answers a free-text question, and unlike the other two methods it has no local fallback
     * analysis, only a prompt to configure a key.
     */
    suspend fun askCopilot(question: String, pairs: List<ForexPair>): String = withContext(Dispatchers.IO) {
        val apiKey = byokKeyManager.getApiKey()
        if (apiKey.isBlank()) {
            return@withContext "⚠️ Please enter your Gemini API Key in BYOK Settings (tap the key icon at the top) to ask custom trading questions and receive live AI analysis."
        }

        val activeModel = byokKeyManager.selectedModel
        val systemInstruction = """
            You are the Forex & Crypto Trading Copilot in a professional trading app.
            Current Market Snapshot: ${pairs.take(5).joinToString(", ") { "${it.displayName}: ${it.currentPrice}" }}
            
            User Question:
            "$question"
            
            Provide an expert, world-class response grounded in institutional price action, technical analysis, risk management, and macro liquidity. Be direct, clear, and highly practical.
        """.trimIndent()

        // The whole text, including the user's question, is sent as the single text part of the
        // request.
        callGeminiRest(apiKey, activeModel, systemInstruction)
    }

    /**
     * Blocking call. It relies on the caller's withContext(Dispatchers.IO) to stay off the main
     * thread, and it catches every Exception so it always returns a string.
     */
    private fun callGeminiRest(apiKey: String, model: String, prompt: String): String {
        return try {
            // The base URL can be replaced through the gemini.base.url system property. The key is
            // trimmed and sent as a query parameter, and the model name is inserted into the path
            // unchanged.
            val url = "${System.getProperty("gemini.base.url", "https://generativelanguage.googleapis.com")}/v1beta/models/$model:generateContent?key=${apiKey.trim()}"
            // Produces the body {"contents":[{"parts":[{"text":prompt}]}]}, which is one content
            // entry with one text part.
            val rootJson = JSONObject()
            val contentsArray = JSONArray()
            val contentObj = JSONObject()
            val partsArray = JSONArray()
            val partObj = JSONObject()
            partObj.put("text", prompt)
            partsArray.put(partObj)
            contentObj.put("parts", partsArray)
            contentsArray.put(contentObj)
            rootJson.put("contents", contentsArray)

            val requestBody = rootJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            // use closes the response even when the early error return inside the block is taken.
            okHttpClient.newCall(request).execute().use { response ->
                val responseBodyStr = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // A JSON error body without an error object falls back to the bare status,
                    // such as "HTTP 400". A body that is not JSON gives "HTTP 403: Forbidden" when
                    // the body text is "Forbidden".
                    val errorMsg = try {
                        val errJson = JSONObject(responseBodyStr)
                        errJson.optJSONObject("error")?.optString("message") ?: "HTTP ${response.code}"
                    } catch (e: Exception) {
                        "HTTP ${response.code}: $responseBodyStr"
                    }
                    return "⚠️ AI Service Error: $errorMsg\n\nPlease verify your BYOK Gemini API key."
                }

                // A success body that is not valid JSON throws here and is reported by the outer
                // catch as a network exception.
                val respJson = JSONObject(responseBodyStr)
                val candidates = respJson.optJSONArray("candidates")
                val candidate = candidates?.optJSONObject(0)
                val content = candidate?.optJSONObject("content")
                val parts = content?.optJSONArray("parts")
                // Only the first part of the first candidate is read. If any step along that chain
                // is absent, the fixed no-response text is returned.
                parts?.optJSONObject(0)?.optString("text") ?: "No response received from AI model."
            }
        } catch (e: Exception) {
            "⚠️ Network Exception: ${e.localizedMessage ?: "Unknown error"}\nCheck your internet connection and try again."
        }
    }
}
