/*
 * Copies this process's own logcat output into daily text files and lets the user export or share
 * today's newest one. init runs on one background thread: it picks the log directory, deletes
 * files past the retention window, then starts a logcat child process whose blocking read loop
 * runs on a second single-thread executor. Each captured line goes through a synchronized writer
 * that picks the file to append to. Export and share read logDir, so they return early until init
 * has set it.
 */
package com.welrenex.app.core.logging

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import com.welrenex.app.core.AppFileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

object LogUtils {
    private const val TAG = "LogUtils"
    private const val MAX_LOG_FILES_DAYS = 3 // 最多保留3天的日志
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, checked before each append, so a file can pass it by up
     * to one line before rollover.
     */
    private const val MAX_FILE_SIZE = 5 * 1024 * 1024 // 单个文件最大 5MB

    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Separate thread because the logcat read loop blocks for as long as the process runs, so on
     * the first executor it would stall any later init call.
     */
    private val logcatCaptureExecutor = Executors.newSingleThreadExecutor()
    private var logDir: File? = null
    private var logcatProcess: Process? = null

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * A new SimpleDateFormat is built on each access because that class is not thread-safe and
     * several threads call these methods.
     */
    private val fileDateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun init(context: Context) {
        executor.execute {
            try {
                // 优先使用外部存储，如果实在不行才退到内部目录
                val baseDir = context.getExternalFilesDir("logs") ?: File(context.filesDir, "logs")
                if (!baseDir.exists()) {
                    baseDir.mkdirs()
                }
                // Set before cleanOldLogs, which reads logDir and returns early while it is null.
                logDir = baseDir
                cleanOldLogs()
                Log.d(TAG, "LogUtils initialized. Path: ${baseDir.absolutePath}")
                startAutomaticCapture()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize LogUtils", e)
            }
        }
    }

    /**
     * 启动静默自动日志捕获
     * 使用 logcat -v time --pid=<myPid> 捕获本进程所有日志并持续写入文件
     */
    private fun startAutomaticCapture() {
        // Destroying the old logcat process closes its stream, so the earlier read loop on the
        // single capture thread ends and the newly queued one can run.
        logcatProcess?.destroy()
        logcatCaptureExecutor.execute {
            try {
                val pid = android.os.Process.myPid()
                val cmd = "logcat -v time --pid=$pid"
                val process = Runtime.getRuntime().exec(cmd)
                logcatProcess = process

                val reader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    val logLine = line ?: continue
                    writeLineToFile(logLine)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Automatic logcat capture interrupted", e)
            }
        }
    }

    @Synchronized
    private fun writeLineToFile(line: String) {
        val baseDir = logDir ?: return
        try {
            // The date is taken for each line, so writing moves to a new day's file at midnight.
            val currentDate = fileDateFormat.format(Date())
            var logFile = File(baseDir, "log_$currentDate.txt")
            
            // 检查文件大小，如果超过限制则切分成新文件
            if (logFile.exists() && logFile.length() > MAX_FILE_SIZE) {
                var index = 1
                while (true) {
                    logFile = File(baseDir, "log_${currentDate}_$index.txt")
                    if (!logFile.exists() || logFile.length() < MAX_FILE_SIZE) break
                    index++
                }
            }
            
            // Opened in append mode and closed after each line, so every line is written out
            // before the next is read.
            FileWriter(logFile, true).use { writer ->
                writer.write(line)
                writer.write("\n")
            }
        } catch (e: Exception) {
            // Uses System.err and not Log, since a Log call would itself be captured by logcat and
            // fed back into this writer.
            System.err.println("LogUtils write failed: ${e.message}")
        }
    }

    /**
     * 清理过期日志，只保留最近 3 天的文件
     */
    private fun cleanOldLogs() {
        val baseDir = logDir ?: return
        try {
            val files = baseDir.listFiles { _, name -> name.startsWith("log_") && name.endsWith(".txt") } ?: return
            
            val calendar = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, -MAX_LOG_FILES_DAYS)
            }
            val cutoffDate = calendar.time

            for (file in files) {
                // 提取文件名中的日期部分 log_yyyy-MM-dd.txt 或 log_yyyy-MM-dd_i.txt
                val dateStr = file.name.substringBeforeLast(".").substringAfter("log_").substringBefore("_")
                try {
                    val fileDate = fileDateFormat.parse(dateStr)
                    // Parsed dates fall at midnight while the cutoff keeps the current time of
                    // day, so files from today and the two days before are kept and one from three
                    // days ago is deleted.
                    if (fileDate != null && fileDate.before(cutoffDate)) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    // 如果名字格式不对，按文件修改时间判断
                    if (file.lastModified() < calendar.timeInMillis) {
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "cleanOldLogs failed", e)
        }
    }

    /**
     * 导出最新日志至公共下载目录
     */
    fun exportLatestLogToDownloads(context: Context): Uri? {
        val baseDir = logDir ?: return null
        val currentDate = fileDateFormat.format(Date())
        // 查找今天的日志文件
        val logFiles = baseDir.listFiles { _, name -> 
            name.startsWith("log_$currentDate") && name.endsWith(".txt") 
        } ?: return null

        if (logFiles.isEmpty()) return null
        // Names compare as strings and '_' sorts after '.', so a rollover file ranks above the
        // base file for the same day.
        val latestFile = logFiles.sortedByDescending { it.name }.first()

        val resolver = context.contentResolver
        val displayName = "daydream_log_${System.currentTimeMillis()}.txt"

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            uri?.let {
                try {
                    resolver.openOutputStream(it)?.use { output ->
                        FileInputStream(latestFile).use { input ->
                            input.copyTo(output)
                        }
                    }
                    it
                } catch (e: Exception) {
                    null
                }
            }
        } else {
            // Android 9 及以下采用 legacy 方式
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadsDir.exists()) downloadsDir.mkdirs()
            val targetFile = File(downloadsDir, displayName)
            try {
                FileInputStream(latestFile).use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }
                Uri.fromFile(targetFile)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * 直接调用系统分享 Intent 分享当前最新的日志文件
     */
    fun shareLatestLog(context: Context) {
        val baseDir = logDir ?: return
        val currentDate = fileDateFormat.format(Date())
        val logFiles = baseDir.listFiles { _, name ->
            name.startsWith("log_$currentDate") && name.endsWith(".txt")
        }

        if (logFiles.isNullOrEmpty()) {
            Toast.makeText(context, "暂无日志文件", Toast.LENGTH_SHORT).show()
            return
        }
        val latestFile = logFiles.sortedByDescending { it.name }.first()

        try {
            // FileProvider gives a content URI, and the read grant below lets the receiving app
            // open it.
            val uri = AppFileProvider.uriForFile(context, latestFile)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(shareIntent, "发送运行日志协助研发排查")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to share log file", e)
            Toast.makeText(context, "分享日志失败", Toast.LENGTH_SHORT).show()
        }
    }
}
