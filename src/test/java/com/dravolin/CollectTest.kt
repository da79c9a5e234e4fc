package com.dravolin

import android.Manifest
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CollectTest : HostTest() {
    private fun start() {
        writeConsent("any")
        DravoLin.configure(app, "app-1", 1).apply { setDebugModeEnabled(true) }.start()
        assertTrue(waitUntil { logged("Run - Init") })
    }

    @Test
    fun startedTrackingStoresLocationsWithTheAppState() {
        start()
        simulate(48.85, 2.35)
        simulate(45.76, 4.83)
        assertTrue(waitUntil { rows().size == 2 })
        assertEquals(listOf(48.85 to 2.35, 45.76 to 4.83), rows().map { it.latitude to it.longitude })
        assertEquals(listOf("background", "background"), rows().map { it.lifecycle })
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Event.ON_START)
        simulate(43.30, 5.37)
        lifecycle.handleLifecycleEvent(Event.ON_STOP)
        assertTrue(waitUntil { rows().size == 3 })
        assertEquals("foreground", rows()[2].lifecycle)
    }

    @Test
    fun stopEndsTracking() {
        start()
        DravoLin.stop(app)
        simulate(48.85, 2.35)
        assertFalse(waitUntil(500) { rows().isNotEmpty() })
        assertFalse(started())
    }

    @Test
    fun dailyLimitAndServerClockOffset() {
        pref.updatePreferences(mapOf("Loc-Max-Daily-Event" to "2", "Loc-Current-Time" to "${System.currentTimeMillis() / 1000 + 3600}"))
        start()
        simulate(48.85, 2.35, time = 1_000_000)
        simulate(45.76, 4.83)
        assertTrue(waitUntil { pref.getDailyIncrement().second == 2 })
        assertEquals(4_600_000.0, rows()[0].time.toDouble(), 1000.0)
        simulate(43.30, 5.37)
        assertTrue(logged("Daily limit reached"))
        assertEquals(2, rows().size)
    }

    @Test
    fun withoutPermissionNothingIsRequested() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        assertTrue(logged("Location permission not granted"))
        assertFalse(started())
    }
}
