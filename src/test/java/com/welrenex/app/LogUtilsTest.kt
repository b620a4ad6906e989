/*
 * Checks the log file lifecycle on a Robolectric application, in one ordered run over a single
 * logs directory. Startup removes a dated old log but keeps yesterday's. Export copies the newest
 * of today's files into Downloads. Sharing sends that same file through the FileProvider
 * authority. Sharing with no files left shows a toast. Each step relies on the files that the
 * earlier steps left behind.
 */
package com.welrenex.app

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.welrenex.app.core.logging.LogUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogUtilsTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun appStartDropsOldLogsAndTodaysLatestIsExportedAndShared() {
        val dir = app.getExternalFilesDir("logs")!!
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val old = File(dir, "log_2020-01-01.txt").apply { writeText("old") }
        // Yesterday's name is now minus 86,400,000 ms (one day), formatted as yyyy-MM-dd.
        val yesterday = File(dir, "log_${day.format(Date(System.currentTimeMillis() - 86_400_000))}.txt").apply { writeText("kept") }
        File(dir, "log_${day.format(Date())}.txt").writeText("first")
        // Two files carry today's date, and the one with the _1 suffix is the one expected to
        // count as latest.
        val latest = File(dir, "log_${day.format(Date())}_1.txt").apply { writeText("latest") }

        app.onCreate()
        // The test waits for the old file to disappear instead of checking right after onCreate
        // returns, and only then checks that yesterday's file survived.
        idleUntil { !old.exists() }
        assertTrue(yesterday.exists())

        val exported = ByteArrayOutputStream()
        // Robolectric's resolver numbers the inserts of a test from 1.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), exported)
        LogUtils.exportLatestLogToDownloads(app)
        assertEquals("latest", exported.toString())

        LogUtils.shareLatestLog(app)
        // The started activity is a wrapper intent. The actual send intent sits inside it as
        // EXTRA_INTENT, and it holds the file URI in EXTRA_STREAM.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.welrenex.app.fileprovider", shared.authority)
        assertTrue(shared.path!!.endsWith(latest.name))

        // Emptying the directory drives shareLatestLog into its no-file branch, which is reported
        // by toast.
        dir.listFiles()!!.forEach { it.delete() }
        LogUtils.shareLatestLog(app)
        assertEquals("暂无日志文件", ShadowToast.getTextOfLatestToast())
    }
}
