package com.solretix.androidapp

import android.widget.VideoView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start under Robolectric, as the launcher starts it (README: mvn -B -q test -Dtest=AppStart). */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val splash = Host.launch()
        val video = shadowOf(splash.findViewById<VideoView>(R.id.videoView))
        println("Splash screen plays: " + video.videoURIString)
        video.onCompletionListener?.onCompletion(null)
        println("Web screen loads: " + Host.webView(Host.next(splash).get()).url)
    }
}
