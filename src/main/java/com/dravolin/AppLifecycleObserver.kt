package com.dravolin

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dravolin.helper.data.PreferenceSharedHelper

/**
 * Saves whether the app is in the foreground or the background, for the rows collected next.
 */
class AppLifecycleObserver(private val context: Context) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        PreferenceSharedHelper.getInstance(context)?.saveLastLifeCycle("foreground")
    }

    override fun onStop(owner: LifecycleOwner) {
        PreferenceSharedHelper.getInstance(context)?.saveLastLifeCycle("background")
    }
}
