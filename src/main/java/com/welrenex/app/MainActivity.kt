/*
 * Hosts one WebView inside Compose, loads the home page into it and sends back gestures to the
 * WebView's history before finishing. The chrome and view clients are created with the activity,
 * so onCreate can configure them and register the file-chooser launcher before any view exists.
 * The Compose factory builds the WebView, stores it in mWebView, applies settings and the
 * JavaScript bridge, and only then loads the page. actBack and onDestroy act on the stored view
 * and do nothing with it while it is null.
 */
package com.welrenex.app

import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.welrenex.app.ui.theme.AppTheme
import com.welrenex.app.webview.AndroidJsHandler
import com.welrenex.app.webview.AppWebChromeClient
import com.welrenex.app.webview.AppWebViewClient

class MainActivity : ComponentActivity() {
    /**
     * The [WebView] of the app.
     */
    var mWebView: WebView? = null
    /**
     * Set in registCallBack and passed to the chrome client, which starts file picks through it;
     * unregistered in onDestroy.
     */
    var mFileForResult: ActivityResultLauncher<String>? = null
    /**
     * Assigned only on API 33 and above, and kept so onDestroy unregisters the same callback
     * instance.
     */
    var mBack: OnBackInvokedCallback? = null

    /**
     * Built with the activity, so registCallBack can hand its fileChooser to
     * registerForActivityResult before the WebView exists.
     */
    val mWebChromeClient: AppWebChromeClient = AppWebChromeClient()
    private val TAG = "MainActivity"
    private val viewModel: MainViewModel by viewModels()
    val mWebViewClient: AppWebViewClient = AppWebViewClient()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // registerForActivityResult must run before the activity reaches STARTED, so both setup
        // calls precede setContent.
        initViewClient()
        registCallBack()
        enableEdgeToEdge()
        setContent {
            AppTheme {
                // With edge-to-edge enabled, statusBarsPadding and imePadding keep the page clear
                // of the status bar and the soft keyboard.
                Scaffold(modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .statusBarsPadding()
                    .imePadding()
                    , content = { innerPadding ->
                    AndroidView(
                        modifier = Modifier.padding(innerPadding),
                        factory = { context ->
                            WebView(context).apply {
                                // The factory runs when AndroidView is first composed; until then
                                // mWebView is null and actBack simply finishes.
                                mWebView = this
                                //设置监视器
                                webViewClient = mWebViewClient
                                webChromeClient = mWebChromeClient
                                //启用JavaScript
                                settings.javaScriptEnabled = true
                                //DOM存储API
                                settings.domStorageEnabled = true
                                //启用geolocation
                                settings.setGeolocationEnabled(true)
                                //是否使用数据库(文件系统一)
                                settings.databaseEnabled = true
                                // File and content URLs may load, but the two flags below stop
                                // scripts in file URLs from reaching other origins or other files.
                                settings.allowFileAccess = true
                                settings.allowContentAccess = true
                                //不允许 file URL 中的脚本跨域访问
                                settings.allowUniversalAccessFromFileURLs = false
                                settings.allowFileAccessFromFileURLs = false
                                //开启安全浏览功能
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // safeBrowsingEnabled exists only from API 26, hence the
                                    // version check.
                                    settings.safeBrowsingEnabled = true
                                }
                                //自定义WebView
                                configWebView(this)
                                //混合内容
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                //常让自己的网站在WebView上运行得更好，此时可以修改User-Agent
                                settings.userAgentString = settings.userAgentString + " Package/web.shell.example Version/release/1.8/8"
                                // Called last, so the first page already sees the clients,
                                // settings, user agent and JavaScript interface; mWebView was
                                // assigned above, so the load goes ahead.
                                loadHome()
                            }
                        },
                        update = { webView ->
                            webView.layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT)
                        })
                }
                )
            }
        }
    }
    /**
     * Pages reach the handler as window.AndroidJsHandler; the name must match the one removed in
     * onDestroy.
     */
    fun configWebView(view: WebView) {
        view.addJavascriptInterface(
            AndroidJsHandler(this@MainActivity),
            "AndroidJsHandler"
        )
    }
    /**
     * to initial the data for [AppWebViewClient]
     */
    private fun initViewClient(){
        // Passes the application context, not the Activity.
        mWebViewClient.initData(applicationContext)
    }
    /**
     * to regist CallBack for [AppWebChromeClient]
     */
    private fun registCallBack() {
        // to set multi files to upload for chooser
        mFileForResult =
            registerForActivityResult(
                ActivityResultContracts.GetMultipleContents(),
                mWebChromeClient.fileChooser
            )
        // Not null here, since it was assigned just above.
        mWebChromeClient.setFileLauncher(mFileForResult!!)

        // for the browser's back for 33
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, system back gestures arrive through this callback.
            mBack = OnBackInvokedCallback {
                actBack()
            }
            // Registered at default priority.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                mBack!!
            )
        }
        // for the back press through the OnBackPressedDispatcher
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is enabled from creation and tied to this activity's lifecycle, so the
            // dispatcher drops it when the activity is destroyed.
            override fun handleOnBackPressed() {
                actBack()
            }
        })
    }
    private fun actBack(){
        // For example, after following one link the WebView goes back to the home page; a second
        // back press there finds no history and finishes the activity.
        if (mWebView != null && mWebView!!.canGoBack())
            mWebView!!.goBack()
        else
            finish()
    }

    override fun onDestroy() {
        // Releases the launcher registered in registCallBack.
        mFileForResult?.unregister()
        if(mBack != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(mBack!!)
        }
        // Uses the same name that configWebView registered.
        mWebView?.removeJavascriptInterface("AndroidJsHandler")
        super.onDestroy()
    }
    /**
     * load the WebView's main page
     */
    private fun loadHome() {
        // Targets the loopback address over HTTPS.
        mWebView?.loadUrl("https://127.0.0.1")
    }
}
