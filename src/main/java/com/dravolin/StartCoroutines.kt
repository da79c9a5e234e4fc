package com.dravolin

import android.content.Context
import app.util.DebugLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * The device's advertising ID, or null when the lookup fails or limit-ad-tracking is on.
 * Blocking: call it off the main thread.
 */
internal fun advertisingId(context: Context): String? = try {
    AdvertisingIdClient.getAdvertisingIdInfo(context).takeUnless { it.isLimitAdTrackingEnabled }?.id
} catch (exception: Exception) {
    null
}

internal suspend fun LocationStartCoroutine(context: Context, dravoLin: DravoLin) {
    dravoLin.checkAdIdThenStart(advertisingId(context))
}

internal fun AdIdLookupCoroutine(advertisingId: String?, dravoLin: DravoLin) {
    if (advertisingId.isNullOrEmpty()) {
        DebugLogger.logWarning("Initializing", "Advertising ID not available")
    } else {
        dravoLin.startLocation()
    }
}
