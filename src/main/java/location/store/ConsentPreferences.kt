package location.store

import android.content.Context
import androidx.preference.PreferenceManager

// Reads the consent string that a CMP writes in the app's default SharedPreferences
object ConsentPreferences {
    fun getConsentString(context: Context): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // TCF v2 first, then TCF v1
        return preferences.getString("IABTCF_TCString", null)
            ?: preferences.getString("IABConsent_ConsentString", null)
    }
}
