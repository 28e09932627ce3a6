package com.solretix.androidapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the host: starts the app from its launcher entry, and starts the activities that it asks for. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    fun launch(): SplashActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val entry = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        intent.setClassName(entry.packageName, entry.name)
        return start(Class.forName(entry.targetActivity ?: entry.name), intent).get() as SplashActivity
    }

    @Suppress("UNCHECKED_CAST")
    fun start(type: Class<*>, intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(type as Class<Activity>, intent).setup()

    /** Starts the activity that [from] asked for last. */
    fun next(from: Activity): ActivityController<Activity> {
        val intent = shadowOf(from).nextStartedActivity
        return start(Class.forName(intent.component!!.className), intent)
    }

    fun web(intent: Intent = Intent(app, WebviewActivity::class.java)) = start(WebviewActivity::class.java, intent)

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.webView)!!

    /** Runs what background threads posted to the main thread, waiting up to 5 s for [done]. */
    fun idleUntil(done: () -> Boolean) {
        for (i in 1..250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** A request as the WebView hands it to its client. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
