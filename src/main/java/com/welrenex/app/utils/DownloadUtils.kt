/*
 * Hands a URL to the system download manager, saving it under public Downloads as an .apk named
 * from the URL path, and shows a toast once queued.
 */
package com.welrenex.app.utils

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast

object DownloadUtils {

    private const val TAG = "DownloadUtils"

    fun download(file: Uri, context: Context?) {
        if (null == context) return
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Takes the text before the first dot of the last segment: /files/app-1.2.apk gives app-1,
        // so the file becomes app-1.apk.
        val name = file.path?.split("/")?.last()?.split(".")?.first()
        val request = DownloadManager.Request(file)
        request.setTitle("${name}") // 通知栏和下载管理界面的显示文本
        request.setDescription(file.toString())
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS, "${name}.apk"
        )
        downloadManager.enqueue(request)
        Toast.makeText(context, "安装包下载中。。。", Toast.LENGTH_SHORT).show()
    }
}
