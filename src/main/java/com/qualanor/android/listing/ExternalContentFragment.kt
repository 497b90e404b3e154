/*
 * Displays the page at the ARG_URL argument in a WebView with JavaScript and DOM storage enabled,
 * and shows a progress view while each page loads. The view is inflated first, and
 * onActivityCreated then sets up and loads the page, or logs and goes back when no URL was given.
 * Subclasses can override webviewClient, and an override without these callbacks leaves the
 * progress view untouched.
 */
package com.qualanor.android.listing

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.qualanor.android.R

open class ExternalContentFragment() : Fragment() {
  lateinit var webview: WebView
  lateinit var progress: View

  override fun onCreateView(li: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
    val view = li.inflate(R.layout.external_content, container, false)
    webview = view.findViewById(R.id.webview)
    progress = view.findViewById(R.id.progress)
    return view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    arguments?.let {
      val url = it.getString(ARG_URL)
      if (url != null) {
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        // Remote debugging of web contents is turned on only for debuggable builds on API 19 and
        // later, where the method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
          0 != (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)) {
          WebView.setWebContentsDebuggingEnabled(true)
        }
        // The client is set before loadUrl, so the first page's start and finish already toggle
        // the progress view.
        webview.setWebViewClient(webviewClient())
        webview.loadUrl(url)
        return
      }
    }

    Log.e(TAG, "Can't load external content without ARG_URL.")
    // Without arguments or a URL, the fragment asks the activity to go back.
    activity?.onBackPressed()
  }

  open fun webviewClient(): WebViewClient {
    return object: WebViewClient() {
      override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        progress.visibility = View.VISIBLE
      }

      override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        progress.visibility = View.GONE
      }
    }
  }

  companion object {
    const val TAG = "ExternalContentFragment"
    const val ARG_URL = "arg_url"
  }
}
