/*
 * Turns a finished DownloadManager download into an install screen. It reads the download id from
 * the broadcast, asks DownloadManager for the file's content Uri, and starts an ACTION_VIEW
 * activity typed as an APK.
 */
package com.welrenex.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class DownloadCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        // A missing extra gives -1, so getUriForDownloadedFile returns null below and the receiver
        // stops without starting anything.
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
        val downloadUri = downloadManager.getUriForDownloadedFile(downloadId) ?: return

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            // A receiver's context is not an Activity, so starting an activity from it requires a
            // new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setDataAndType(downloadUri, "application/vnd.android.package-archive")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Lets the installer read the content Uri it is handed.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        context.startActivity(installIntent)
    }
}
