package com.dravolin

import android.content.Context
import android.content.pm.PackageManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.util.DebugLogger
import com.dravolin.data.db.Database
import com.dravolin.helper.data.PreferenceSharedHelper
import consent.ConsentStrings
import entity.LocationEntity
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Posts the stored locations to the endpoint that the host app names in its manifest, and
 * applies the settings that the server sends back in its Loc-* headers.
 */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        const val NAME = "dravolin-upload"
        const val ENDPOINT = "com.dravolin.ENDPOINT"

        // Header names are case-insensitive: updatePreferences gets them in this spelling
        private val HEADERS = listOf(
            "Loc-Current-Time", "Loc-Max-Static-Points", "Loc-Frequency-Low", "Loc-Min-Distance-Low",
            "Loc-Debug", "Loc-Threshold-Speed", "Loc-BreakPoint-Detect", "Loc-Max-Daily-Event",
            "Loc-Database-Days", "Loc-Frequency-High", "Loc-Rsync-Interval"
        )
    }

    override suspend fun doWork(): Result {
        val context = applicationContext
        val pref = PreferenceSharedHelper.getInstance(context)!!
        val endpoint = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(ENDPOINT)
        if (endpoint == null) {
            DebugLogger.logError("Worker - POST", "No $ENDPOINT meta-data")
            return Result.failure()
        }
        val dao = Database.getInstance(context).eventDao()
        dao.deleteOlderThan(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(pref.getDatabaseDays()))
        val rows = dao.getAll()
        if (rows.isEmpty()) return Result.success()
        try {
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body(pref, rows).toByteArray()) }
            if (connection.responseCode !in 200..299) {
                DebugLogger.logError("Worker - POST", "HTTP ${connection.responseCode}")
                return Result.retry()
            }
            dao.delete(rows)
            pref.updatePreferences(HEADERS.mapNotNull { name -> connection.getHeaderField(name)?.let { name to it } }.toMap())
            DebugLogger.debugEnabled = pref.isDebugEnabled()
            return Result.success()
        } catch (exception: Exception) {
            DebugLogger.logError("Worker - POST", "Failed: $exception")
            return Result.retry()
        }
    }

    private fun body(pref: PreferenceSharedHelper, rows: List<LocationEntity>): String = JSONObject()
        .put("appId", pref.getAppId())
        .put("advertisingId", advertisingId(applicationContext))
        .put("iabConsent", ConsentStrings.iabConsent)
        .put("madvertiseConsent", ConsentStrings.madvertiseConsent)
        .put("consentDetail", ConsentStrings.consentDetail)
        .put("locations", JSONArray(rows.map {
            JSONObject().put("latitude", it.latitude).put("longitude", it.longitude)
                .put("accuracy", it.accuracy.toDouble()).put("time", it.time).put("lifecycle", it.lifecycle)
        }))
        .toString()
}
