/*
 * Wraps a WebResourceRequest so its URL can be replaced. newUrl sets the new URL, getUrl returns
 * it, and every other property is read from the wrapped request. newUrl must be called before
 * getUrl, or the lateinit field throws UninitializedPropertyAccessException.
 */
package com.welrenex.app.webview

import android.net.Uri
import android.webkit.WebResourceRequest

class NewWebResourceRequest(private val mRequest: WebResourceRequest) : WebResourceRequest {

    lateinit var mUrl: Uri

    fun newUrl(url: Uri) {
        mUrl = url
    }

    override fun getUrl(): Uri {
        return mUrl
    }

    override fun isForMainFrame(): Boolean {
        return mRequest.isForMainFrame
    }

    override fun isRedirect(): Boolean {
        return mRequest.isRedirect
    }

    override fun hasGesture(): Boolean {
        return mRequest.hasGesture()
    }

    override fun getMethod(): String {
        return mRequest.method
    }

    override fun getRequestHeaders(): MutableMap<String, String> {
        return mRequest.requestHeaders
    }
}
