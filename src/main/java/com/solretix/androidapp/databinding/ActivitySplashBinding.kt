package com.solretix.androidapp.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.VideoView
import com.solretix.androidapp.R

/** View binding for res/layout/activity_splash.xml, written by hand: no Gradle plugin generates it here. */
class ActivitySplashBinding private constructor(val root: FrameLayout) {
    val videoView: VideoView = root.findViewById(R.id.videoView)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false) as FrameLayout)
    }
}
