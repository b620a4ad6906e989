/*
 * Builds the real MainActivity under Robolectric and tests its WebView through the shadow. It
 * covers settings and the first load, asset interception with the home URL rewrite, link and APK
 * handling, download-complete broadcasts, the JS bridge saving to Downloads, the file picker, back
 * navigation, and SSL, error and console handling. The field initializers build a fresh activity
 * for each test. restore resets RouteRepository.homeUrl because it is shared static state that
 * some tests change.
 */
package com.welrenex.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import com.welrenex.app.route.HomeUrl
import com.welrenex.app.route.RouteRepository
import com.welrenex.app.ui.main.MainActivity
import com.welrenex.app.webview.AndroidJsHandler
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so the WebView exists and has
     * been configured before the fields below read it.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The test holds no direct reference, so the WebView is found by walking the decor view tree.
     */
    private val webView = activity.window.decorView.findWebView()!!
    private val shadowWebView = shadowOf(webView)
    /**
     * The installed client is called directly, instead of through real page loads.
     */
    private val client = shadowWebView.webViewClient
    private val app = activity.application

    @After
    fun restore() {
        RouteRepository.homeUrl = HomeUrl.DEF_HOME_URL
    }

    /**
     * Depth-first search: returns this view if it is a WebView, otherwise the first match among
     * the children in index order, or null.
     */
    private fun View.findWebView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

    /**
     * A main-frame GET request with a gesture and no headers. Only the URL varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mutableMapOf<String, String>()
    }

    @Test
    fun mainScreenSetsUpTheWebViewAndLoadsHome() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The user agent must end with the package and version suffix, including its leading
        // space.
        assertTrue(webView.settings.userAgentString.endsWith(" Package/app.sample.example Version/release/1.20/20"))
        assertEquals(Color.rgb(11, 15, 20), shadowWebView.backgroundColor)
        assertEquals(WebSettings.FORCE_DARK_ON, webView.settings.forceDark)
        assertTrue(shadowWebView.getJavascriptInterface("AndroidJsHandler") is AndroidJsHandler)
        // The first load goes to the local host, whose paths the client serves from assets.
        assertEquals("https://127.0.0.1", shadowWebView.lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        // A second activity class with the same simple name, in the app package, is checked for
        // blocked file-URL access and mixed content as well.
        val older = Robolectric.buildActivity(com.welrenex.app.MainActivity::class.java).setup().get().mWebView!!.settings
        assertFalse(older.allowUniversalAccessFromFileURLs || older.allowFileAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, older.mixedContentMode)
    }

    @Test
    fun bundledPagesCarryTheHomeUrlAndMissingAssetsGoToTheNetwork() {
        // Set before the request, because the rewrite reads homeUrl at the moment the asset is
        // read.
        RouteRepository.homeUrl = "https://api.chosen.example"
        // The root URL is expected to resolve to the bundled HTML page, served with the open CORS
        // header.
        val response = client.shouldInterceptRequest(webView, request("https://127.0.0.1/"))!!
        assertEquals("text/html", response.mimeType)
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        val page = response.data.reader().readText()
        assertTrue(page.contains("https://api.chosen.example"))
        assertFalse(page.contains("https://api.app.example"))

        // Null means the client declined the request, so WebView would fetch the missing script
        // from the network.
        assertNull(client.shouldInterceptRequest(webView, request("https://127.0.0.1/missing.js")))
    }

    @Test
    fun linksLoadInTheWebViewApksDownloadAndOtherSchemesOpenOtherApps() {
        // Ordinary https pages return false and stay inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://site.example/page")))

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://site.example/d/app.apk")))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The APK URL reaches DownloadManager as its first queued request.
        assertEquals(Uri.parse("https://site.example/d/app.apk"), shadowOf(downloads.getRequest(0)).uri)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        assertEquals(Uri.parse("tel:123"), shadowOf(app).nextStartedActivity.data)

        // checkActivities(true) makes startActivity throw when nothing resolves the intent. mailto
        // then falls through to super, which returns false.
        shadowOf(app).checkActivities(true)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("mailto:a@b.example")))
    }

    @Test
    fun completedApkDownloadOpensTheInstallerAndAFailedOneIsTold() {
        // Both downloads are queued before any status is set, so their request ids are 0 and 1 in
        // call order.
        client.shouldOverrideUrlLoading(webView, request("https://site.example/ok.apk"))
        client.shouldOverrideUrlLoading(webView, request("https://site.example/bad.apk"))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(downloads.getRequest(1)).status = DownloadManager.STATUS_FAILED
        fun complete(id: Long) {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            // The broadcast is handled on the main looper, so the looper is idled before any
            // assertion.
            ShadowLooper.idleMainLooper()
        }

        complete(0)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // A second completion for the same id must start nothing, because the first one already
        // consumed it.
        complete(0)
        assertNull("a handled download is forgotten", shadowOf(app).nextStartedActivity)

        complete(1)
        assertEquals("安装包下载失败", ShadowToast.getTextOfLatestToast())
        // The receiver class in the app package is called directly with the failed id, to check
        // that it opens no installer.
        DownloadCompleteReceiver().onReceive(app, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        assertNull("the older receiver opens no failed download", shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pageTextIsSavedToDownloadsAndTextDownloadsAreFetchedForIt() {
        val saved = ByteArrayOutputStream()
        // Robolectric's resolver numbers the inserts of a test from 1.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        (shadowWebView.getJavascriptInterface("AndroidJsHandler") as AndroidJsHandler).downBlob("{\"a\":1}", "data.json")
        // The save is finished only after the main looper is idled, so the stream is read
        // afterwards.
        ShadowLooper.idleMainLooper()
        assertEquals("{\"a\":1}", saved.toString())
        assertEquals("data.json", shadowOf(app.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("/sdcard/Download/data.json", ShadowToast.getTextOfLatestToast())

        // A zip download evaluates no JavaScript. Only the JSON download below is fetched by the
        // page and passed back to downBlob.
        shadowWebView.downloadListener.onDownloadStart("https://site.example/a.zip", "ua", "", "application/zip", 1)
        assertNull(shadowWebView.lastEvaluatedJavascript)
        shadowWebView.downloadListener.onDownloadStart("https://site.example/data.json", "ua", "", "application/json", 1)
        val js = shadowWebView.lastEvaluatedJavascript
        // The URL appears JSON-escaped inside fetch, with each slash written as \/, and here the
        // saved name equals the URL's last path segment.
        assertTrue(js.contains("fetch(\"https:\\/\\/site.example\\/data.json\")"))
        assertTrue(js.contains("AndroidJsHandler.downBlob(text, \"data.json\")"))
    }

    @Test
    fun fileInputOpensThePickerAndHandsTheChosenUrisToThePage() {
        var chosen: Array<Uri>? = null
        // With null params the chooser still returns true and launches the picker.
        assertTrue(shadowWebView.webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, null))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The picker is ACTION_GET_CONTENT and allows multiple selection.
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val first = Uri.parse("content://files/1")
        val second = Uri.parse("content://files/2")
        val result = Intent().apply {
            // Multiple picks arrive as ClipData items, and they must reach the page callback in
            // the same order.
            clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) }
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        assertEquals(listOf(first, second), chosen?.toList())

        val noAcceptAttribute = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        shadowWebView.webChromeClient.onShowFileChooser(webView, ValueCallback {}, noAcceptAttribute)
        assertEquals("*/*", shadowOf(activity).nextStartedActivityForResult.intent.type)
    }

    @Test
    fun backGoesBackInTheWebViewElseClosesTheScreen() {
        shadowWebView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // While WebView history exists, back is spent on exactly one goBack and the activity stays
        // open.
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowWebView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history left, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sslErrorsCancelTheLoadAndErrorsAreLogged() {
        var cancelled = false
        // The handler only records the cancel call, so the test can confirm the client cancels on
        // any SSL error.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)

        client.onReceivedError(webView, request("https://127.0.0.1/x"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "unreachable"
        })
        assertTrue(ShadowLog.getLogsForTag("AppWebViewClient").any { it.msg.contains("unreachable") })
        // onConsoleMessage returning true means WebView does not log the message a second time;
        // the text must appear under the brmai_log tag.
        assertTrue(shadowWebView.webChromeClient.onConsoleMessage(ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.LOG)))
        assertTrue(ShadowLog.getLogsForTag("brmai_log").any { it.msg.contains("hello") })
    }
}
