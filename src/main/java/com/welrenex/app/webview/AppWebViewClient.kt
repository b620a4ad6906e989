/*
 * Handles two kinds of WebView traffic in order of need. For resource loads, the request path is
 * mapped under assets/www and answered locally. Text types pass through replaceApiInInput on every
 * read, so the current RouteRepository.homeUrl is used each time. Any failure (no file, an unknown
 * type, or an unset mAssets) falls back to the default network load, and only the root path is
 * retried once as index.html. For navigations, http(s) paths containing .apk go to DownloadUtils,
 * other web schemes stay in the WebView, and the rest are tried as VIEW intents before falling
 * back to super. initData must be called before any request arrives.
 */
package com.welrenex.app.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.net.http.SslError
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.welrenex.app.download.DownloadUtils
import com.welrenex.app.route.RouteRepository

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLConnection

/**
 * Serves bundled files from assets/www in place of network requests, rewriting one API host in
 * text resources, and sends non-web schemes to other apps.
 */
class AppWebViewClient() : android.webkit.WebViewClient() {

    /**
     * Shared tag for every log line from this client, so its errors can be filtered in one place.
     */
    private val TAG = "AppWebViewClient"
    /**
     * Must be set through initData before the first intercepted request. Otherwise the open call
     * throws, and the generic catch hands the request to the network.
     */
    private lateinit var mAssets: AssetManager

    /**
     * Keeps only the context's AssetManager, not the context itself. Calling this again replaces
     * the manager.
     */
    fun initData(context: Context) {
        mAssets = context.assets
    }

    // SSL证书错误处理：证书无效时取消加载
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancelling makes the page load fail on any certificate error. Nothing is ever accepted.
        handler?.cancel()
    }

    // 错误日志记录
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        Log.e(TAG, "加载错误 [${request?.url}]: ${error?.description} (Code: ${error?.errorCode})")
    }

    /**
     * Only these three exact, case-sensitive MIME types are rewritten; everything else is returned
     * untouched and unread. A rewritten stream is fully read into memory and the original is
     * closed.
     */
    fun replaceApiInInput(input: InputStream, mimeType: String): InputStream {
        val textMimeTypes = arrayOf("text/css", "application/javascript", "text/html")
        if (mimeType !in textMimeTypes) {
            return input
        }
        // The whole file is decoded as UTF-8 whatever charset it declares, and it is read fully
        // before any replacement.
        val content = InputStreamReader(input, Charsets.UTF_8).readText()
        input.close()
        val newContent = content.replace(
            "https://api.app.example",
            RouteRepository.homeUrl,
            ignoreCase = false
        )
        // Re-encoded as UTF-8 to match the charset the response declares.
        return ByteArrayInputStream(newContent.toByteArray(Charsets.UTF_8))
    }

    /**
     * Returns a local asset response when the path resolves to a readable file with a known MIME
     * type. Otherwise it returns what the default implementation gives, which lets WebView fetch
     * from the network.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // 确保 request 和 request.url 都不为 null
        val url = request?.url ?: return super.shouldInterceptRequest(view, request)
        // A missing or empty path cannot map to an asset, so the default handling applies.
        val path = url.path ?: return super.shouldInterceptRequest(view, request)
        if (path.isEmpty()) {
            return super.shouldInterceptRequest(view, request)
        }
        return try {
            // 将请求路径映射到 assets/www 目录下
            val standardizedAssetPath = if (path.startsWith("/")) {
                "www$path"
            } else {
                "www/$path"
            }
            // Example: "/js/app.js" opens "www/js/app.js", and "app.js" opens "www/app.js". A
            // missing file throws FileNotFoundException.
            val inputStream: InputStream = mAssets.open(standardizedAssetPath)
            // The extension comes from the path alone. For example, "/js/app.js" gives "js", which
            // the MIME map turns into application/javascript. The URLConnection guess runs only
            // when the map has no entry.
            val extension = MimeTypeMap.getFileExtensionFromUrl(path)
            var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            if (mimeType == null) {
                mimeType = URLConnection.guessContentTypeFromName(path)
            }
            // If neither lookup finds a type, the !! throws. The generic catch then falls back to
            // default loading.
            var input = replaceApiInInput(inputStream, mimeType!!)
            val headers = HashMap<String, String>()
            // Lets pages from any origin read these local responses.
            headers["Access-Control-Allow-Origin"] = "*"
            // Every asset is declared as status 200 with charset UTF-8, binary files included.
            WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers, input)
        } catch (e: FileNotFoundException) {
            // 记录404错误
            Log.d(TAG, "FileNotFoundException ${request?.url} ${request?.url?.path}")

            // 检查是否为根路径或索引文件
            if (request?.url?.path == "/" || request?.url?.path == "/index.html") {
                // 重定向到index.html
                val redirectUrl = request?.url?.buildUpon()?.path("index.html")?.build()

                // Only "/" or "/index.html" gets a second lookup for "index.html". Every other
                // missing asset goes to the network.
                var newWebResourceRequest = NewWebResourceRequest(request)
                // Both "/" and "/index.html" end up at the asset www/index.html on the retry. The
                // nested call's result becomes this call's result, so the page gets either the
                // served index or the default handling.
                newWebResourceRequest.newUrl(redirectUrl!!)

                // 重新拦截重定向的URL
                shouldInterceptRequest(view, newWebResourceRequest)
            } else {
                return super.shouldInterceptRequest(view, request)
            }
        } catch (e: Exception) {
            // One branch covers an unset mAssets, a null MIME type and read errors alike. Only the
            // exception message is logged.
            Log.e(TAG, "拦截资源异常: ${e.message}")
            super.shouldInterceptRequest(view, request)
        }
    }

    /**
     * 关键方法：处理 WebView 中的 URL 加载决策。
     * 用于处理链接跳转，特别是非 HTTP/S 的 Intent 协议链接。
     * 返回 true 表示应用自行处理 URL，返回 false 表示让 WebView 继续加载。
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // 1. 提取和验证输入参数
        val url = request?.url ?: return false
        // Any missing view, context, URL or scheme leaves the navigation to the WebView by
        // returning false.
        val currentView = view ?: return false
        val context = currentView.context ?: return false
        val scheme = url.scheme ?: return false

        // 2. 日志记录 URL 跳转
        Log.d(TAG, "URL跳转: $url")

        // 3. 处理 WebView 应自行解析的 Scheme (如 http, https, file)
        // 当应用选择不拦截它们时，必须返回 false，让 WebView 默认处理。
        val isWebViewScheme = scheme == "http" || scheme == "https" || scheme == "file"

        if (isWebViewScheme) {
            // 如果是 APK 下载，则由应用拦截并处理
            if (scheme == "http" || scheme == "https") {
                val path = url.path
                // Matches ".apk" anywhere in the path, in any case; the query string is not
                // checked.
                if ((path?.contains(".apk", true)) == true) {
                    // 调用自定义下载逻辑
                    DownloadUtils.download(url, context)
                    return true // 应用已处理下载
                }
            }

            // 其他 http/https/file 链接，让 WebView 默认加载
            return false
        }

        // 4. 处理所有非 WebView 内部 Scheme (包括 Intent、TEL、MAILTO 等)
        // 这些 URL 通过 Intent.ACTION_VIEW 交给系统处理。
        val intent = Intent(Intent.ACTION_VIEW, url)
        // Only activities that declare the browsable category can receive this intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing these leaves the choice of target to the system's match against the URI.
        intent.component = null
        intent.selector = null

        // 4.1 尝试启动外部 Activity (通过统一的辅助函数)
        if (startExternalActivity(context, intent)) {
            return true // 应用已成功通过 Intent 处理 URL
        }

        // 5. 兜底策略：如果无法通过 Intent 处理，则交给父类默认处理
        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * 辅助函数：尝试通过 Intent 启动外部 Activity。
     */
    private fun startExternalActivity(context: Context, intent: Intent): Boolean {
        // A non-Activity context has no task to start into, so NEW_TASK is added. This changes the
        // caller's intent object itself.
        try {
            // 确保 Activity Context 能够无误启动
            if (context !is Activity) {
                // 如果不是 Activity Context，给 Intent 添加标准启动标志
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            // 记录启动失败错误
            Log.e(TAG, "唤起外部应用失败: ${e.message}")
            // Any failure, including no app to handle the intent, returns false.
            return false
        }
    }
}
