package com.dravolin

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import app.util.DebugLogger
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class UploadTest : HostTest() {
    private val bodies = CopyOnWriteArrayList<JSONObject>()
    private var status = 200
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            bodies.add(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            exchange.responseHeaders.add("Loc-Current-Time", "${System.currentTimeMillis() / 1000 + 3600}")
            exchange.responseHeaders.add("Loc-Debug", "1")
            exchange.responseHeaders.add("Loc-Max-Daily-Event", "50")
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    private val consent = tcString(vendor = true)

    @After
    fun stopServer() = server.stop(0)

    // Collects a location for each time, then points the endpoint at the server
    private fun collect(vararg times: Long) {
        writeConsent(consent)
        DravoLin.configure(app, "app-1", 3).apply { setDebugModeEnabled(true) }.start()
        // The periodic work runs once at the start, and without an endpoint it fails
        assertTrue(waitUntil { logged("No ${UploadWorker.ENDPOINT} meta-data") })
        for ((index, time) in times.withIndex()) simulate(48.85 + index, 2.35, time)
        assertTrue(waitUntil { rows().size == times.size })
        endpoint("http://127.0.0.1:${server.address.port}/")
    }

    private fun runWorker(): Result =
        runBlocking(Dispatchers.IO) { TestListenableWorkerBuilder<UploadWorker>(app).build().doWork() }

    @Test
    fun periodicWorkPostsTheLocationsAndAppliesTheServerSettings() {
        collect(System.currentTimeMillis(), System.currentTimeMillis())
        DravoLin.configure(app, "app-1", 3).setDebugModeEnabled(false)
        runPeriodicWork()
        // The server's Loc-Debug is the last thing that the worker applies
        assertTrue(waitUntil { DebugLogger.debugEnabled })
        assertTrue(rows().isEmpty())
        val body = bodies.single()
        assertEquals(listOf("app-1", advertisingId(app), consent, "1", "1"),
            listOf("appId", "advertisingId", "iabConsent", "madvertiseConsent", "consentDetail").map(body::getString))
        val locations = body.getJSONArray("locations")
        assertEquals(listOf(48.85, 49.85), (0..<locations.length()).map { locations.getJSONObject(it).getDouble("latitude") })
        assertEquals(50, pref.getMaxDailyEvent())
        assertEquals(3_600_000.0, pref.getCurrentTime().toDouble(), 1000.0)
    }

    @Test
    fun failedPostsKeepTheRows() {
        collect(System.currentTimeMillis())
        status = 500
        assertEquals(Result.retry(), runWorker())
        server.stop(0)
        assertEquals(Result.retry(), runWorker())
        endpoint(null)
        assertEquals(Result.failure(), runWorker())
        assertEquals(1, rows().size)
    }

    @Test
    fun rowsOlderThanTheDatabaseDaysArePurged() {
        pref.updatePreferences(mapOf("Loc-Database-Days" to "1"))
        collect(System.currentTimeMillis() - 2 * 86_400_000L, System.currentTimeMillis())
        assertEquals(Result.success(), runWorker())
        assertEquals(1, bodies.single().getJSONArray("locations").length())
        assertTrue(rows().isEmpty())
    }
}
