/*
 * Checks three things against a local HTTP server. The screen's icon request enables exactly one
 * launcher component and tells the user. FetchIconManager answers null for a failed or non-JSON
 * reply. A flexible Play update is offered, announced and installed. The server starts when each
 * test instance is built and stops in stopServer, which also puts back the seticon.url property
 * that a test points at it.
 */
package com.solretix.androidapp

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Puts the Play library's own fake behind AppUpdateManagerFactory.create: no Play Store runs here. */
@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        /**
         * Must be assigned before a screen starts under this shadow; reading it unset throws
         * UninitializedPropertyAccessException.
         */
        lateinit var fake: FakeAppUpdateManager

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = fake
    }
}

@RunWith(RobolectricTestRunner::class)
class IconAndUpdateTest {
    /**
     * Reply per request path as status and body; a path not listed here makes getValue throw
     * inside the handler.
     */
    private val replies = mapOf("/seticon.php" to (200 to """{"Icon_id": 3}"""), "/text" to (200 to "Icon 3"), "/fail" to (500 to ""))
    /**
     * Port 0 lets the system pick a free port, which service reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = replies.getValue(exchange.requestURI.path)
            // A length of 0, as for /fail, makes the server send a chunked body, which closing the
            // stream ends empty.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val service = "http://127.0.0.1:${server.address.port}"
    private val surefireUrl = System.getProperty("seticon.url")

    @After
    fun stopServer() {
        server.stop(0)
        System.setProperty("seticon.url", surefireUrl)
    }

    private fun enabled(id: Int) = Host.app.packageManager.getComponentEnabledSetting(
        ComponentName(Host.app, "com.solretix.androidapp.app_icon_$id")
    ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    @Test
    fun iconServiceSwitchesTheLauncherIcon() {
        // Set before the screen starts, because the icon request is made while it starts.
        System.setProperty("seticon.url", "$service/seticon.php")
        val activity = Host.web().get() as WebviewActivity
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Event icon Updated \n Please Re-open the App", ShadowToast.getTextOfLatestToast())
        // Of ids 0 to 8, only component 3 reports the enabled state.
        assertEquals(listOf(3), (0..8).filter(::enabled))
        assertEquals(3, HelperFunctions.getCurrentAppIconID(activity))
        // The launcher entry now resolves to the icon-3 component.
        assertEquals("com.solretix.androidapp.app_icon_3", Host.launch().intent.component!!.className)

        activity.setAppIconForID(3)
        // Asking again for the icon already set shows no second toast.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun iconReplyThatIsNoIconIdOrAFailedOneGivesNull() {
        val answers = mutableListOf<AppIconID?>()
        FetchIconManager("$service/fail").fetchIcon { answers.add(it) }
        FetchIconManager("$service/text").fetchIcon { answers.add(it) }
        // Both answers can come back through the main looper, so the test idles until it has two.
        Host.idleUntil { answers.size == 2 }
        assertEquals(listOf(null, null), answers)
    }

    @Test
    @Config(shadows = [ShadowAppUpdateManagerFactory::class])
    fun flexibleUpdateIsOfferedAnnouncedAndCompleted() {
        val fake = FakeAppUpdateManager(Host.app).apply { setUpdateAvailable(2, AppUpdateType.FLEXIBLE) }
        ShadowAppUpdateManagerFactory.fake = fake
        // The offer is made while the screen is created, so it is still visible after that screen
        // is destroyed.
        Host.web().destroy()
        Host.idleUntil { true }
        assertTrue(fake.isConfirmationDialogVisible)

        val screen = Host.web()
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        Host.idleUntil { true }
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Update downloaded. Please restart the app to apply the update.", ShadowToast.getTextOfLatestToast())

        assertFalse(fake.isInstallSplashScreenVisible)
        // The install starts on resume, not on the download event: the splash shows only after
        // pause and resume.
        screen.pause().resume()
        Host.idleUntil { true }
        assertTrue(fake.isInstallSplashScreenVisible)
    }
}
