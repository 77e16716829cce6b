package com.calrelix.zandatsu.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.calrelix.zandatsu.BuildConfig
import com.calrelix.zandatsu.drivers.DriverRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Junta os logs do app (`<appDir>/logs`: app.log, swordman_last.log, gpu_stats.log, session.txt,
 * controles.log, turnip_sweep.txt, ...) e o relatório do aparelho num único texto, que vai para a
 * pasta pública Download ([export]) ou para um documento escolhido pelo usuário ([exportTo]).
 */
object LogExporter {
    /** Same cut as the diagnostics ZIP: a longer log keeps only its last 2,000,000 bytes. */
    private const val MAX_LOG_BYTES = 2000000

    private fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    /** File name offered to the document picker, e.g. "Zandatsu-logs-20250321-180400.txt". */
    fun suggestedName(): String = "Zandatsu-logs-${stamp()}.txt"

    /** Aparelho, sistema, GPU e driver ativo, uma informação por linha. */
    fun deviceReport(): String = buildString {
        appendLine("App: Zandatsu ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
        appendLine("SoC: ${DriverRepository.socName()}")
        appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("Kernel: ${System.getProperty("os.version")}")
        appendLine("ABIs: ${Build.SUPPORTED_ABIS.joinToString()}")
        appendLine("CPU cores: ${Runtime.getRuntime().availableProcessors()}")
        // Only the cached GPU name: no EGL probe from here.
        appendLine("GPU: ${DriverRepository.gpuName(false).ifEmpty { "?" }}")
        appendLine("Driver: ${DriverRepository.activeDir() ?: "system"}")
    }

    /**
     * The report first, then each text log of the logs folder (app.log and swordman_last.log
     * first, the others by name); images and binary dumps are left out.
     */
    private fun text(): String = buildString {
        appendLine("Zandatsu logs ${stamp()}")
        appendLine()
        append(deviceReport())
        val first = listOf("app.log", "swordman_last.log")
        val logs = AppPaths.logsDir.listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".log") || it.name.endsWith(".txt")) }
            ?.sortedWith(compareBy<File> { it.name !in first }.thenBy { first.indexOf(it.name) }.thenBy { it.name })
            .orEmpty()
        for (f in logs) {
            appendLine()
            appendLine("===== logs/${f.name} =====")
            var bytes = f.readBytes()
            if (bytes.size > MAX_LOG_BYTES) bytes = bytes.copyOfRange(bytes.size - MAX_LOG_BYTES, bytes.size)
            append(String(bytes, Charsets.UTF_8))
            if (bytes.isNotEmpty() && bytes.last() != '\n'.code.toByte()) appendLine()
        }
    }

    /** Grava o texto em Download/<nome> e devolve o nome. */
    fun export(ctx: Context): String {
        val name = suggestedName()
        val bytes = text().toByteArray(Charsets.UTF_8)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore.Downloads puts the file under Download/ without any storage permission.
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("MediaStore")
            (ctx.contentResolver.openOutputStream(uri) ?: error("open")).use { it.write(bytes) }
        } else {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            File(dir, name).writeBytes(bytes)
        }
        AppLog.i("logs", "exportado Download/$name")
        return name
    }

    /** Grava o mesmo texto no documento [uri] escolhido pelo usuário. */
    fun exportTo(ctx: Context, uri: Uri) {
        val bytes = text().toByteArray(Charsets.UTF_8)
        (ctx.contentResolver.openOutputStream(uri) ?: error("open")).use { it.write(bytes) }
        AppLog.i("logs", "log guardado em $uri")
    }
}
