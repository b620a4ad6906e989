/*
 * Hosts one full-screen WebView inside a Compose layout, configures its settings, JavaScript
 * bridge and download handling, and sends back presses into the page history. onCreate prepares
 * the web clients and the file-picker launcher first, then sets up edge-to-edge bars and composes
 * the WebView. The AndroidView factory stores the WebView in a field that loadHome, actBack and
 * onDestroy all read through safe calls. Downloads of a few text MIME types are re-fetched by the
 * page and handed to the bridge as text.
 */
package com.welrenex.app.ui.main

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.welrenex.app.ui.theme.AppTheme
import com.welrenex.app.webview.AndroidJsHandler
import com.welrenex.app.webview.AppWebChromeClient
import com.welrenex.app.webview.AppWebViewClient
import org.json.JSONObject

class MainActivity : ComponentActivity() {


    /**
     * Kept so onDestroy can unregister it; null until registerCallbacks runs.
     */
    private var filePickerLauncher: ActivityResultLauncher<String>? = null
    /**
     * Assigned in the AndroidView factory and cleared in onDestroy, so every use goes through a
     * safe call.
     */
    private var webView: WebView? = null
    /**
     * Both clients are built at construction so initViewClient and registerCallbacks can use them
     * before the WebView exists.
     */
    private val appWebChromeClient = AppWebChromeClient()
    private val appWebViewClient = AppWebViewClient()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViewClient()
        // Runs before setContent because registerForActivityResult must be called before the
        // activity reaches STARTED.
        registerCallbacks()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        setContent {
            AppTheme(
                dynamicColor = false,
                darkTheme = false
            ) {
                val density = LocalDensity.current
                // Converts the navigation bar's bottom inset from pixels to dp; for example, 63 px
                // at density 2.625 gives 24 dp.
                val systemNavBottom = with(density) {
                    WindowInsets.navigationBars.getBottom(this).toDp()
                }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .statusBarsPadding()
                        .imePadding(),
                    contentAlignment = Alignment.TopStart,

                    ) {
                    // The factory builds the WebView once, and update runs on recomposition to
                    // reset its layout params so it fills the parent.
                    AndroidView(
                        factory = {
                            val wv = WebView(it)
                            webView = wv
                            wv.webViewClient = appWebViewClient
                            wv.webChromeClient = appWebChromeClient
                            wv.settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                setGeolocationEnabled(true)
                                databaseEnabled = true
                                allowFileAccess = true
                                allowContentAccess = true
                                // Keeps file URLs from reading content of other origins, while
                                // file and content access stay on.
                                allowUniversalAccessFromFileURLs = false
                                allowFileAccessFromFileURLs = false

                            }
                            setDarkMode(wv)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                wv.settings.safeBrowsingEnabled = true
                            }
                            configWebView(wv)
                            wv.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            val userAgent = wv.settings.userAgentString

                            // 拼接你的业务标识
                            val newUserAgent = mutableListOf(
                                userAgent,
                                "Package/app.sample.example",
                                "Version/release/1.20/20"
                            ).joinToString(" ")
                            wv.settings.userAgentString = newUserAgent
                            loadHome()
                            wv
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                bottom = systemNavBottom.coerceAtMost(24.dp)
                            )
                            .background(MaterialTheme.colorScheme.background),

                        update = {
                            it.layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        }
                    )

                }
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    private fun configWebView(wv: WebView) {
        // Exposes an AndroidJsHandler to page scripts under the same name; the download script
        // below calls its downBlob.
        wv.addJavascriptInterface(AndroidJsHandler(this), "AndroidJsHandler")
        // Drops a download if its URL or MIME type is null or the type is not in the allowed set.
        // Otherwise the page refetches the URL and passes the body text and a guessed file name to
        // downBlob.
        wv.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (url == null || mimetype == null) return@setDownloadListener
            // Lowercasing lets a type such as "Text/CSS" match the lowercase entries in the set.
            val mime = mimetype.lowercase()
            if (mime !in DOWNLOADABLE_MIME_TYPES) return@setDownloadListener
            val fileName = URLUtil.guessFileName(url, contentDisposition, mime)
            // JSONObject.quote turns the URL and file name into quoted, escaped JavaScript string
            // literals, so quotes inside them cannot end the literal early.
            val js = """
                    (() => {
                        fetch(${JSONObject.quote(url)})
                            .then(response => response.blob())
                            .then(blob => blob.text())
                            .then(text => AndroidJsHandler.downBlob(text, ${JSONObject.quote(fileName)}));
                    })()
                """.trimIndent()

            // The null callback means the script's result is ignored, and fetch errors stay inside
            // the page.
            wv.evaluateJavascript(js, null)

        }
    }

    private fun setDarkMode(wv: WebView) {
        // Gives a dark background before any content paints. Force dark needs API 29 (Q), and
        // algorithmic darkening needs API 33 (TIRAMISU).
        wv.setBackgroundColor(Color.rgb(11, 15, 20))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wv.isForceDarkAllowed = true
            wv.settings.forceDark = WebSettings.FORCE_DARK_ON // 强制暗黑模式，即使 H5 没有对应的 CSS
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wv.settings.isAlgorithmicDarkeningAllowed = true
        }
    }

    private fun initViewClient() {
        appWebViewClient.initData(applicationContext)
    }

    private fun registerCallbacks() {
        // Picker results go to the chrome client's fileChooser callback, and the launcher is
        // handed back to the client so it can open the picker.
        filePickerLauncher = registerForActivityResult(
            ActivityResultContracts.GetMultipleContents(),
            appWebChromeClient.fileChooser
        )
        appWebChromeClient.setFileLauncher(filePickerLauncher!!)

        // Tied to the activity's lifecycle and always enabled, so every back press goes to
        // actBack.
        this.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                actBack()
            }
        })
    }

    private fun actBack() {

        // Steps back through the page history while there is any, and closes the activity only
        // when there is none.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            finish()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Unregisters the launcher, detaches the bridge names and drops the WebView reference
        // before the superclass teardown.
        filePickerLauncher?.unregister()

        // 正确移除 JS 接口的用法（注意这里是 remove）
        webView?.removeJavascriptInterface("NativeClipboard")
        webView?.removeJavascriptInterface("AndroidJsHandler")
        webView = null
        super.onDestroy()
    }

    companion object {

        /**
         * The only MIME types, compared in lowercase, that the download listener acts on;
         * downloads of any other type are dropped without notice.
         */
        private val DOWNLOADABLE_MIME_TYPES = setOf(
            "application/json",
            "text/javascript",
            "application/javascript",
            "text/css",
            "text/html",            // 文本文件
        )
    }

    private fun loadHome() {
        // Does nothing if the WebView has not been created yet.
        webView?.loadUrl("https://127.0.0.1")
    }
}
