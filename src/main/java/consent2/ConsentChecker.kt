package consent2

import android.content.Context
import com.iabtcf.decoder.TCString
import consent.ConsentStrings
import location.store.ConsentPreferences

object ConsentChecker {
    /**
     * The SDK's own vendor ID in the IAB Global Vendor List
     */
    const val IAB_VENDOR_ID = 1001

    /**
     * True when purpose 1 (store and access information) is consented and special feature 1
     * (precise geolocation) is opted in
     */
    fun canUseIab(context: Context): Boolean = decode(context)?.let { grantsIab(it) } == true

    /**
     * canUseIab and the vendor consent for the SDK's own vendor ID
     */
    fun canUseMadvertise(context: Context): Boolean =
        decode(context)?.let { grantsIab(it) && it.vendorConsent.contains(IAB_VENDOR_ID) } == true

    private fun grantsIab(tcString: TCString): Boolean =
        tcString.purposesConsent.contains(1) && tcString.specialFeatureOptIns.contains(1)

    // Records what was read in ConsentStrings; null when the string cannot be decoded
    private fun decode(context: Context): TCString? {
        val consent = ConsentPreferences.getConsentString(context) ?: return null
        ConsentStrings.iabConsent = consent
        return try {
            TCString.decode(consent).also {
                ConsentStrings.madvertiseConsent = if (it.vendorConsent.contains(IAB_VENDOR_ID)) "1" else "0"
                ConsentStrings.consentDetail = it.purposesConsent.toStream().toArray().joinToString(",")
            }
        } catch (exception: Exception) {
            null
        }
    }
}
