// Stand-in for the OneSignal push SDK, whose registration needs OneSignal's servers: once it has a
// context and an app id, it registers the device by giving it a player id of its own, kept in the
// app's preferences across launches. No network.
package com.onesignal

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object OneSignal {
    private var preferences: SharedPreferences? = null

    fun initWithContext(context: Context) {
        preferences = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
    }

    fun setAppId(appId: String) {
        val preferences = preferences ?: return
        if (preferences.getString("player_id", null) == null) {
            preferences.edit().putString("app_id", appId).putString("player_id", UUID.randomUUID().toString()).apply()
        }
    }

    /** Null until initWithContext; its userId is null until the device is registered. */
    fun getDeviceState(): OSDeviceState? = preferences?.let { OSDeviceState(it.getString("player_id", null)) }
}

class OSDeviceState(val userId: String?)
