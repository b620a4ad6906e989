/*
 * Connects page file inputs to an activity-result picker and forwards page console output to
 * logcat. onShowFileChooser stores the page's callback and launches mFileLauncher with one MIME
 * type. The picker's result then arrives in fileChooser, which hands the URIs back through the
 * stored callback as an array. setFileLauncher has to run before the page asks for files. While
 * the launcher is null, no picker opens and the stored callback is never called.
 */
package com.welrenex.app.webview

import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher

/**
 * 自定义WebChromeClient
 */
class AppWebChromeClient : android.webkit.WebChromeClient() {

    // 文件上传路径回调
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    // ActivityResultCallback回调
    var fileChooser: ActivityResultCallback<List<Uri>> = ActivityResultCallback<List<Uri>> { list ->
        mFilePathCallback?.onReceiveValue(list.toTypedArray())
    }
    // ActivityResultLauncher<String> 启动器
    var mFileLauncher: ActivityResultLauncher<String>? = null

    /**
     * Returning true keeps WebView from also logging the message itself.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Each log line has the form "[LEVEL] source(line) message". A null message prints "null"
        // in every slot instead of failing.
        Log.d("brmai_log", "[${consoleMessage?.messageLevel()}] ${consoleMessage?.sourceId()}(${consoleMessage?.lineNumber()}) ${consoleMessage?.message()}")
        return true
    }

    /**
     * Only the latest callback is kept, so each chooser call replaces the previous one.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?
    ): Boolean {
        // 赋值
        this.mFilePathCallback = filePathCallback
        // 启动文件选择器
        val acceptTypes = fileChooserParams?.acceptTypes?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: "*/*"
        mFileLauncher?.launch(acceptTypes)
        // True tells WebView the app will deliver the chosen files through the callback.
        return true
    }

    /**
     * 设置文件启动器
     */
    fun setFileLauncher(fileLauncher: ActivityResultLauncher<String>?) {
        // Replaces any earlier launcher. Passing null turns off later chooser launches.
        this.mFileLauncher = fileLauncher
    }
}
