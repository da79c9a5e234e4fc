package com.dravolin

import android.os.Bundle
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

// The example app, with Robolectric as the device: run by the README's start command against
// the stubs/ server that -Dendpoint names, not by the tests
@RunWith(RobolectricTestRunner::class)
class DemoApp : HostTest() {
    @Test
    fun run() {
        val endpoint = System.getProperty("endpoint")
        // The app's manifest meta-data
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString(UploadWorker.ENDPOINT, endpoint) }
        writeConsent(tcString(vendor = true))
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Event.ON_START)
        DravoLin.configure(app, "demo-app", 1).start()
        // The periodic work runs once at the start, with nothing stored yet
        waitUntil { logged("Worker result") }
        simulate(48.8566, 2.3522)
        simulate(45.7640, 4.8357)
        waitUntil { rows().size == 2 }
        println("Rows stored: ${rows()}")
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadWorker.NAME).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        waitUntil { rows().isEmpty() && pref.getMaxDailyEvent() != 200 }
        println("Server received: ${URL(endpoint).readText()}")
        println("Settings sent back: Loc-Max-Daily-Event ${pref.getMaxDailyEvent()}, Loc-Debug on ${pref.isDebugEnabled()}, clock offset ${pref.getCurrentTime()} ms")
    }
}
