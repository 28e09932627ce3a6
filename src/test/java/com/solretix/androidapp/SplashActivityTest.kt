/*
 * Launches SplashActivity as the launcher resolves it and checks what it hands on: the splash
 * video it plays, when it starts WebviewActivity, the launch count kept through HelperFunctions,
 * and the OneSignal player id that reaches the web screen's URL.
 */
package com.solretix.androidapp

import android.widget.VideoView
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun video(splash: SplashActivity) = shadowOf(splash.findViewById<VideoView>(R.id.videoView))

    @Test
    fun firstLaunchPlaysTheSplashVideoThenOpensTheWebScreen() {
        val splash = Host.launch()
        // The video comes from the raw resource, addressed by package name and resource id.
        assertEquals("android.resource://com.solretix.androidapp/" + R.raw.splash_video, video(splash).videoURIString)
        // Nothing starts until the video's completion listener fires.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        video(splash).onCompletionListener.onCompletion(null)
        assertEquals(WebviewActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(1, HelperFunctions.getLaunchCount(splash))
    }

    @Test
    fun launchesFiveToNineOfTenSkipTheVideo() {
        repeat(5) { HelperFunctions.incrementLaunchCount(Host.app) }
        val splash = Host.launch()
        // No video URI is set: the sixth launch skips the video and goes straight to the web
        // screen.
        assertNull(video(splash).videoURIString)
        assertEquals(WebviewActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(6, HelperFunctions.getLaunchCount(splash))
    }

    @Test
    fun homePageCarriesThePlayerIdOnceTheDeviceIsRegistered() {
        // A context alone gives no player id, so the home page carries no osplayerid parameter.
        OneSignal.initWithContext(Host.app)
        assertEquals("https://eventapp.example/", Host.webView(Host.web().get()).url)

        val splash = Host.launch()
        video(splash).onCompletionListener.onCompletion(null)
        // Launching the splash registered the device, so a player id now exists and the next web
        // screen appends it.
        val playerId = OneSignal.getDeviceState()!!.userId
        assertNotNull(playerId)
        assertEquals("https://eventapp.example/?osplayerid=$playerId", Host.webView(Host.next(splash).get()).url)
    }
}
