// A stand-in for Google's Gemini generateContent REST API, for tests and the start runner.
package com.example.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves `POST /v1beta/models/{model}:generateContent?key=K` on a free loopback port. A key that
 * does not start with "AIza" gets HTTP 400; any other key gets a reply built from the model and
 * the prompt's labelled lines (ASSET:, ACTION:, ...) and the user's question, if any.
 */
class GeminiStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1beta/models/") { exchange ->
            val model = exchange.requestURI.path.removePrefix("/v1beta/models/").substringBefore(":")
            val key = exchange.requestURI.query.orEmpty().split("&")
                .firstOrNull { it.startsWith("key=") }?.removePrefix("key=").orEmpty()
            val (code, body) = if (!key.startsWith("AIza")) {
                400 to JSONObject().put("error", JSONObject().put("code", 400)
                    .put("message", "API key not valid. Please pass a valid API key.")).toString()
            } else {
                val prompt = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                    .getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text")
                200 to JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
                    JSONObject().put("parts", JSONArray().put(JSONObject().put("text", answer(model, prompt))))))).toString()
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun answer(model: String, prompt: String): String {
        val lines = prompt.lines().map { it.trim() }
        val labelled = lines.filter { Regex("^[A-Z0-9][A-Z0-9 /()]*: .+").matches(it) }
        val questionAt = lines.indexOf("User Question:")
        val question = if (questionAt >= 0) lines.getOrNull(questionAt + 1)?.trim('"') else null
        return buildString {
            append("[$model] ")
            if (labelled.isEmpty() && question == null) append("Received ${prompt.length} characters.")
            labelled.forEach { append('\n').append(it) }
            if (question != null) append("\nQuestion: ").append(question)
        }
    }

    override fun close() = server.stop(0)
}
