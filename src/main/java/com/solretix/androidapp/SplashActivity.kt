/*
 * Shows a splash screen that sets up OneSignal push messaging, then either plays a bundled video
 * or goes straight to WebviewActivity. The choice depends on the stored launch count, which is
 * read before it is incremented. The decision therefore uses the number of earlier launches.
 */
package com.solretix.androidapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solretix.androidapp.databinding.ActivitySplashBinding
import com.onesignal.OneSignal

class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding

    private val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)


        OneSignal.initWithContext(this)
        OneSignal.setAppId(ONESIGNAL_APP_ID)


        val launchCount = HelperFunctions.getLaunchCount(this)

        // For example, count 13 gives 3 and plays the video, while count 17 gives 7 and skips it.
        val remainder = launchCount % 10


        // The splash video plays on five out of every ten launches
        if (remainder < 5) {
            val videoPath = "android.resource://" + packageName + "/" + R.raw.splash_video
            val uri = Uri.parse(videoPath)

            binding.videoView.setVideoURI(uri)
            binding.videoView.start()

            binding.videoView.setOnCompletionListener {
                startWebActivity()
            }

        } else {
            startWebActivity()
        }

        // Runs without waiting for the video to finish, so the count rises even if the video is
        // cut short.
        HelperFunctions.incrementLaunchCount(this)

    }


    private fun startWebActivity() {
        val webIntent = Intent(this, WebviewActivity::class.java)
        startActivity(webIntent)
    }
}
