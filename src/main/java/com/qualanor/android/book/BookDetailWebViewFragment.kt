/*
 * Shows a web page in a WebView with a progress view while it loads. onCreateView inflates the
 * layout and keeps both views; onActivityCreated, called afterwards, configures the WebView,
 * attaches its clients and loads the URL from the ARG_URL argument.
 */
package com.qualanor.android.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.qualanor.android.R

class BookDetailWebViewFragment : Fragment() {
    lateinit var webview: WebView
    lateinit var loading: View

    companion object {
        const val ARG_URL = "url"
    }

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = li.inflate(R.layout.book_detail_webview, container, false)
        webview = view.findViewById(R.id.webview)
        loading = view.findViewById(R.id.progress)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.webViewClient = object : WebViewClient() {
            // Delegates to the string overload so both callbacks share one rule.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return shouldOverrideUrlLoading(view, request.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Links starting with http, https included, load in this same WebView; other
                // schemes get the WebView's default handling.
                if (url.startsWith("http")) {
                    view.loadUrl(url)
                    return true
                }

                return false
            }
        }

        webview.webChromeClient = object: WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // The loading view stays visible until progress reaches 100.
                loading.visibility = if (progress < 100) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            }
        }

        // The clients are set before this load so the first page also drives the progress view;
        // with no arguments or no URL argument nothing loads.
        arguments?.let {
            it.getString(ARG_URL)?.let {
                webview.loadUrl(it)
            }
        }
    }
}
