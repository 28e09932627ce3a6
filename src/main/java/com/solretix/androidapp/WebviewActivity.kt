/*
 * Hosts the app's web content in a single WebView and wraps it with native behaviour: picking the
 * start page, a per-domain loading spinner, file uploads and downloads, screenshot blocking on
 * e-ticket pages, switching the launcher icon, and in-app updates through Play Core. startWebView
 * configures the WebView and its clients, and those clients call back into showLoaderFor,
 * hideLoader and the download helpers. Notification permission ties several methods together.
 * onRequestPermissionsResult may load the notify page, a "/notify" link opens the app's system
 * settings and sets resumeFromSettings, and onResume reloads the start page if notifications were
 * turned on there. The update listener is registered in onCreate and removed in onDestroy.
 */
package com.solretix.androidapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.solretix.androidapp.databinding.ActivityWebviewBinding
import com.onesignal.OneSignal

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

import pl.droidsonroids.gif.GifDrawable

/**
 * Runs in one window, and its state lives in plain fields. Background threads touch views only
 * through runOnUiThread.
 */
class WebviewActivity : AppCompatActivity() {
    /**
     * Time in milliseconds of the last back press that showed the exit hint. The initial 0 means
     * the first press can never count as a double press.
     */
    private var back_pressed: Long = 0
    /**
     * Set just before the app settings screen is opened from a "/notify" link, and consumed once
     * in onResume.
     */
    private var resumeFromSettings: Boolean = false
    private lateinit var binding: ActivityWebviewBinding

    /**
     * Pending file-chooser callback from the page. It must receive exactly one value, which may be
     * null, before another chooser can be served.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    val REQUEST_SELECT_FILE = 100
    /**
     * Request code passed with the permission request. onRequestPermissionsResult does not compare
     * against it.
     */
    private val permissionsCode = 4271
    /**
     * Hosts treated as the app's own. They decide which deep links open, which pages may use the
     * camera or microphone, and which hosts get a downloaded spinner.
     */
    var allDomains = arrayOf(
        "eventapp.example",
        "egy.eventapp.example",
        "egypt.eventapp.example",
        "iraq.eventapp.example",
        "jordan.eventapp.example",
        "jor.eventapp.example",
        "irq.eventapp.example",
        "dev.eventapp.example",
        "iq.eventapp.example",
        "egy-aug23.eventapp.example",
        "libya.eventapp.example",
        "iraq.eventapp.example",
        "sa.eventapp.example"
    )

    private val url = "https://eventapp.example/"

    private lateinit var appUpdateManager: AppUpdateManager
    private val REQUEST_CODE_UPDATE: Int = 123009
    /**
     * Spinner drawable reused when a host has no cached spinner of its own, so the last one shown
     * stays on screen.
     */
    var lastUsedGif: GifDrawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pull-to-refresh wipes the cache, form data, history and SSL choices before reloading.
        // The refresh indicator is cleared right away in both branches, without waiting for the
        // page.
        binding.webViewSwipeContainer.setOnRefreshListener {
            if (isOnline(this)) {
                binding.webView.clearCache(true)
                binding.webView.clearFormData()
                binding.webView.clearHistory()
                binding.webView.clearSslPreferences()
                binding.webView.reload()
            } else {
                Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT).show()
            }
            binding.webViewSwipeContainer.isRefreshing = false
        }

        // A deep link opens directly only when it is an https URL on a listed host and its scheme
        // is not "idexapp". Every other launch opens the base URL.
        if (intent.data != null && intent.data!!.scheme != "idexapp" && isAppUrl(intent.data!!)) {
            startWebView(intent.data.toString())
        } else {
            // When the push SDK has a user id, it is passed to the site as the query parameter
            // osplayerid, giving e.g. base + "?osplayerid=abc123".
            val deviceState = OneSignal.getDeviceState()
            val userId = deviceState?.userId
            if (userId == null)
                startWebView(url)
            else
                startWebView(url+"?osplayerid="+userId)
        }

        // Storage and camera are always requested, and notification permission only on API 33 and
        // above. The answer arrives in onRequestPermissionsResult.
        val listPerms = ArrayList<String>()
        listPerms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        listPerms.add(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listPerms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        ActivityCompat.requestPermissions(
            this,
            listPerms.toTypedArray(),
            permissionsCode
        )


        // The listener must be registered before the update flow starts, so a download that
        // finishes later still shows the restart hint.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.registerListener(installStateUpdatedListener)

        // Check for updates
        checkForAppUpdate()

        // Asynchronously looks up an icon id and switches the launcher icon only when one comes
        // back.
        val iconManager = FetchIconManager()
        iconManager.fetchIcon { appIcon ->
            if (appIcon!=null) {
                setAppIconForID(appIcon.iconID)
            }
        }
    }

    private fun isAppUrl(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (allDomains.contains(host) || allDomains.contains(host.removePrefix("www.")))
    }

    /**
     * Switches the launcher icon by enabling one of nine activity-alias components (ids 0 to 8)
     * and disabling the other eight. It returns early when the stored id already matches, so
     * repeated calls cost nothing. For iconID 3, aliases 0–2 and 4–8 are disabled and app_icon_3
     * is enabled. DONT_KILL_APP keeps the process alive, which is why the user is asked to reopen
     * the app.
     */
    fun setAppIconForID(iconID: Int) {
        if (HelperFunctions.getCurrentAppIconID(this) == iconID) {
            return
        }
        val packageManager = applicationContext.packageManager
        val iconIds = arrayOf(
            0,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8
        )
        iconIds.filter {
            it != iconID
        }.forEach {
            packageManager.setComponentEnabledSetting(
                ComponentName(applicationContext, "com.solretix.androidapp.app_icon_$it"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        packageManager.setComponentEnabledSetting(
            ComponentName(applicationContext, "com.solretix.androidapp.app_icon_$iconID"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )

        // Stored so the early return above can detect the current icon on later calls.
        HelperFunctions.setCurrentAppIconID(this, iconID)
        Toast.makeText(this, "Event icon Updated \n Please Re-open the App", Toast.LENGTH_LONG).show()
    }

    /**
     * Only flexible updates are started, so the user keeps using the app while the download runs.
     * If the flow cannot start, the exception is printed and the app carries on.
     */
    private fun checkForAppUpdate() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            this,
                            REQUEST_CODE_UPDATE
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun showUpdateDownloadedToast() {
        Toast.makeText(this, "Update downloaded. Please restart the app to apply the update.", Toast.LENGTH_LONG).show()
    }

    /**
     * Reacts only to the DOWNLOADED state. Installation itself is triggered from onResume.
     */
    private val installStateUpdatedListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // After the update is downloaded, tell the user to restart the app.
            showUpdateDownloadedToast()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs after any permission answer. If notifications are still off and the app has been
        // launched more than once, the notify page is loaded so the user can turn them on.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            if (HelperFunctions.getLaunchCount(this) > 1) {
                val url = "https://www.eventapp.example/notify"
                startWebView(url)
            }
        }
    }
    override fun onPause() {
        super.onPause()
        print("paused")
    }

    override fun onResume() {
        super.onResume()
        print("resumed")
        // Reloads the start page only once after returning from the settings screen, and only if
        // notifications are now enabled.
        if (resumeFromSettings) {
            resumeFromSettings = false
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                startWebView(url)
            }
        }
        // Finishes a flexible update that was downloaded while the app was in the background or
        // earlier in this session.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            // If there's a downloaded update ready to be installed, complete the update process
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.completeUpdate()
            }
        }
    }

    /**
     * Loads StartURL after setting up the WebView. The user agent, clients and download listener
     * are reassigned on every call. When offline, it only shows a toast and leaves the current
     * page as it is.
     */
    @SuppressLint("SetJavaScriptEnabled", "WebViewClientOnReceivedSslError", "NewApi")
    private fun startWebView(StartURL: String) {
        val actvRef = this
        if (isOnline(this)) {
            val DefaultUserAgent: String = WebSettings.getDefaultUserAgent(this)
            // Appends a marker to the default user agent so the site can tell it is running inside
            // the app.
            binding.webView.settings.userAgentString = "$DefaultUserAgent/IDEXappX"
            binding.webView.webChromeClient = object : WebChromeClient() {
                // Camera and microphone requests from the page are granted only for listed https
                // hosts, and denied for any other origin.
                override fun onPermissionRequest(request: PermissionRequest) {
                    if (isAppUrl(request.origin)) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams,
                ): Boolean {
                    // Completes a still-pending chooser with null, so the earlier input is
                    // released before the new callback replaces it.
                    if (uploadMessage != null) {
                        uploadMessage!!.onReceiveValue(null)
                        uploadMessage = null
                    }
                    uploadMessage = filePathCallback
                    val intent = fileChooserParams.createIntent()
                    return try {
                        startActivityForResult(intent, REQUEST_SELECT_FILE)
                        true
                    } catch (e: ActivityNotFoundException) {
                        uploadMessage = null
                        Toast.makeText(actvRef, "Cannot open file chooser", Toast.LENGTH_LONG).show()
                        false
                    }
                }
            }
            binding.loadingContainer.isClickable = true
            binding.loadingContainer.isFocusable = true
            binding.webView.settings.javaScriptEnabled = true
            binding.webView.settings.domStorageEnabled = true
            binding.webView.settings.mediaPlaybackRequiresUserGesture = false
            binding.webView.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // shouldInterceptRequest runs off the main thread, so the window flag and
                    // WebView.url are accessed on the UI thread. The check repeats for every
                    // resource request, so FLAG_SECURE follows whichever page is current.
                    actvRef.runOnUiThread {
                        // Block screenshots while an e-ticket page is shown
                        val currentUrl = binding.webView.url
                        val isTicketPage = currentUrl != null && currentUrl.contains("user-home/eticket")
                        if (isTicketPage) {
                            actvRef.window?.setFlags(
                                WindowManager.LayoutParams.FLAG_SECURE,
                                WindowManager.LayoutParams.FLAG_SECURE
                            )
                        } else {
                            actvRef.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                    }
                    return super.shouldInterceptRequest(view, request)
                }

                // A spinner is shown for the host of each page that starts loading, and
                // onPageFinished hides it again.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    val uri = Uri.parse(url)
                    val domain: String? = uri.host
                    showLoaderFor(domain)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val mUrl = request?.url
                    if (mUrl != null) {
                        val feedUrl = mUrl.toString()
                        val mDomain: String = mUrl.host.orEmpty()
                        // Maps, calendar, chat and social links are handed to an external app and
                        // kept out of the WebView.
                        if (feedUrl.startsWith("https://calendar.google.com")
                            || feedUrl.startsWith("http://maps.google.com")
                            || feedUrl.startsWith("https://wa.me")
                            || feedUrl.startsWith("https://maps.google.com")
                            || mDomain.contains("facebook.com")
                            || mDomain.contains("twitter.com")
                            || mDomain.contains("instagram.com")
                            || mDomain.contains("youtube.com")
                            || mDomain.contains("tiktok.com")
                            || feedUrl.startsWith("https://chat.whatsapp.com")
                        ) {
                            actvRef.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    mUrl
                                )
                            )
                            return true
                        }
                        // A "/notify" path on any host opens this app's system settings. Because
                        // the method still returns false, the WebView loads that URL as well.
                        if (mUrl.path == "/notify") {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.data = Uri.fromParts("package", actvRef.packageName, null)
                            resumeFromSettings = true
                            actvRef.startActivity(intent)
                        }
                        return false
                    }
                    return false
                }

                @SuppressLint("NewApi")
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    hideLoader()
                }
            }
            // data: URLs are decoded and written locally. Any other URL goes to the system
            // DownloadManager. Both paths hide the loader when they finish.
            binding.webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                val feedUrl = Uri.parse(url)
                val mDomain: String? = feedUrl.host
                showLoaderFor(mDomain)
                if (url.startsWith("data:")) createAndSaveFileFromBase64Url(url) else createAndSaveFileFromWebUrl(
                    url,
                    contentDisposition,
                    mimetype
                )
            }
            binding.webView.loadUrl(StartURL)
        } else {
            Toast.makeText(actvRef, "Check your internet connection", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on a worker thread because decoding and file writes can be large. The result is
     * reported on the UI thread.
     */
    private fun createAndSaveFileFromBase64Url(url: String) {
        Thread {
            val downloadPath =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // For "data:application/pdf;base64,JVBE…", filetype is "pdf" (between the first "/"
            // and the first ";" or ","), and the payload is everything after the first ",". The
            // file is saved as "<current millis>.pdf" in the public Downloads folder.
            val filenameIndexStart: Int = url.indexOf("/") + 1
            val filenameIndexEnd: Int = url.indexOfAny(charArrayOf(';', ','))
            val filetype: String = url.substring(filenameIndexStart, filenameIndexEnd)
            val filename = System.currentTimeMillis().toString() + "." + filetype
            val file = File(downloadPath, filename)
            try {
                // Creates the Downloads folder and an empty file before writing, so the write only
                // replaces its contents.
                if (!downloadPath.exists()) downloadPath.mkdirs()
                if (!file.exists()) file.createNewFile()
                val base64EncodedString: String = url.substring(url.indexOf(",") + 1)
                // A payload without ";base64" is percent-encoded text.
                val decodedBytes: ByteArray = if (url.substringBefore(",").endsWith(";base64"))
                    Base64.decode(base64EncodedString, Base64.DEFAULT) else Uri.decode(base64EncodedString).toByteArray()
                FileOutputStream(file).use { it.write(decodedBytes) }

                runOnUiThread {
                    hideLoader()
                    Toast.makeText(applicationContext, "File has been downloaded", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // IOException from the file, IllegalArgumentException from a bad base64 payload
                runOnUiThread {
                    hideLoader()
                    Toast.makeText(
                        applicationContext,
                        e.message ?: "Failed",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /**
     * DownloadManager performs the transfer itself, so this thread only builds and enqueues the
     * request. The loader is hidden as soon as the request is queued, not when the download ends.
     */
    private fun createAndSaveFileFromWebUrl(url: String,contentDisposition: String, mimetype: String) {
        Thread {
            val request = try {
                DownloadManager.Request(Uri.parse(url))
            } catch (e: IllegalArgumentException) {
                // DownloadManager takes only http and https URLs, so a blob: download fails here.
                runOnUiThread {
                    hideLoader()
                    Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                }
                return@Thread
            }
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file name comes from the URL, Content-Disposition and MIME type. For example, an
            // attachment header naming "ticket.pdf" gives "ticket.pdf".
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
            val downloadManager =
                getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)


            runOnUiThread {
                hideLoader()
                Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /**
     * Shows the full-screen loader. A null host gets the current spinner image unchanged.
     * Otherwise the host's cached GIF is used: the file name is the host with its dots removed,
     * e.g. "a.b.c" becomes "abc", in the private "loadings" directory. Without a cached file, the
     * last spinner or the bundled one is shown.
     */
    @Throws(IOException::class)
    fun showLoaderFor(domain: String?) {
        if (domain == null) {
            binding.loadingContainer.visibility = View.VISIBLE
            binding.loadingSpinner.visibility = View.VISIBLE
            return
        }
        val contextWrapper = ContextWrapper(applicationContext)
        val directory: File = contextWrapper.getDir("loadings", Context.MODE_PRIVATE)
        val file = File("$directory/${domain.replace(".", "")}")
        if (file.exists()) {
            val gif = GifDrawable(file)
            binding.loadingSpinner.setImageDrawable(gif)
            lastUsedGif = gif
            binding.loadingContainer.visibility = View.VISIBLE
            binding.loadingSpinner.visibility = View.VISIBLE
        } else {
            lastUsedGif = lastUsedGif ?: GifDrawable(resources, R.drawable.loading_spinner)
            binding.loadingSpinner.setImageDrawable(lastUsedGif)
            binding.loadingContainer.visibility = View.VISIBLE
            binding.loadingSpinner.visibility = View.VISIBLE
            // Only listed hosts have their spinner fetched, so other sites never write into the
            // cache directory.
            if (!allDomains.contains(domain)) return
            // Download the domain's own spinner and cache it for later loads. It is written under a
            // temporary name and renamed once whole, so a partial download is never taken for it.
            Thread {
                val partFile = File("$file.${System.nanoTime()}")
                try {
                    val url = URL("https://$domain/spinner.gif")
                    val connection = url.openConnection()
                    // Read timeout of 5 s and connect timeout of 10 s, so a slow host cannot leave
                    // the thread hanging for long.
                    connection.readTimeout = 5000
                    connection.connectTimeout = 10000

                    val input = connection.getInputStream()
                    val buffer = BufferedInputStream(input, 5 * 1024)
                    val fileAccess = FileOutputStream(partFile)

                    val bytes = ByteArray(5 * 1024)
                    while (true) {
                        val count = buffer.read(bytes)
                        if (count == -1) break
                        fileAccess.write(bytes, 0, count)
                    }
                    partFile.renameTo(file)
                    runOnUiThread {
                        // Two separate drawables are created from the same file, one kept for
                        // later loads and one shown now.
                        lastUsedGif = GifDrawable(file)
                        binding.loadingSpinner.setImageDrawable(GifDrawable(file))
                    }
                    fileAccess.flush()
                    fileAccess.close()
                    buffer.close()
                } catch (e: Exception) {
                    // Any failure removes the partial file, so the next load tries the download
                    // again.
                    partFile.delete()
                    e.printStackTrace()
                }
            }.start()
        }
    }

    fun hideLoader() {
        binding.loadingContainer.visibility = View.GONE
        binding.loadingSpinner.visibility = View.GONE
    }

    /**
     * Counts only cellular, Wi-Fi and Ethernet transports as online. A missing active network or
     * any other transport gives false.
     */
    fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                return true
            }
        }
        return false
    }

    override fun onBackPressed() {
        // A second press within 2000 ms sends the task to the background instead of finishing the
        // activity. Pressing at t and again at t+1500 sends it back; pressing again at t+2500 only
        // shows the hint again.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            moveTaskToBack(true)
        } else {
            Toast.makeText(this, "Press once again to exit!", Toast.LENGTH_SHORT).show()
            back_pressed = System.currentTimeMillis()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only file-chooser results for a pending callback are handled. A cancelled chooser gives a
        // null parse result, which is forwarded so the page's file input is freed.
        if (requestCode != REQUEST_SELECT_FILE || uploadMessage == null) return
        // parseResult gives the selected URIs for RESULT_OK, and null when the chooser was
        // cancelled.
        val results: Array<Uri>? = WebChromeClient.FileChooserParams.parseResult(
            resultCode,
            data
        )
        uploadMessage!!.onReceiveValue(results)
        uploadMessage = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate, so the Play Core manager does not keep a reference
        // to this activity after it is destroyed.
        appUpdateManager.unregisterListener(installStateUpdatedListener)
    }
}
