/*
 * Tests WebviewActivity as Host.web starts it, reaching through Robolectric's WebView shadow to
 * call the WebViewClient and WebChromeClient the screen installed, as a real WebView would. The
 * tests cover where links open, the loader and its per-host cached GIF, pull-to-refresh,
 * permissions, file uploads, downloads, capture blocking on e-ticket pages and the back button.
 * Offline cases call goOffline before the screen acts, toasts are read back with ShadowToast, and
 * work on background threads is waited for with Host.idleUntil.
 */
package com.solretix.androidapp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterInputStream
import java.io.SequenceInputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pl.droidsonroids.gif.GifDrawable

@RunWith(RobolectricTestRunner::class)
class WebviewActivityTest {
    /**
     * With no active network info, ConnectivityManager reports no network, which the screen takes
     * as offline.
     */
    private fun goOffline() =
        shadowOf(Host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    /**
     * A browsable VIEW intent, as a link opened from another app arrives.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * Robolectric's WebView never calls these clients itself, so the tests call their callbacks
     * directly.
     */
    private fun client(activity: Activity) = shadowOf(Host.webView(activity)).webViewClient

    private fun chrome(activity: Activity) = shadowOf(Host.webView(activity)).webChromeClient

    @Test
    fun appLinkOpensInTheWebScreen() {
        val intent = link("https://www.iraq.eventapp.example/event/7")
        // The manifest must resolve this https link within the app's package to exactly one
        // activity; single throws on none or several.
        val entry = Host.app.packageManager.queryIntentActivities(intent.setPackage(Host.app.packageName), 0).single()
        assertEquals(WebviewActivity::class.java.name, entry.activityInfo.name)
        assertEquals("https://www.iraq.eventapp.example/event/7", Host.webView(Host.web(intent).get()).url)
    }

    @Test
    fun otherLinksOpenTheHomePage() {
        // A custom scheme, plain http on the app's host and a foreign host all fall back to the
        // home page; the URL is the assertion message that names a failing case.
        for (url in listOf("idexapp://eventapp.example/event/7", "http://eventapp.example/event/7", "https://other.example/")) {
            assertTrue(url, Host.webView(Host.web(link(url)).get()).url!!.startsWith("https://eventapp.example/"))
        }
    }

    @Test
    fun webScreenIsSetUpForTheSite() {
        val settings = Host.webView(Host.web().get()).settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertFalse(settings.mediaPlaybackRequiresUserGesture)
        assertTrue(settings.userAgentString.endsWith("/IDEXappX"))
    }

    @Test
    fun offlineNothingLoads() {
        goOffline()
        // Offline, nothing is loaded, so the URL stays null, and a toast explains why.
        assertNull(Host.webView(Host.web().get()).url)
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Acts like a swipe: it starts the spinner and calls the refresh listener. SwipeRefreshLayout
     * keeps that listener in the private field mListener with no getter, hence the reflection, and
     * getDeclaredField throws NoSuchFieldException if the field is renamed.
     */
    private fun pullToRefresh(activity: Activity): SwipeRefreshLayout {
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.webViewSwipeContainer)!!
        layout.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return layout
    }

    @Test
    fun pullToRefreshClearsAndReloads() {
        val activity = Host.web().get()
        val web = shadowOf(Host.webView(activity))
        assertFalse(pullToRefresh(activity).isRefreshing)
        // Online, a refresh clears cache, form data and history, then reloads once.
        assertTrue(web.wasClearCacheCalled() && web.wasClearFormDataCalled() && web.wasClearHistoryCalled())
        assertEquals(1, web.reloadInvocations)

        goOffline()
        // Offline, the spinner still stops but there is no reload: the count stays at 1 from the
        // first refresh.
        assertFalse(pullToRefresh(activity).isRefreshing)
        assertEquals(1, web.reloadInvocations)
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loaderShowsTheDomainsCachedGifElseTheBundledOne() {
        val activity = Host.web().get()
        val loader = activity.findViewById<View>(R.id.loadingContainer)!!
        val spinner = activity.findViewById<ImageView>(R.id.loadingSpinner)!!
        // No file is cached for this host, so the bundled GIF, 48 pixels wide, shows.
        client(activity).onPageStarted(Host.webView(activity), "https://other.example/page", null)
        assertEquals(View.VISIBLE, loader.visibility)
        assertEquals(48, (spinner.drawable as GifDrawable).bitmap.width)

        // The cache file is named by the host with its dots removed: iraq.eventapp.example gives
        // iraqeventappexample, in the app-private directory loadings.
        val cached = File(Host.app.getDir("loadings", Context.MODE_PRIVATE), "iraqeventappexample")
        // Seven pixels wide, so its width tells it apart from the bundled GIF.
        ImageIO.write(BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB), "gif", cached)
        // Braces and a pipe are characters java.net.URI rejects, so this shows the host is still
        // found in such a URL.
        client(activity).onPageStarted(Host.webView(activity), "https://iraq.eventapp.example/find?q={a}|b", null)
        assertEquals(7, (spinner.drawable as GifDrawable).bitmap.width)

        client(activity).onPageFinished(Host.webView(activity), "https://iraq.eventapp.example/")
        assertEquals(View.GONE, loader.visibility)
    }

    @Test
    fun appHostsSpinnerIsCachedOnlyOnceWhole() {
        val gif = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "gif", it) }.toByteArray()
        val halfway = CountDownLatch(1)
        val rest = CountDownLatch(1)
        // Sends every https URL in this JVM to the connection below.
        // URL.setURLStreamHandlerFactory can be set only once per JVM, and a second call throws an
        // Error. Returning null leaves other protocols to the default handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) = object : URLConnection(url) {
                    override fun connect() {}
                    // Serves the first 6 bytes, the GIF signature, at once. On the first read of
                    // the rest it signals halfway, then blocks until rest is released or 5 s pass,
                    // so the test can look at the cache mid-download.
                    override fun getInputStream() = SequenceInputStream(
                        ByteArrayInputStream(gif, 0, 6),
                        object : FilterInputStream(ByteArrayInputStream(gif, 6, gif.size - 6)) {
                            override fun read(b: ByteArray, off: Int, len: Int): Int {
                                halfway.countDown()
                                rest.await(5, TimeUnit.SECONDS)
                                return super.read(b, off, len)
                            }
                        })
                }
            }
        }
        val activity = Host.web().get()
        val spinner = activity.findViewById<ImageView>(R.id.loadingSpinner)!!
        val cached = File(Host.app.getDir("loadings", Context.MODE_PRIVATE), "saeventappexample")
        // A page start on this app host makes the screen fetch its spinner over https.
        client(activity).onPageStarted(Host.webView(activity), "https://sa.eventapp.example/", null)
        assertTrue(halfway.await(5, TimeUnit.SECONDS))
        // Mid-download no file exists under the cached name, and the bundled spinner is still
        // shown.
        assertFalse(cached.exists())
        assertEquals(48, (spinner.drawable as GifDrawable).bitmap.width)
        rest.countDown()
        // Once the rest arrives, the fetched spinner replaces the bundled one, and the cached file
        // holds exactly the served bytes.
        Host.idleUntil { (spinner.drawable as GifDrawable).bitmap.width == 9 }
        assertArrayEquals(gif, cached.readBytes())
    }

    @Test
    fun externalLinksOpenInOtherApps() {
        val activity = Host.web().get()
        // Drops intents started during setup, so only this loop's intents are read.
        shadowOf(activity).clearNextStartedActivities()
        for (url in listOf("https://wa.me/123", "https://m.facebook.com/event")) {
            // True keeps the link out of the WebView; the screen starts a VIEW intent with the
            // same URL instead.
            assertTrue(client(activity).shouldOverrideUrlLoading(Host.webView(activity), Host.request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        }
        assertFalse(client(activity).shouldOverrideUrlLoading(Host.webView(activity), Host.request("https://eventapp.example/x")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun notifyLinkOpensTheAppSettingsAndReloadsHomeOnReturn() {
        val controller = Host.web()
        val activity = controller.get()
        val notify = "https://eventapp.example/notify"
        // Returning false lets the WebView load the notify page, yet this app's details screen in
        // system settings is opened too.
        assertFalse(client(activity).shouldOverrideUrlLoading(Host.webView(activity), Host.request(notify)))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:com.solretix.androidapp", settings.dataString)
        // The WebView loads nothing from the callback, so the test loads the notify page itself.
        Host.webView(activity).loadUrl(notify)
        controller.pause().resume()
        // Returning while the notify page is showing sends the WebView back home.
        assertEquals("https://eventapp.example/", Host.webView(activity).url)
    }

    @Test
    fun startUpAsksForPermissionsAndShowsTheNotifyPageWhenNotificationsAreOff() {
        // Two earlier launches make this the third.
        repeat(2) { HelperFunctions.incrementLaunchCount(Host.app) }
        shadowOf(Host.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = Host.web().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS),
            asked.requestedPermissions
        )
        // IntArray(3) is all zeros, that is PERMISSION_GRANTED; with notifications off, the result
        // opens the notify page on the www host.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3))
        assertEquals("https://www.eventapp.example/notify", Host.webView(activity).url)
    }

    @Test
    fun notifyPageIsNotShownOnTheFirstLaunches() {
        HelperFunctions.incrementLaunchCount(Host.app)
        shadowOf(Host.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = Host.web(link("https://eventapp.example/a")).get()
        // This is only the second launch, so after a permission result the linked page stays.
        activity.onRequestPermissionsResult(4271, arrayOf(Manifest.permission.CAMERA), IntArray(1))
        assertEquals("https://eventapp.example/a", Host.webView(activity).url)
    }

    /**
     * Records whether the screen granted a page's camera and microphone request, and which
     * resources it granted, or denied it.
     */
    private class PagePermission(private val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraAndMicrophoneAreGrantedToAppHostsOnly() {
        val chrome = chrome(Host.web().get())
        val app = PagePermission("https://jordan.eventapp.example/")
        chrome.onPermissionRequest(app)
        // An app host gets exactly what it asked for, while a foreign origin is denied and gets
        // nothing.
        assertArrayEquals(app.resources, app.granted)
        val other = PagePermission("https://other.example/")
        chrome.onPermissionRequest(other)
        assertTrue(other.denied && other.granted == null)
    }

    private object Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Keeps every value the screen answers with, in order, with null kept as null.
     */
    private class Answers : ValueCallback<Array<Uri>> {
        val values = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { values.add(value?.toList()) }
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileInputGetsThePickedFiles() {
        val activity = Host.web().get()
        val pending = Answers()
        val page = Answers()
        assertTrue(chrome(activity).onShowFileChooser(Host.webView(activity), pending, Params))
        assertTrue(chrome(activity).onShowFileChooser(Host.webView(activity), page, Params))
        // A second chooser while one is pending answers the first callback with null.
        assertEquals(listOf(null), pending.values)

        val chooser = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.parse("content://media/photo.jpg")
        // The picked file goes only to the latest callback, as a one-item list.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), page.values)

        val cancelled = Answers()
        assertTrue(chrome(activity).onShowFileChooser(Host.webView(activity), cancelled, Params))
        // Opening a new chooser does not answer the finished callback again.
        assertEquals(listOf(listOf(picked)), page.values)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), cancelled.values)
    }

    @Test
    fun fileInputWithoutAChooserApp() {
        val activity = Host.web().get()
        // Starting an intent that no activity resolves now throws ActivityNotFoundException, as on
        // a device with no file picker.
        shadowOf(Host.app).checkActivities(true)
        assertFalse(chrome(activity).onShowFileChooser(Host.webView(activity), Answers(), Params))
        // False tells the WebView no chooser opened, and the screen keeps no callback.
        assertNull((activity as WebviewActivity).uploadMessage)
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsAreSavedInDownloads() {
        val activity = Host.web().get()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val listener = shadowOf(Host.webView(activity)).downloadListener
        // A base-64 data URI is decoded into Downloads under a numeric name ending .pdf; SGVsbG8=
        // yields Hello, as asserted below.
        listener.onDownloadStart("data:application/pdf;base64,SGVsbG8=", "", "", "application/pdf", 5)
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("File has been downloaded", ShadowToast.getTextOfLatestToast())
        val saved = downloads.listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("\\d+\\.pdf")))
        assertEquals("Hello", saved.readText())

        // An https file goes to DownloadManager, named by the URL's last path segment.
        listener.onDownloadStart("https://files.example/guide.pdf", "", "", "application/pdf", 5)
        // Each download ends in one toast, so counts 2 to 5 mark each step's end.
        Host.idleUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())
        val manager = shadowOf(Host.app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals("guide.pdf", request.destination.lastPathSegment)

        // Without base64 the data is percent-decoded: %21 becomes ! in the CSV.
        listener.onDownloadStart("data:text/csv,a,b c%21", "", "", "text/csv", 6)
        Host.idleUntil { ShadowToast.shownToastCount() == 3 }
        assertEquals("a,b c!", downloads.listFiles()!!.single { it.name.endsWith(".csv") }.readText())
        listener.onDownloadStart("data:text/plain;base64,SGVsb", "", "", "text/plain", 3)
        Host.idleUntil { ShadowToast.shownToastCount() == 4 }
        assertEquals("bad base-64", ShadowToast.getTextOfLatestToast())
        // The toast carries the message DownloadManager.Request gives for a non-HTTP URI.
        listener.onDownloadStart("blob:https://eventapp.example/5f1c", "", "", "application/pdf", 5)
        Host.idleUntil { ShadowToast.shownToastCount() == 5 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can only download HTTP/HTTPS URIs"))
    }

    @Test
    fun eTicketPagesCannotBeCaptured() {
        val activity = Host.web().get()
        val web = Host.webView(activity)
        // The shadow only records the URL, so the next request is judged against the e-ticket page
        // as current.
        web.loadUrl("https://eventapp.example/user-home/eticket/5")
        client(activity).shouldInterceptRequest(web, Host.request("https://eventapp.example/ticket.png"))
        // While the page is showing, FLAG_SECURE blocks screenshots and screen recording.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        web.loadUrl("https://eventapp.example/user-home")
        client(activity).shouldInterceptRequest(web, Host.request("https://eventapp.example/logo.png"))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    fun secondBackWithinTwoSecondsLeaves() {
        val activity = Host.web().get()
        activity.onBackPressed()
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        // Sleeps past the two-second window, so the next press only warns again.
        Thread.sleep(2100)
        activity.onBackPressed()
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        activity.onBackPressed()
        // A press within two seconds of the last one moves the task back.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
