package com.dravolin

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import consent.ConsentStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest : HostTest() {
    private val none = tcString(purpose = false, feature = false)
    private val iab = tcString()

    // Starts with the flag and waits for the consent gate's decision
    private fun startsWith(flag: Int, consent: String): Boolean {
        DravoLin.stop(app)
        ShadowLog.clear()
        val dravoLin = DravoLin.configure(app, "app-1", flag).apply { setDebugModeEnabled(true) }
        writeConsent(consent)
        dravoLin.start()
        assertTrue(waitUntil { logged("Run") })
        return started()
    }

    @Test
    fun startWithProvidedConsentStartsLocation() {
        writeConsent("any")
        DravoLin.configure(app, "app-1", 1).start()
        assertTrue(waitUntil { started() })
    }

    @Test
    fun consentFlagsGateTheStart() {
        val vendor = tcString(vendor = true)
        assertTrue(startsWith(1, none))
        assertTrue(startsWith(2, iab))
        assertFalse(startsWith(2, tcString(purpose = false)))
        assertFalse(startsWith(2, tcString(feature = false)))
        assertFalse(startsWith(2, "not a consent string"))
        assertFalse(startsWith(3, iab))
        assertTrue(startsWith(3, vendor))
        assertEquals(listOf(vendor, "1", "1"), ConsentStrings.run { listOf(iabConsent, madvertiseConsent, consentDetail) })
        assertFalse(startsWith(0, vendor))
    }

    @Test
    fun nothingStartsWithoutAdvertisingIdOrConsentString() {
        writeConsent("any")
        AdvertisingIdClient.limitAdTracking = true
        DravoLin.configure(app, "app-1", 1).apply { setDebugModeEnabled(true) }.start()
        assertTrue(waitUntil { logged("Advertising ID not available") })
        assertFalse(started())
        AdvertisingIdClient.limitAdTracking = false
        writeConsent(null)
        DravoLin.configure(app, "app-1", 1).start()
        assertFalse(waitUntil(500) { started() })
    }

    @Test
    fun newConsentStringRestartsTheGate() {
        assertTrue(startsWith(2, iab))
        writeConsent(none)
        assertTrue(waitUntil { !started() })
        writeConsent(iab)
        assertTrue(waitUntil { started() })
    }
}
