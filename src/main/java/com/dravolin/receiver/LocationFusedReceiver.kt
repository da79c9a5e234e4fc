package com.dravolin.receiver

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.util.DebugLogger
import com.dravolin.UploadWorker
import com.dravolin.data.db.Database
import com.dravolin.helper.data.PreferenceSharedHelper
import entity.LocationEntity
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Receives the fused provider's locations and stores them, up to the daily limit.
 */
class LocationFusedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val location = intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED) ?: return
        val pref = PreferenceSharedHelper.getInstance(context) ?: return
        if (pref.isDailyLimitReached()) {
            DebugLogger.logInfo("Location", "Daily limit reached")
            return
        }
        val entity = LocationEntity(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            time = location.time + pref.getCurrentTime(),
            lifecycle = pref.getLastLifeCycle()
        )
        storage.execute {
            Database.getInstance(context).eventDao().insert(entity)
            pref.incrementDailyCount()
            pref.saveLastLocation(location)
        }
    }

    companion object {
        // One thread keeps the rows and the daily count in the order the locations came
        private val storage = Executors.newSingleThreadExecutor()

        private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, LocationFusedReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        /**
         * Requests the fused provider's locations and schedules the upload
         */
        fun initialize(context: Context) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                DebugLogger.logWarning("Location", "Location permission not granted")
                return
            }
            val pref = PreferenceSharedHelper.getInstance(context)!!
            context.getSystemService(LocationManager::class.java)?.requestLocationUpdates(
                LocationManager.FUSED_PROVIDER, pref.getFrequencyLow(), pref.getMinDistanceLow(), pendingIntent(context)
            )
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UploadWorker.NAME, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<UploadWorker>(pref.getRsyncInterval(), TimeUnit.MILLISECONDS).build()
            )
        }

        /**
         * Removes the location updates and cancels the upload
         */
        fun stop(context: Context) {
            context.getSystemService(LocationManager::class.java)?.removeUpdates(pendingIntent(context))
            WorkManager.getInstance(context).cancelUniqueWork(UploadWorker.NAME)
        }
    }
}
