package com.dravolin

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.util.DebugLogger
import com.dravolin.data.db.Database
import com.dravolin.helper.data.PreferenceSharedHelper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.iabtcf.encoder.TCStringEncoder
import consent2.ConsentChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

// Plays the host app under Robolectric: WorkManager's test driver, the permission, a CMP's consent
abstract class HostTest {
    val app = RuntimeEnvironment.getApplication()!!
    val pref get() = PreferenceSharedHelper.getInstance(app)!!

    @Before
    fun host() {
        // The SDK's singletons outlive Robolectric's application of the test before
        for (type in listOf(PreferenceSharedHelper::class.java, Database::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        DebugLogger.debugEnabled = false
        AdvertisingIdClient.limitAdTracking = false
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun closeWorkDatabase() = WorkManagerTestInitHelper.closeWorkDatabase()

    fun tcString(purpose: Boolean = true, feature: Boolean = true, vendor: Boolean = false): String =
        TCStringEncoder.newBuilder().version(2).apply { if (purpose) addPurposesConsent(1) }
            .apply { if (feature) addSpecialFeatureOptIns(1) }
            .apply { if (vendor) addVendorConsent(ConsentChecker.IAB_VENDOR_ID) }.encode()

    fun writeConsent(consent: String?) =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", consent).apply()

    // Idles the main looper until the condition holds or the time is up
    fun waitUntil(millis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return condition()
    }

    fun logged(message: String) = ShadowLog.getLogs().any { it.msg.contains(message) }

    fun started() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadWorker.NAME).get()
        .any { !it.state.isFinished }

    fun simulate(latitude: Double, longitude: Double, time: Long = System.currentTimeMillis()) {
        val location = Location(LocationManager.FUSED_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = time
        // The fused provider delivers no faster than the requested interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pref.getFrequencyLow()))
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The app's manifest meta-data that names the endpoint
    fun endpoint(url: String?) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString(UploadWorker.ENDPOINT, url) }
    }

    fun runPeriodicWork() {
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadWorker.NAME).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
    }

    fun rows() = runBlocking(Dispatchers.IO) { Database.getInstance(app).eventDao().getAll() }
}
