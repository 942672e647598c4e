/*
 * Pulls live prices, candles and headlines over HTTP on the IO dispatcher and catches every
 * failure inside each public call. Quote and candle requests both go through symbolOf, then chart,
 * then get. That way a non-2xx status, a network error and an unexpected JSON shape all reach the
 * same catch. The only shared state is the one OkHttp client, so the three public calls need no
 * set order and may run at the same time.
 */
package com.example.service

import com.example.data.model.CandleStick
import com.example.data.model.ForexNews
import com.example.data.model.ForexPair
import com.example.data.model.NewsImpact
import com.example.data.model.NewsSentiment
import com.example.engine.CandlestickPatternDetector
import com.example.engine.ForexMarketEngine
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * Quotes and candles from a chart API of the common public shape (`market.data.url`), news from an
 * RSS 2.0 feed (`market.news.url`). Every call fails soft: the same pairs back, null candles, no news.
 */
class LiveMarketDataService {

    /**
     * One client serves every request. The 10-second connect and read timeouts limit how long any
     * single request can hang.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Throws on a non-2xx status, so callers treat HTTP errors the same as network errors. use
     * closes the response after the body is read.
     */
    private fun get(url: String): String = okHttpClient.newCall(Request.Builder().url(url).build()).execute().use {
        if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code}")
        it.body!!.string()
    }

    /** "EUR/USD" -> "EURUSD=X"; gold and bitcoin use their futures and crypto symbols. */
    private fun symbolOf(displayName: String): String = when (val key = displayName.replace("/", "")) {
        "XAUUSD" -> "GC=F"
        "BTCUSD" -> "BTC-USD"
        else -> "$key=X"
    }

    /**
     * Only the first element of chart.result is used. A missing chart, result or element throws a
     * JSONException, which the caller catches.
     */
    private fun chart(displayName: String, interval: String, range: String): JSONObject {
        val base = System.getProperty("market.data.url", "https://query1.finance.yahoo.com")
        val json = get("$base/v8/finance/chart/${symbolOf(displayName)}?interval=$interval&range=$range")
        return JSONObject(json).getJSONObject("chart").getJSONArray("result").getJSONObject(0)
    }

    /** A pair whose quote fails keeps its old values. */
    suspend fun updateAllPairs(pairs: List<ForexPair>): List<ForexPair> = withContext(Dispatchers.IO) {
        // One async per pair runs the quotes in parallel. Each one catches its own errors, so a
        // failing pair does not cancel the others, and awaitAll returns the results in input
        // order.
        pairs.map { pair ->
            async {
                try {
                    val meta = chart(pair.displayName, "1d", "1d").getJSONObject("meta")
                    val price = meta.getDouble("regularMarketPrice")
                    val previousClose = meta.getDouble("chartPreviousClose")
                    // Pip size and spread as the tick loop uses them: bid and ask one spread either side.
                    val pipFactor = if (pair.id.contains("BTC")) 1.0 else if (pair.id.contains("XAU")) 0.1 else if (pair.id.contains("JPY")) 0.01 else 0.0001
                    // For example, EUR/USD with spreadPips 1.2 gets a spread of 0.00012, so a
                    // price of 1.08500 quotes bid 1.08488 and ask 1.08512 before rounding.
                    val spread = pair.spreadPips * pipFactor
                    // Example: a price of 1.0850 against a previous close of 1.0800 gives 0.005 /
                    // 1.08 * 10000 = 46.3, which rounds to 46, so the change is 0.46 percent;
                    // 0.005 / 0.0001 gives 50.0 pips. The day high and low are stored unrounded.
                    pair.copy(
                        currentPrice = ForexMarketEngine.roundPrice(price, pair.id),
                        // Rounded as the initial quotes are: percent to 2 decimals, pips to 1.
                        change24hPercent = Math.round((price - previousClose) / previousClose * 10_000.0) / 100.0,
                        change24hPips = Math.round((price - previousClose) / pipFactor * 10.0) / 10.0,
                        high24h = meta.getDouble("regularMarketDayHigh"),
                        low24h = meta.getDouble("regularMarketDayLow"),
                        bid = ForexMarketEngine.roundPrice(price - spread, pair.id),
                        ask = ForexMarketEngine.roundPrice(price + spread, pair.id)
                    )
                } catch (e: Exception) {
                    // On any failure the old pair comes back unchanged, so the screen keeps its
                    // last quote.
                    pair
                }
            }
        }.awaitAll()
    }

    /** The last 42 candles with patterns marked, or null on failure or for 4H, which the API lacks. */
    suspend fun fetchLiveCandles(displayName: String, timeframe: String): List<CandleStick>? = withContext(Dispatchers.IO) {
        // Timeframes outside this table, including 4H, return null before any request is made.
        val (interval, range) = when (timeframe) {
            "1M" -> "1m" to "1d"
            "5M" -> "5m" to "1d"
            "15M" -> "15m" to "5d"
            "1H" -> "60m" to "5d"
            "1D" -> "1d" to "3mo"
            else -> return@withContext null
        }
        try {
            val result = chart(displayName, interval, range)
            val times = result.getJSONArray("timestamp")
            val quote = result.getJSONObject("indicators").getJSONArray("quote").getJSONObject(0)
            // Timestamps arrive in seconds and are stored in milliseconds. The last 42 are taken
            // after empty rows are dropped, so fewer come back only when the range holds fewer
            // valid rows.
            val candles = (0 until times.length()).mapNotNull { i ->
                val ohlc = listOf("open", "high", "low", "close").map { quote.getJSONArray(it).optDouble(i) }
                // Rows the API leaves null (no trades in that slot) are skipped.
                if (ohlc.any { it.isNaN() }) null
                else CandleStick(times.getLong(i) * 1000L, ohlc[0], ohlc[1], ohlc[2], ohlc[3], quote.getJSONArray("volume").optDouble(i, 0.0))
            }.takeLast(42)
            // Patterns are detected on the trimmed list, so each index refers to one of those 42
            // candles. An empty list becomes null, the same as a failure.
            candles.mapIndexed { index, candle ->
                CandlestickPatternDetector.detectPattern(candles, index)?.let { candle.copy(pattern = it) } ?: candle
            }.ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    /** Items of the RSS feed; sentiment and impact take the entity's fallbacks. Empty on failure. */
    suspend fun fetchLiveNews(): List<ForexNews> = withContext(Dispatchers.IO) {
        try {
            val xml = get(System.getProperty("market.news.url", "https://www.fxstreet.com/rss/news"))
            // The whole feed is parsed from the downloaded string. A feed with no channel element
            // makes the cast fail, which ends in the empty list.
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream())
            val channel = document.getElementsByTagName("channel").item(0) as Element
            // getElementsByTagName searches all descendants, so this is the first title under the
            // channel in document order.
            val source = channel.getElementsByTagName("title").item(0)?.textContent?.trim() ?: "RSS"
            val items = document.getElementsByTagName("item")
            // Locale.US keeps the English day and month names of RFC 822 dates parsable whatever
            // the device locale is.
            val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
            // A pair is linked to an item when its display name or id appears anywhere in the
            // title plus summary. For example, a headline containing EUR/USD tags that pair.
            val pairs = ForexMarketEngine.getInitialForexPairs()
            (0 until items.length).map { i ->
                val item = items.item(i) as Element
                fun text(tag: String) = item.getElementsByTagName(tag).item(0)?.textContent?.trim() ?: ""
                val title = text("title")
                val summary = text("description")
                // Without a guid the title becomes the id. Two items with the same title then
                // share one id, and because news inserts replace by id, only one row is stored.
                ForexNews(
                    id = text("guid").ifEmpty { title },
                    title = title,
                    summary = summary,
                    source = source,
                    timestamp = try { dateFormat.parse(text("pubDate"))!!.time } catch (e: Exception) { System.currentTimeMillis() },
                    sentiment = NewsSentiment.NEUTRAL,
                    impact = NewsImpact.MEDIUM,
                    affectedPairs = pairs.filter { "$title $summary".contains(it.displayName) || "$title $summary".contains(it.id) }.map { it.id },
                    aiAnalysis = "",
                    category = "Live Feed"
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
