package com.dravolin.helper.data

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Pair
import androidx.annotation.Keep
import androidx.core.content.edit
import app.util.DebugLogger
import java.util.Calendar

/**
 * Server-sent settings are stored as the raw header strings and parsed each time they are read.
 */
class PreferenceSharedHelper(context: Context) {
    @Keep
    companion object {
        private var instance: PreferenceSharedHelper? = null

        fun getInstance(context: Context): PreferenceSharedHelper? {
            if (instance == null) {
                // Holding the application context keeps the cached singleton from pinning an
                // Activity.
                instance = PreferenceSharedHelper(context.applicationContext)
            }
            return instance
        }
    }

    private val preferences =
        context.getSharedPreferences("madvertiselocations_preference", Context.MODE_PRIVATE)

    // Save methods
    private fun saveMaxDailyEvent(header: String) {
        preferences.edit {
            putString("Loc-Max-Daily-Event", header)
        }
    }

    private fun saveFrequencyLow(header: String) {
        preferences.edit {
            putString("Loc-Frequency-Low", header)
        }
    }

    private fun saveFrequencyHigh(header: String) {
        preferences.edit {
            putString("Loc-Frequency-High", header)
        }
    }


    private fun saveMinDistanceLow(header: String) {
        preferences.edit {
            putString("Loc-Min-Distance-Low", header)
        }
    }

    private fun saveBreakPointDetect(header: String) {
        preferences.edit {
            putString("Loc-BreakPoint-Detect", header)
        }
    }

    private fun saveDebug(header: String) {
        preferences.edit {
            putString("Loc-Debug", header)
        }
    }

    private fun saveMaxStaticPoints(header: String) {
        preferences.edit {
            putString("Loc-Max-Static-Points", header)
        }
    }

    private fun saveThresholdSpeed(header: String) {
        preferences.edit {
            putString("Loc-Threshold-Speed", header)
        }
    }


    private fun saveRsyncInterval(header: String) {
        preferences.edit {
            putString("Loc-Rsync-Interval", header)
        }
    }


    /**
     * Returns (millis of last increment, count). When nothing is saved, both are 0, which never
     * matches today.
     */
    fun getDailyIncrement(): Pair<Long, Int> {
        val dailyTimeStamp: Long = preferences.getLong("madvertise_daily_increment_date", 0L)
        val dailyIncrement: Int = preferences.getInt("madvertise_daily_increment_number", 0)
        return Pair(dailyTimeStamp, dailyIncrement)

    }

    /**
     * The count restarts at 1 unless the stored date is today. For example, a count of 7 saved
     * yesterday becomes 1, and a count of 7 saved today becomes 8.
     */
    fun incrementDailyCount() {
        val currentDailyIncrement = getDailyIncrement()
        var newDailyIncrementNumber = 1
        val todayCalendar = Calendar.getInstance()
        val dailyIncrementCalendar = Calendar.getInstance()
        dailyIncrementCalendar.timeInMillis = currentDailyIncrement.first

        // Same day means same YEAR and DAY_OF_YEAR in the device's default time zone, so the count
        // resets at local midnight.
        if (todayCalendar.get(Calendar.YEAR) == dailyIncrementCalendar.get(Calendar.YEAR) &&
            todayCalendar.get(Calendar.DAY_OF_YEAR) == dailyIncrementCalendar.get(Calendar.DAY_OF_YEAR)
        ) {
            newDailyIncrementNumber = currentDailyIncrement.second + 1
        }
        saveDailyIncrement(System.currentTimeMillis(), newDailyIncrementNumber)
    }

    fun saveDailyIncrement(date: Long, dailyIncrement: Int) {
        preferences.edit {
            putLong("madvertise_daily_increment_date", date)
            putInt("madvertise_daily_increment_number", dailyIncrement)
        }
    }

    /**
     * With the default maximum of 200, a count of 200 dated today gives true. The same count dated
     * yesterday gives false.
     */
    fun isDailyLimitReached(): Boolean {
        val dailyIncrement = getDailyIncrement()
        val todayCalendar = Calendar.getInstance()
        val dailyIncrementCalendar = Calendar.getInstance()
        dailyIncrementCalendar.timeInMillis = dailyIncrement.first

        if (todayCalendar.get(Calendar.YEAR) == dailyIncrementCalendar.get(Calendar.YEAR) &&
            todayCalendar.get(Calendar.DAY_OF_YEAR) == dailyIncrementCalendar.get(Calendar.DAY_OF_YEAR)
        ) {
            if (dailyIncrement.second >= getMaxDailyEvent()) {
                return true
            }
        }

        return false
    }

    fun getMaxDailyEvent(): Int {
        // A stored value that is not an integer throws NumberFormatException here.
        val dailyEventStr = preferences.getString("Loc-Max-Daily-Event", "200")
        return dailyEventStr!!.toInt()
    }

    fun saveLastLocation(lastLocation: Location) {
        preferences.edit {
            // SharedPreferences has no double type. The raw bits keep the exact value, and
            // getLastLocation reverses this with longBitsToDouble.
            putLong("location-latitude", lastLocation.latitude.toRawBits())
            putLong("location-longitude", lastLocation.longitude.toRawBits())
            putLong("location-time", lastLocation.time)
            putFloat("location-accuracy", lastLocation.accuracy)
        }
    }

    fun saveCurrentTime(header: Long) {
        // The header is in seconds and is stored as an offset in ms from the local clock. For
        // example, a header of 100 with a local clock of 99,000 ms stores 1,000.
        val timeDifference = (header * 1000) - System.currentTimeMillis()
        preferences.edit {
            putLong("Loc-Current-Time", timeDifference)
        }
    }

    fun saveRequestType(type: Int) {
        preferences.edit {
            putInt("madvertise_new_type_request", type)
        }
    }

    fun getRequestType(): Int {
        return preferences.getInt("madvertise_new_type_request", 0)
    }

    fun getCurrentTime(): Long {
        return preferences.getLong("Loc-Current-Time", 0L)
    }

    fun saveDatabaseDays(header: Long) {
        preferences.edit {
            putLong("Loc-Database-Days", header)
        }
    }

    fun getDatabaseDays(): Long {
        return preferences.getLong("Loc-Database-Days", 30L)
    }

    fun getLocationCount(): Int {
        return preferences.getInt("Loc-Location-Count", 0)
    }

    fun saveLocationCount(nb: Int) {
        preferences.edit {
            putInt("Loc-Location-Count", nb)
        }
    }

    fun getFrequencyLow(): Long {
        val frequencyLowstr = preferences.getString("Loc-Frequency-Low", "20000")
        return frequencyLowstr!!.toLong()
    }

    fun getFrequencyHigh(): Long {
        val frequencyHighstr = preferences.getString("Loc-Frequency-High", "120000")
        return frequencyHighstr!!.toLong()
    }

    /**
     * This float is separate from the string "Loc-Min-Distance-Low" that the server writes.
     */
    fun getMinDistanceValue(): Float {
        return preferences.getFloat("Loc-Min-Distance-Value", 0f)
    }

    fun saveMinDistanceValue(header: Float) {
        preferences.edit {
            putFloat("Loc-Min-Distance-Value", header)
        }
    }

    /**
     * The only getter that falls back to its default when the stored value does not parse.
     */
    fun getMaxStaticPoints(): Int {
        return try {
            val maxStaticstr = preferences.getString("Loc-Max-Static-Points", "5")
            maxStaticstr!!.toInt()
        } catch (e: Exception) {
            5
        }
    }

    fun getMinDistanceLow(): Float {
        val minLowStr = preferences.getString("Loc-Min-Distance-Low", "50")
        return minLowStr!!.toFloat()
    }

    fun saveForceDebugState(isEnabled: String) {
        preferences.edit {
            putString("force-Debug-state", isEnabled)
        }
    }

    /**
     * Either the server's "Loc-Debug" or the local forced state set to "1" enables logging.
     */
    fun isDebugEnabled(): Boolean {
        val debugStr = preferences.getString("Loc-Debug", "0")
        val debugForce = preferences.getString("force-Debug-state", "0")
        return (debugForce == "1") || (debugStr == "1")
    }

    fun getBreakPointDetect(): Int {
        val breakPointStr = preferences.getString("Loc-BreakPoint-Detect", "3")
        return breakPointStr!!.toInt()
    }

    fun getThresholdSpeed(): Float {
        val thresholdSpeedStr = preferences.getString("Loc-Threshold-Speed", "200")
        return thresholdSpeedStr!!.toFloat()
    }


    fun isLastSpeedHigh(): Boolean {
        return preferences.getBoolean("Last_Speed_High", false)
    }

    fun saveLastSpeedHigh(islast: Boolean) {
        preferences.edit {
            putBoolean("Last_Speed_High", islast)
        }
    }


    fun isLastMaxCount(): Boolean {
        return preferences.getBoolean("Last_Max_Count", false)
    }

    fun saveLastMaxCount(islast: Boolean) {
        preferences.edit {
            putBoolean("Last_Max_Count", islast)
        }
    }


    fun getLastLifeCycle(): String? {
        return preferences.getString("Last_Life_Cycle", "background")
    }

    fun saveLastLifeCycle(lifeCycle: String) {
        preferences.edit {
            putString("Last_Life_Cycle", lifeCycle)
        }
    }

    fun getRsyncInterval(): Long {
        return preferences.getString("Loc-Rsync-Interval", "900000")!!.toLong()
    }

    fun saveAppId(appId: String?) {
        preferences.edit {
            putString("app_id", appId)
        }
    }

    fun getAppId(): String? {
        // Returns "" when no app ID has been saved.
        return preferences.getString("app_id", "")
    }

    /**
     * If nothing has been saved, the result is 0.0/0.0 with time 0 and accuracy Float.MAX_VALUE.
     */
    fun getLastLocation(): Location {
        val lastLocation = Location("")
        val latitude: Double = preferences.getLong("location-latitude", 0).let {
            java.lang.Double.longBitsToDouble(it)
        }
        val longitude: Double = preferences.getLong("location-longitude", 0).let {
            java.lang.Double.longBitsToDouble(it)
        }
        val time: Long = preferences.getLong("location-time", 0)
        val accuracy: Float = preferences.getFloat("location-accuracy", Float.MAX_VALUE)
        lastLocation.latitude = latitude
        lastLocation.longitude = longitude
        lastLocation.time = time
        lastLocation.accuracy = accuracy
        return lastLocation
    }

    fun updatePreferences(headers: Map<String, String>) {
        DebugLogger.logInfo("Worker - POST ", "Update Preferences $headers")
        for ((headerKey, headerValue) in headers) {
            // Unknown keys are ignored. Only "Loc-Current-Time" and "Loc-Database-Days" are parsed
            // here, and a non-numeric value for either throws and skips the remaining headers. The
            // other keys are parsed later by their getters.
            when (headerKey) {
                "Loc-Current-Time" -> saveCurrentTime(headerValue.toLong())
                "Loc-Max-Static-Points" -> saveMaxStaticPoints(headerValue)
                "Loc-Frequency-Low" -> saveFrequencyLow(headerValue)
                "Loc-Min-Distance-Low" -> saveMinDistanceLow(headerValue)
                "Loc-Debug" -> saveDebug(headerValue)
                "Loc-Threshold-Speed" -> saveThresholdSpeed(headerValue)
                "Loc-BreakPoint-Detect" -> saveBreakPointDetect(headerValue)
                "Loc-Max-Daily-Event" -> saveMaxDailyEvent(headerValue)
                "Loc-Database-Days" -> saveDatabaseDays(headerValue.toLong())
                "Loc-Frequency-High" -> saveFrequencyHigh(headerValue)
                "Loc-Rsync-Interval" -> saveRsyncInterval(headerValue)
            }
        }
    }
}
