/*
 * Gives page JavaScript one method, downBlob, which saves text content under a given file name in
 * the public Downloads folder through MediaStore and then shows the expected path in a Toast. The
 * MIME type is guessed from the file extension. On Android Q and above the row goes into
 * MediaStore.Downloads with a relative path. Below Q it goes into the external Files collection
 * with an absolute path that is first checked to stay inside Downloads.
 */
package com.welrenex.app.webview

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.widget.Toast
import java.io.File
import java.util.Locale

/**
 * 安卓的JS 本地文件 处理
 */
class AndroidJsHandler(var act: Activity) {
    private val TAG = "AndroidJsHandler"

    /**
     * Called from a WebView background thread, hence runOnUiThread for the Toast. The saved bytes
     * are the UTF-8 encoding of data, so binary content must arrive already encoded as text.
     */
    @JavascriptInterface
    fun downBlob(data: String, fileName: String) {

        val bytes = data.toByteArray(Charsets.UTF_8)
        saveFileToDownloads(fileName, bytes)
        Log.d(TAG, "downBlob: $fileName")
        act.runOnUiThread {
            Toast.makeText(act, "/sdcard/Download/$fileName", Toast.LENGTH_SHORT).show()
        }
    }


    //根据文件后缀获取MIME类型
    private fun getMimeTypeFromFileName(fileName: String): String? {

        // For example, "Report.PDF" gives "pdf" and then "application/pdf". A name without an
        // extension gives an empty string, so the MIME type stays null.
        val extension = MimeTypeMap.getFileExtensionFromUrl(fileName).lowercase(Locale.ROOT)
        var mimeType: String? = null

        if (extension.isNotEmpty()) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }

        return mimeType

    }


    /**
     * 传入文件名和文件内容，把文件保存到Downloads下
     */
    private fun saveFileToDownloads(fileName: String, data: ByteArray) {

        val contentResolver = act.contentResolver
        val mimeType = getMimeTypeFromFileName(fileName)
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)

            // This column is only used on Q and above; below Q the location comes from the DATA
            // column instead.
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS
            )
        }


        val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //如果安卓版本大于等于Q
            contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                contentValues
            )

        } else { //如果安卓版本低于Q版本

            //记录文件在公共Downloads目录下的绝对路径
            val downloadsDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val downloadFile = File(
                downloadsDir,
                fileName
            )
            // canonicalPath resolves "..", so a name like "../x.txt" lands outside Downloads and
            // the save is skipped. The trailing separator stops a sibling directory whose name
            // starts with the same text from matching.
            if (!downloadFile.canonicalPath.startsWith(downloadsDir.canonicalPath + File.separator)) {
                Log.w(TAG, "saveFileToDownloads: invalid file name $fileName")
                return
            }
            contentValues.put(
                MediaStore.Downloads.DATA,
                downloadFile.absolutePath
            )

            contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues)
        }

        // A null uri means the insert failed and nothing is written. use closes the stream after
        // writing.
        if (uri != null) {
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(data)
            }
        }

    }

}
