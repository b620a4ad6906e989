/*
 * Starts APK downloads through the system DownloadManager and keeps their ids in a private
 * SharedPreferences string set, which DownloadCompleteReceiver checks and clears when each
 * download finishes. Ids are stored as decimal strings. Every update copies the stored set and
 * writes a new one back.
 */
package com.welrenex.app.download

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.widget.Toast

object DownloadUtils {
    const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    private const val DEFAULT_APK_NAME = "download"
    private const val PREFS_NAME = "apk_downloads"
    private const val KEY_PENDING_APK_DOWNLOAD_IDS = "pending_apk_download_ids"
    /**
     * A run of these characters in the name taken from the URL becomes one underscore, so the
     * title and the saved file name contain none of them.
     */
    private val UNSAFE_FILE_NAME_CHARS = Regex("""[\\/:*?"<>|]+""")

    fun download(file: Uri, context: Context?) {
        val appContext = context?.applicationContext ?: return
        val apkName = apkFileName(file)
        val fileName = "$apkName.apk"
        val request = DownloadManager.Request(file)
            .setTitle(apkName)
            .setDescription(file.toString())
            .setMimeType(APK_MIME_TYPE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, fileName)

        val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The id is recorded as soon as the download is enqueued, so the receiver will recognise
        // it when it completes.
        rememberApkDownload(appContext, downloadManager.enqueue(request))
        Toast.makeText(context, "安装包下载中。。。", Toast.LENGTH_SHORT).show()
    }

    internal fun isPendingApkDownload(context: Context, downloadId: Long): Boolean {
        return pendingApkDownloadIds(context).contains(downloadId.toString())
    }

    internal fun forgetApkDownload(context: Context, downloadId: Long) {
        // The set is copied because SharedPreferences forbids changing the returned instance;
        // nothing is written when the id was not stored.
        val ids = pendingApkDownloadIds(context).toMutableSet()
        if (ids.remove(downloadId.toString())) {
            prefs(context).edit().putStringSet(KEY_PENDING_APK_DOWNLOAD_IDS, ids).apply()
        }
    }

    private fun rememberApkDownload(context: Context, downloadId: Long) {
        val ids = pendingApkDownloadIds(context).toMutableSet()
        ids += downloadId.toString()
        prefs(context).edit().putStringSet(KEY_PENDING_APK_DOWNLOAD_IDS, ids).apply()
    }

    private fun pendingApkDownloadIds(context: Context): Set<String> {
        return prefs(context).getStringSet(KEY_PENDING_APK_DOWNLOAD_IDS, emptySet()).orEmpty()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * For example, the last segment "My:App.v2.apk" is cut before its last dot to "My:App.v2" and
     * becomes "My_App.v2", and download then adds ".apk". A null segment or a blank result such as
     * the one from ".apk" falls back to "download".
     */
    private fun apkFileName(uri: Uri): String {
        return uri.lastPathSegment
            ?.substringBeforeLast('.')
            ?.replace(UNSAFE_FILE_NAME_CHARS, "_")
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_APK_NAME
    }
}
