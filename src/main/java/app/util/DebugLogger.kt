package app.util

import android.util.Log

// Writes the SDK's log lines to Logcat, only while debugEnabled is true
object DebugLogger {
    @JvmStatic
    var debugEnabled = false

    fun logInfo(tag: String, message: String) {
        if (debugEnabled) Log.i(tag, message)
    }

    fun logWarning(tag: String, message: String) {
        if (debugEnabled) Log.w(tag, message)
    }

    fun logError(tag: String, message: String) {
        if (debugEnabled) Log.e(tag, message)
    }
}
