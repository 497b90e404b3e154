/*
 * Runs the Goodreads sign-in inside a WebView. webviewClient first wipes web storage and cookies,
 * then returns a client that shows the progress view while each page loads. The client also
 * watches navigations. A URL that starts with the app's qualanor_api_url string is never loaded,
 * and when it has authorize=1 its oauth_token is handed to the host GoodReadsAuthPopup through
 * onToken. A navigation to exactly the Goodreads home page loads callbackUrl.
 */
package com.qualanor.android.goodreads

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import com.qualanor.android.R
import com.qualanor.android.listing.ExternalContentFragment

class GoodReadsAuthFragment : ExternalContentFragment() {

    // The callback URL is the arg_url argument, which the framework keeps when it re-creates the
    // fragment.
    val callbackUrl: String
        get() = arguments?.getString(ARG_URL) ?: ""

    override fun webviewClient(): WebViewClient {

        // clear web storage and cookies so every sign-in starts fresh
        WebStorage.getInstance().deleteAllData()
        val cookieManager = CookieManager.getInstance()
        // removeAllCookies exists from API 21; older devices use the deprecated call.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeAllCookies(null)
        } else {
            @Suppress("DEPRECATION") cookieManager.removeAllCookie()
        }

        return object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progress.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Both overloads share the same routing through the string-based overload.
                return shouldOverrideUrlLoading(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                val bslothApiUrl = view.context.getString(R.string.qualanor_api_url)
                // Returns true for any such URL, so the WebView never loads it, even when no token
                // is read. "...?authorize=1&oauth_token=abc" calls onToken("abc"), and authorize=0
                // is dropped with no token.
                if (url.startsWith(bslothApiUrl)) {
                    val activity = getActivity() as GoodReadsAuthPopup?
                    if (activity != null && !activity.isFinishing) {
                        val uri = Uri.parse(url)
                        if (uri.getQueryParameter("authorize") == "1") {
                            val token = uri.getQueryParameter("oauth_token")
                            activity.onToken(token)
                        }
                    }
                    return true
                } else if (url == "https://www.goodreads.com/") {
                    view.loadUrl(callbackUrl)
                }
                return false
            }
        }
    }
}
