// Stand-in for the restaurant's backend, which is not in this repository: it serves the three
// endpoints that KitchenApi calls, under /api/, from one JSON data file (users and orders). The file is
// read on each request and written back when an order's status changes, so an order added to it
// shows at the app's next poll. Started alone by the README's command, or in-process by the tests.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

class KitchenBackend(private val dataFile: File, port: Int) {
    private val gson = GsonBuilder().setPrettyPrinting().serializeNulls().create()
    private val tokens = mutableSetOf<String>()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/api/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val method = exchange.requestMethod
        val text = exchange.requestBody.reader().readText()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        val orders = data["orders"].asJsonArray.map { it.asJsonObject }
        val statusPath = Regex("kitchen/orders/(\\d+)/status").matchEntire(path)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

        when {
            method == "POST" && path == "auth/login" -> {
                val user = data["users"].asJsonArray.map { it.asJsonObject }.find {
                    it["username"].asString == body["username"]?.asString &&
                        it["password"].asString == body["password"]?.asString
                } ?: return reply(exchange, 200, failure("Invalid username or password"))
                val issued = UUID.randomUUID().toString()
                tokens += issued
                val shown = JsonObject().apply {
                    add("name", user["name"])
                    add("role", user["role"])
                }
                reply(exchange, 200, success(JsonObject().apply {
                    add("user", shown)
                    addProperty("token", issued)
                }))
            }
            path.startsWith("kitchen/") && token !in tokens ->
                reply(exchange, 401, failure("Unauthorized"))
            method == "GET" && path == "kitchen/orders" -> {
                val open = orders.filter { it["status"].asString in OPEN_STATUSES }
                    .sortedByDescending { it["created_at"].asString }
                reply(exchange, 200, success(gson.toJsonTree(open)))
            }
            method == "PATCH" && statusPath != null -> {
                val order = orders.find { it["id"].asInt == statusPath.groupValues[1].toInt() }
                    ?: return reply(exchange, 404, failure("Order not found"))
                order.add("status", body["status"])
                dataFile.writeText(gson.toJson(data))
                reply(exchange, 200, success(order))
            }
            else -> reply(exchange, 404, failure("Not found"))
        }
    }

    private fun success(data: JsonElement) = JsonObject().apply {
        addProperty("success", true)
        add("data", data)
    }

    private fun failure(message: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("message", message)
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JsonObject) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        val OPEN_STATUSES = setOf("pending", "preparing", "ready")
    }
}

/** Serves the data file given as the first argument (stubs/kitchen-data.json by default) on 127.0.0.1:8080. */
fun main(args: Array<String>) {
    val backend = KitchenBackend(File(args.getOrElse(0) { "stubs/kitchen-data.json" }), 8080)
    println("Kitchen backend stand-in on http://127.0.0.1:${backend.server.address.port}/api/")
}
