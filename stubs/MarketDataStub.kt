// Stand-in for the market data servers (chart API and RSS news feed) that LiveMarketDataService
// reads, for tests and the start runner. Answers are computed from the data files handed to it:
// candle rows per symbol (CSV) and feed items (TSV), see stubs/data/.
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class MarketDataStub(candleFile: File, feedFile: File) : AutoCloseable {
    private class Row(val time: Long, val open: Double?, val high: Double?, val low: Double?, val close: Double?, val volume: Double?)

    /** symbol -> rows in time order; an empty field is a null slot. */
    private val rows: Map<String, List<Row>> = candleFile.readLines().drop(1).filter { it.isNotBlank() }
        .map { it.split(",") }
        .groupBy({ it[0] }, { f -> Row(f[1].toLong(), f[2].toDoubleOrNull(), f[3].toDoubleOrNull(), f[4].toDoubleOrNull(), f[5].toDoubleOrNull(), f[6].toDoubleOrNull()) })
        .mapValues { (_, list) -> list.sortedBy { it.time } }

    /** guid, pubDate, title, description */
    private val items = feedFile.readLines().drop(1).filter { it.isNotBlank() }.map { it.split("\t") }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v8/finance/chart/") { exchange -> exchange.use { chart(it) } }
        createContext("/rss") { exchange -> exchange.use { reply(it, 200, "application/rss+xml", rss()) } }
        start()
    }

    /** Base URL for `market.data.url`. */
    val url: String = "http://127.0.0.1:${server.address.port}"

    /** URL for `market.news.url`. */
    val newsUrl: String = "$url/rss"

    override fun close() = server.stop(0)

    private fun reply(exchange: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun chart(exchange: HttpExchange) {
        val symbol = exchange.requestURI.path.substringAfterLast('/')
        val query = (exchange.requestURI.query ?: "").split("&").associate { it.substringBefore('=') to it.substringAfter('=') }
        val step = mapOf("1m" to 60L, "5m" to 300L, "15m" to 900L, "60m" to 3600L, "1h" to 3600L, "1d" to 86400L)[query["interval"]]
        val span = mapOf("1d" to 1L, "5d" to 5L, "1mo" to 30L, "3mo" to 90L, "6mo" to 180L, "1y" to 365L)[query["range"]]?.times(86400L)
        val all = rows[symbol]
        if (all == null || step == null) {
            val error = if (all == null) "No data found, symbol may be delisted" else "Invalid interval"
            return reply(exchange, if (all == null) 404 else 400, "application/json",
                """{"chart":{"result":null,"error":{"code":"Bad Request","description":"$error"}}}""")
        }
        val last = all.last().time
        val valid = all.filter { it.close != null }
        // The last 24 h of rows give the day's range; the close before them is the previous close.
        val day = valid.filter { it.time > last - 86400 }
        val previousClose = valid.lastOrNull { it.time <= last - 86400 }?.close ?: day.first().open
        // Rows in the range, merged into buckets of the interval.
        val candles = all.filter { span == null || it.time > last - span }.groupBy { it.time / step * step }.map { (time, bucket) ->
            val traded = bucket.filter { it.close != null }
            if (traded.isEmpty()) Row(time, null, null, null, null, null)
            else Row(time, traded.first().open, traded.maxOf { it.high!! }, traded.minOf { it.low!! }, traded.last().close, traded.sumOf { it.volume ?: 0.0 })
        }
        fun series(value: (Row) -> Any?) = candles.joinToString(",", "[", "]") { value(it)?.toString() ?: "null" }
        reply(exchange, 200, "application/json", """{"chart":{"result":[{"meta":{"symbol":"$symbol","regularMarketPrice":${valid.last().close},""" +
            """"chartPreviousClose":$previousClose,"regularMarketDayHigh":${day.maxOf { it.high!! }},"regularMarketDayLow":${day.minOf { it.low!! }}},""" +
            """"timestamp":${series { it.time }},"indicators":{"quote":[{"open":${series { it.open }},"high":${series { it.high }},""" +
            """"low":${series { it.low }},"close":${series { it.close }},"volume":${series { it.volume }}}]}}],"error":null}}""")
    }

    private fun rss(): String {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return """<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>FX Stand-in News</title>""" +
            items.joinToString("") { (guid, date, title, text) ->
                "<item><guid>${esc(guid)}</guid><pubDate>${esc(date)}</pubDate><title>${esc(title)}</title><description>${esc(text)}</description></item>"
            } + "</channel></rss>"
    }
}
