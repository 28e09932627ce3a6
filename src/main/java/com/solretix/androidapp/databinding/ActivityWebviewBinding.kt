/*
 * Inflates the web screen's layout with no parent and looks up the swipe container, WebView,
 * loading container and spinner by id while the binding is built, so a view missing from the
 * layout makes construction fail with a NullPointerException rather than a later use.
 */
package com.solretix.androidapp.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solretix.androidapp.R

/** View binding for res/layout/activity_webview.xml, written by hand: no Gradle plugin generates it here. */
class ActivityWebviewBinding private constructor(val root: FrameLayout) {
    val webViewSwipeContainer: SwipeRefreshLayout = root.findViewById(R.id.webViewSwipeContainer)!!
    val webView: WebView = root.findViewById(R.id.webView)!!
    val loadingContainer: FrameLayout = root.findViewById(R.id.loadingContainer)!!
    val loadingSpinner: ImageView = root.findViewById(R.id.loadingSpinner)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityWebviewBinding(inflater.inflate(R.layout.activity_webview, null, false) as FrameLayout)
    }
}
