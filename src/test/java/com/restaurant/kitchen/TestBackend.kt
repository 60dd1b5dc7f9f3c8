/*
 * Runs one in-process KitchenBackend for all tests in the JVM. Its init points RetrofitClient at
 * that server through the kitchen.api.url property, before the client is first built. reset copies
 * the seed file over the temporary data file, edit and order read and rewrite that file directly,
 * and awaitMain lets tests wait for responses to reach the main thread.
 */
package com.restaurant.kitchen

import android.os.Looper
import backend.KitchenBackend
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The backend stand-in, started once on a free port over a copy of the seed data that reset() renews. */
object TestBackend {
    val dataFile: File = File.createTempFile("kitchen-data", ".json")
    /**
     * Port 0 lets the OS pick a free port, and the real port is read back from the server.
     */
    private var backend = KitchenBackend(dataFile, 0)

    init {
        System.setProperty("kitchen.api.url", "http://127.0.0.1:${backend.server.address.port}/api/")
    }

    fun reset() {
        // The relative path resolves against the working directory, so the tests must run from the
        // project root.
        File("stubs/kitchen-data.json").copyTo(dataFile, overwrite = true)
    }

    fun issueToken() = runBlocking {
        RetrofitClient.api.login(LoginRequest("chef", "chef123")).body()!!.data!!.token
    }

    fun edit(change: (JsonObject) -> Unit) {
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        change(data)
        dataFile.writeText(GsonBuilder().serializeNulls().create().toJson(data))
    }

    fun order(data: JsonObject, id: Int): JsonObject =
        data["orders"].asJsonArray.map { it.asJsonObject }.first { it["id"].asInt == id }

    fun order(id: Int) = order(JsonParser.parseString(dataFile.readText()).asJsonObject, id)

    /** Runs the block while nothing listens on the backend's port. */
    fun unreachable(block: () -> Unit) {
        val port = backend.server.address.port
        backend.server.stop(0)
        try {
            block()
        } finally {
            // The new server binds the same port so RetrofitClient, whose base URL is fixed,
            // reaches it again. Its token set starts empty, so tokens issued before are no longer
            // accepted.
            backend = KitchenBackend(dataFile, port)
        }
    }
}

/** Idles the main looper until the condition holds, while a request is in flight. */
fun awaitMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Fails after 10 s instead of hanging the test.
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        // Sleeping gives OkHttp's thread time to deliver the response before the looper is drained
        // again.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
