// A stand-in for the licence server (LicenseConfig.SERVER_URL), for tests and the start runner.
// It always refuses a licence and a trial; check_update answers with the version it was started with.
package com.example.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class LicenseServerStub(private val latestVersion: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/license.php"

    init {
        server.createContext("/license.php") { exchange ->
            val req = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
            val slug = req.optString("app_slug")
            val device = req.optString("device_id")
            val reply = when (req.optString("action")) {
                "activate" -> JSONObject().put("success", false)
                    .put("error", "License key ${req.optString("license_key")} is not valid for $slug.")
                "verify" -> JSONObject().put("success", false).put("status", "INACTIVE")
                "check_trial" -> JSONObject().put("trial_active", false).put("days_left", 0)
                    .put("message", "The free trial of ${req.optString("app_name")} on device $device has ended.")
                "deactivate" -> JSONObject().put("success", true).put("message", "Device $device unlinked.")
                "check_update" -> JSONObject().put("success", true).put("latest_version", latestVersion)
                    .put("app_name", req.optString("app_name"))
                    .put("download_url", url.replace("license.php", "download/$slug-$latestVersion.apk"))
                else -> JSONObject().put("success", false).put("error", "Unknown action.")
            }
            val bytes = reply.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
