/*
 * Keeps a launch counter and the current icon number in two separate private SharedPreferences
 * files, each read back as 0 until first written.
 */
package com.solretix.androidapp

import android.content.Context

object HelperFunctions {

    fun incrementLaunchCount(context: Context) {
        val sharedPreferences = context.getSharedPreferences("APP_LAUNCH_COUNT", Context.MODE_PRIVATE)
        val currentCount = sharedPreferences.getInt("LAUNCH_COUNT", 0)
        // apply saves to disk in the background but updates the in-memory value at once, so a
        // getLaunchCount right after already sees the new count.
        sharedPreferences.edit().putInt("LAUNCH_COUNT", currentCount + 1).apply()
    }

    fun getLaunchCount(context: Context): Int {
        val sharedPreferences = context.getSharedPreferences("APP_LAUNCH_COUNT", Context.MODE_PRIVATE)
        return sharedPreferences.getInt("LAUNCH_COUNT", 0)
    }

    /**
     * Replaces any earlier stored number; the id is stored as given.
     */
    fun setCurrentAppIconID(context: Context, iconId: Int) {
        val sharedPreferences = context.getSharedPreferences("CURRENT_APP_ICON_ID", Context.MODE_PRIVATE)
        sharedPreferences.edit().putInt("APP_ICON_ID", iconId).apply()
    }

    fun getCurrentAppIconID(context: Context): Int {
        val sharedPreferences = context.getSharedPreferences("CURRENT_APP_ICON_ID", Context.MODE_PRIVATE)
        return sharedPreferences.getInt("APP_ICON_ID", 0)
    }
}
