package com.calrera.bdayreminder.widget.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebView with JavaScript on that reports page loads, page errors, link loads and downloads to one
 * listener, for an activity that forwards its lifecycle calls to it.
 */
@SuppressLint("SetJavaScriptEnabled")
class AdvancedWebView @JvmOverloads constructor(context: android.content.Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface WebViewListener {
        fun onPageStarted(url: String, favicon: Bitmap?)
        fun onPageFinished(url: String)
        fun onReceivedError(errorCode: Int, description: String, failingUrl: String)
        fun onDownloadRequested(url: String, suggestedFilename: String, mimeType: String, contentLength: Long, contentDisposition: String, userAgent: String)
        fun onUrlLoading(url: String)
    }

    private var listener: WebViewListener? = null

    init {
        // JavaScript is on for every page this view loads.
        settings.javaScriptEnabled = true
    }

    /** The activity is the one the view lives in; it is taken as the host's calls name it. */
    @Suppress("UNUSED_PARAMETER")
    fun setListener(activity: Activity, listener: WebViewListener) {
        // Callbacks read this field rather than the parameter, so nulling it in onDestroy silences
        // them.
        this.listener = listener
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                this@AdvancedWebView.listener?.onPageStarted(url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                this@AdvancedWebView.listener?.onPageFinished(url)
            }

            // The WebView calls this form for errors of the main page only.
            @Suppress("OverridingDeprecatedMember")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                this@AdvancedWebView.listener?.onReceivedError(errorCode, description, failingUrl)
            }

            // Links open in this view: the listener is told and the load goes on.
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                this@AdvancedWebView.listener?.onUrlLoading(url)
                // false lets the WebView load the link itself.
                return false
            }
        }
        // Inside this lambda, this is the view, so the same listener field is read. The filename
        // is guessed from the URL, the disposition and the MIME type.
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            this.listener?.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                    mimeType, contentLength, contentDisposition, userAgent)
        }
    }

    /** Lets an https page load http parts (images, scripts), which newer WebViews refuse by default. */
    fun setMixedContentAllowed(allowed: Boolean) {
        // mixedContentMode exists only from LOLLIPOP, and on older versions the call changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = if (allowed) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
    }

    /** Frees the view when its activity is destroyed; it must not be used after this. */
    fun onDestroy() {
        (parent as? ViewGroup)?.removeView(this)
        // The view leaves its parent first and its children next, so destroy() runs on a detached
        // WebView.
        removeAllViews()
        destroy()
        // Drops the reference to the host's listener.
        listener = null
    }

    /**
     * The activity forwards its results here (View's own hook, which the host also calls). This
     * view starts no activity of its own (it opens no file chooser), so no result is meant for it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    }
}
