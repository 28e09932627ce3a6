package com.solretix.androidapp

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the host: starts the app from its launcher entry, and starts the activities that it asks for. */
object Host {
    fun launch(): SplashActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val entry = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        intent.setClassName(entry.packageName, entry.name)
        return start(Class.forName(entry.targetActivity ?: entry.name), intent) as SplashActivity
    }

    @Suppress("UNCHECKED_CAST")
    fun start(type: Class<*>, intent: Intent): Activity = Robolectric.buildActivity(type as Class<Activity>, intent).setup().get()

    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        return start(Class.forName(intent.component!!.className), intent)
    }
}
