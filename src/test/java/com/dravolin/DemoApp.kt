package com.dravolin

import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

// The example app, with Robolectric as the device: run by the README's start command against
// the stubs/ server that -Dendpoint names, not by the tests. HostTest grants the location
// permission and does the host's part for WorkManager.
@RunWith(RobolectricTestRunner::class)
class DemoApp : HostTest() {
    @Test
    fun run() {
        val endpoint = System.getProperty("endpoint")
        endpoint(endpoint)
        writeConsent(tcString(vendor = true))
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Event.ON_START)
        DravoLin.configure(app, "demo-app", 1).start()
        // The periodic work runs once at the start, with nothing stored yet
        waitUntil { logged("Worker result") }
        simulate(48.8566, 2.3522)
        simulate(45.7640, 4.8357)
        waitUntil { rows().size == 2 }
        println("Rows stored: ${rows()}")
        runPeriodicWork()
        waitUntil { rows().isEmpty() && pref.getMaxDailyEvent() != 200 }
        println("Server received: ${URL(endpoint).readText()}")
        println("Settings sent back: Loc-Max-Daily-Event ${pref.getMaxDailyEvent()}, Loc-Debug on ${pref.isDebugEnabled()}, clock offset ${pref.getCurrentTime()} ms")
    }
}
