// Stand-in for Google Play services' advertising ID, which does not run here: one random ID per
// process, with limit-ad-tracking off unless a test switches it on.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    private val processId = UUID.randomUUID().toString()

    @JvmStatic
    var limitAdTracking = false

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = Info(processId, limitAdTracking)
}
