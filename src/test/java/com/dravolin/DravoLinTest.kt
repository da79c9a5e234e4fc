package com.dravolin

import app.util.DebugLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DravoLinTest : HostTest() {
    @Test
    fun version() = assertEquals("4.1.0", DravoLin.version)

    @Test
    fun configureStoresTheAppIdAndTheServersDebugState() {
        assertSame(DravoLin.configure(app, "app-1", 1), DravoLin.configure(null, "app-2", 1))
        assertEquals("app-1", pref.getAppId())
        assertFalse(DebugLogger.debugEnabled)
        pref.updatePreferences(mapOf("Loc-Debug" to "1"))
        DravoLin.configure(app, "app-1", 1)
        assertTrue(DebugLogger.debugEnabled)
    }

    @Test
    fun setDebugModeEnabledSwitchesLogcat() {
        val dravoLin = DravoLin.configure(app, "app-1", 1)
        for ((enabled, serverDebug, logs) in listOf(Triple(true, "0", true), Triple(false, "0", false), Triple(false, "1", true))) {
            pref.updatePreferences(mapOf("Loc-Debug" to serverDebug))
            dravoLin.setDebugModeEnabled(enabled)
            ShadowLog.clear()
            DravoLin.stop(null)
            assertEquals(logs, logged("Stop not run"))
        }
    }

    @Test
    fun startWithoutAppIdStartsNothing() {
        writeConsent("any")
        DravoLin.configure(app, "", 1).apply { setDebugModeEnabled(true) }.start()
        assertTrue(logged("App ID not available"))
        assertFalse(waitUntil(500) { started() })
    }
}
