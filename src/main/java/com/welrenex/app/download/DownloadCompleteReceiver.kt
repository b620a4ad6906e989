/*
 * Reacts to the system's download-complete broadcast for APK downloads that DownloadUtils recorded
 * as pending. For each one it either opens the package installer on the downloaded file or shows a
 * failure toast. Ids not in the pending set are ignored. The id is always removed from the set
 * afterwards, so each download is handled once.
 */
package com.welrenex.app.download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.welrenex.app.core.AppFileProvider
import java.io.File

class DownloadCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val receiverContext = context?.applicationContext ?: return
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (downloadId == -1L || !DownloadUtils.isPendingApkDownload(receiverContext, downloadId)) return

        val downloadManager = receiverContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return

        try {
            // A null status, meaning no row or no status column, falls into the else branch and is
            // reported as a failed download.
            when (downloadManager.downloadStatus(downloadId)) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    val apkUri = downloadManager.installUri(receiverContext, downloadId)
                        ?: return Toast.makeText(receiverContext, "安装包文件不存在", Toast.LENGTH_SHORT).show()
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no
                    // activity task, and the read grant lets the installer open a content URI.
                    Intent(Intent.ACTION_VIEW)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setDataAndType(apkUri, DownloadUtils.APK_MIME_TYPE)
                        .also(receiverContext::startActivity)
                }
                else -> Toast.makeText(receiverContext, "安装包下载失败", Toast.LENGTH_SHORT).show()
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Failed to open downloaded apk", exception)
            Toast.makeText(receiverContext, "打开安装包失败", Toast.LENGTH_SHORT).show()
        } finally {
            // This runs after success, failure and exceptions alike, including the early return
            // when no URI is found, so the id never stays pending.
            DownloadUtils.forgetApkDownload(receiverContext, downloadId)
        }
    }

    private fun DownloadManager.downloadStatus(downloadId: Long): Int? {
        val query = DownloadManager.Query().setFilterById(downloadId)
        // query can return null, which yields a null status; use closes the cursor even on the
        // early return for an empty result.
        return query(query)?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (statusIndex == -1) null else cursor.getInt(statusIndex)
        }
    }

    private fun DownloadManager.installUri(appContext: Context, downloadId: Long): Uri? {
        val uri = getUriForDownloadedFile(downloadId) ?: return null
        // From Android N on, file:// URIs can't be shared, so they go through the FileProvider
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uri.scheme == "file") {
            // A file URI without a path gives no install URI, which the caller reports as a
            // missing file.
            val path = uri.path ?: return null
            AppFileProvider.uriForFile(appContext, File(path))
        } else uri
    }

    companion object {
        private const val TAG = "DownloadCompleteReceiver"
    }
}
