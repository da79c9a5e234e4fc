package com.dravolin

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import app.util.DebugLogger
import com.dravolin.helper.data.PreferenceSharedHelper
import com.dravolin.receiver.LocationFusedReceiver
import consent2.ConsentChecker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import location.store.ConsentPreferences

class DravoLin {
    @Keep
    companion object {
        @JvmField
        var context: Context? = null
        private var appId: String? = null
        private var consentFlag: Int = 0

        /**
         * Version of the SDK
         */
        @JvmStatic
        val version: String
            get() = "4.1.0"

        /**
         * Every configure call returns this same instance, so start() works on one shared object.
         */
        private val dravoLin: DravoLin = DravoLin()

        /**
         * Configure the SDK with appId provided and consent strategy to use
         * @return The DravoLin instance
         */
        @JvmStatic
        fun configure(context: Context?, appId: String?, consentFlag: Int): DravoLin {
            // The context must be assigned before initializeDebug runs, because initializeDebug
            // reads this static field with !!.
            DravoLin.context = context
            DravoLin.appId = appId
            DravoLin.consentFlag = consentFlag

            context?.let {
                // getInstance caches the helper built from the first context it sees. Later
                // contexts do not replace it.
                PreferenceSharedHelper.getInstance(it)?.saveAppId(appId)
                initializeDebug() // Ensure debug state is correctly set on app start
            }

            return dravoLin
        }

        /**
         * Stop location SDK
         * @param context
         */
        @JvmStatic
        fun stop(context: Context?) {
            context?.let {
                LocationFusedReceiver.stop(it)
            } ?: run {
                DebugLogger.logWarning("Initializing", "Stop not run - Context Null")
            }
        }

        /**
         * Initialize the debug mode based on the current state
         * This method is called at the start of the application
         */
        private fun initializeDebug() {
            // The only caller runs inside context?.let, so the !! holds there. Calling this before
            // configure would throw.
            PreferenceSharedHelper.getInstance(context!!)?.let {
                DebugLogger.debugEnabled = it.isDebugEnabled()
            } ?: run {
                DebugLogger.debugEnabled = false
            }
        }
    }

    private var mPreferencesListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    // One observer for every start: the lifecycle ignores adding the same observer again.
    private val lifecycleObserver by lazy { AppLifecycleObserver(context!!) }


    /**
     * The lookup is switched to the main thread, so the caller's dispatcher does not matter.
     */
    internal suspend fun checkAdIdThenStart(advertisingId: String?) {
        try {
            // Run AdIdLookupCoroutine within Coroutine
            withContext(Dispatchers.Main) {
                AdIdLookupCoroutine(advertisingId, this@DravoLin)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            DebugLogger.logError("Initializing", "Start failed: $exception")
        }
    }

    /**
     * This is re-entered from the preferences listener whenever a TCF consent key changes.
     */
    internal fun startLocation() {
        // Check if context is available
        if (context != null) {
            // Start only if a consent string is available
            if(ConsentPreferences.getConsentString(context!!) != null) {
                startWithConsentFlag()
            }
            // Unregister the previous preferences listener
            PreferenceManager.getDefaultSharedPreferences(context!!)
                .unregisterOnSharedPreferenceChangeListener(preferencesListener)
            // Register the new preferences listener
            PreferenceManager.getDefaultSharedPreferences(context!!)
                .registerOnSharedPreferenceChangeListener(preferencesListener)
        } else {
            // Log error if context is null
            DebugLogger.logError("Initializing", "Context Null")
        }
    }

    private fun startWithConsentFlag() {
        // Only 1, 2 and 3 start tracking. The unset default 0 and any other value stop it.
        when (consentFlag) {
            1 -> {
                // Consent flag is set to PROVIDE_CONSENT, initialize location
                DebugLogger.logInfo("Initializing", "Run - Provide consent")
                initializeLocation()
            }
            2 -> {
                // Consent flag is set to IAB, check consent and initialize if valid
                DebugLogger.logInfo("Initializing", "Run - Check IAB")
                if (ConsentChecker.canUseIab(context!!)) {
                    initializeLocation()
                } else {
                    // Stop location if IAB consent is invalid
                    stop(context)
                }
            }
            3 -> {
                // Consent flag is set to MADVERTISE, check consent and initialize if valid
                DebugLogger.logInfo("Initializing", "Run - Check Madvertise")
                if (ConsentChecker.canUseMadvertise(context!!)) {
                    initializeLocation()
                } else {
                    // Stop location if Madvertise consent is invalid
                    stop(context)
                }
            }
            else -> {
                // Default or unknown consent flag, stop location
                DebugLogger.logInfo("Initializing", "Not Run - Default")
                stop(context)
            }
        }
    }

    private fun initializeLocation() {
        if (context != null) {
            DebugLogger.logInfo("Initializing", "Run - Init")
            // ProcessLifecycleOwner observes the whole app's foreground and background state, not
            // a single Activity.
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
            LocationFusedReceiver.initialize(context!!)
        } else {
            DebugLogger.logWarning("Initializing", "Context Null")
        }
    }

    /**
     * Created once and kept in a field, so unregister and register get the same object. The
     * default SharedPreferences holds listeners only weakly, and this field keeps the listener
     * alive.
     */
    private val preferencesListener: SharedPreferences.OnSharedPreferenceChangeListener
        get() {
            if (mPreferencesListener == null) {
                mPreferencesListener =
                    SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences, key: String? ->
                        if (TextUtils.equals(
                                key,
                                "IABTCF_TCString"
                            ) || TextUtils.equals(key, "IABConsent_ConsentString")
                        ) {
                            startLocation()
                        }
                    }
            }

            return mPreferencesListener!!
        }

    /**
     * Main entry method to get the start the location
     */
    fun start() {
        // isEmpty is true for both null and "", so configure must receive a non-empty appId. A
        // null context skips the start without logging.
        if (!TextUtils.isEmpty(appId)) {
            context?.let {
                // The scope is new on each call and tied to no lifecycle, so the launched work is
                // never cancelled from here.
                CoroutineScope(Dispatchers.IO).launch {
                    LocationStartCoroutine(it, this@DravoLin)
                }
            }
        } else {
            DebugLogger.logWarning("Initializing", "App ID not available")
        }
    }

    /**
     * Enable or disable DEBUG logs
     *
     * @param isEnabled
     */
    fun setDebugModeEnabled(isEnabled: Boolean) {
        // Throws if configure has not set a context.
        val pref = PreferenceSharedHelper.getInstance(context!!)
        val enableDebug = if (isEnabled) "1" else "0"
        pref?.saveForceDebugState(enableDebug)
        // Passing false does not switch logging off while the server-sent "Loc-Debug" is "1",
        // because isDebugEnabled ORs both flags.
        DebugLogger.debugEnabled = pref?.isDebugEnabled() == true
    }
}
