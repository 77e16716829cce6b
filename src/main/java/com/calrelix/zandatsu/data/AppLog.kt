/*
 * Sends each message to logcat under one tag and queues a timestamped copy, marked with the level
 * and the process label, onto one background thread that appends it to the app log file. That
 * thread runs writes in the order they were queued. If the file is over 2 MiB before an append, it
 * is first cut to about its newer half. Errors from queuing or file writing are caught and
 * dropped. If AppPaths has not been initialized, the file line is lost.
 */
package com.calrelix.zandatsu.data

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

// Логгирование в logcat и в файл app.log.

object AppLog {
    /**
     * Checked before each append with a strict greater-than, so the file can grow past this by one
     * line before a trim.
     */
    private const val MAX_BYTES = 2L * 1024 * 1024
    private const val TAG = "swordman"

    /**
     * Volatile because every caller thread reads it while building a line.
     */
    @Volatile
    var process: String = "app"

    // Файл пишется в фоновом потоке.
    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "SwordManLog").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }
    /**
     * SimpleDateFormat is not thread-safe, so each calling thread gets its own instance.
     */
    private val time = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)
    }

    fun e(area: String, message: String, cause: Throwable? = null) = write('E', area, message, cause)
    fun w(area: String, message: String, cause: Throwable? = null) = write('W', area, message, cause)
    fun i(area: String, message: String) = write('I', area, message, null)

    private fun write(level: Char, area: String, message: String, cause: Throwable?) {
        // A cause IOException with message "disk full" yields " (IOException: disk full)".
        val suffix = cause?.let { " (${it.javaClass.simpleName}: ${it.message})" } ?: ""
        val line = "[$area] $message$suffix"
        when (level) {
            'E' -> Log.e(TAG, line, cause)
            'W' -> Log.w(TAG, line, cause)
            else -> Log.i(TAG, line)
        }
        // The time is formatted on the caller's thread, so it reflects when the call was made
        // rather than when the writer runs.
        val stamp = "${time.get()!!.format(Date())} $level $process $line\n"
        try {
            // Rejection by the executor is swallowed, so the file copy is skipped but logcat
            // already has the line.
            writer.execute { append(stamp) }
        } catch (e: Exception) {
        }
    }

    private fun append(line: String) {
        try {
            val log = AppPaths.appLog
            log.parentFile?.mkdirs()
            if (log.length() > MAX_BYTES) {
                trim(log)
            }
            log.appendText(line)
        } catch (e: Exception) {
        }
    }

    // Оставляет вторую половину файла, начиная с позиции после первого в ней перевода строки.
    private fun trim(file: File) {
        val bytes = file.readBytes()
        val half = bytes.copyOfRange(bytes.size / 2, bytes.size)
        val newline = half.indexOfFirst { it == '\n'.code.toByte() }
        // For a 10-byte file, half starts at byte 5; a newline at index 2 of half keeps bytes from
        // index 3. With no newline, the first byte of half is dropped.
        val tail = half.copyOfRange((if (newline >= 0) newline else 0) + 1, half.size)
        FileOutputStream(file).use { it.write(tail) }
    }
}
