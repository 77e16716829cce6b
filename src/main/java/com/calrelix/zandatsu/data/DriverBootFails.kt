package com.calrelix.zandatsu.data

import java.io.File

/**
 * Счётчик неудачных запусков драйвера. Живёт на диске (logs/driver_fails.txt),
 * поэтому переживает перезапуск приложения.
 */
object DriverBootFails {
    private fun file(appDir: File) = File(File(appDir, "logs"), "driver_fails.txt")

    /** Предельное число провалов подряд. */
    const val LIMIT = 3

    /** Текущее число провалов (0, если файла нет или он не читается). */
    fun read(appDir: File = AppPaths.appDir): Int = try {
        file(appDir).takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull() ?: 0
    } catch (e: Exception) { 0 }

    /** Записать ещё один провал. Возвращает новое значение. */
    fun increment(appDir: File = AppPaths.appDir): Int {
        // A missing or unreadable file counts as 0, so the count restarts at 1.
        val next = read(appDir) + 1
        try {
            // Write errors are ignored. The returned value still goes up even when it was not
            // saved, so the next read can return the old count.
            file(appDir).also { it.parentFile?.mkdirs() }.writeText(next.toString())
        } catch (e: Exception) {}
        return next
    }

    /** Стирает счётчик. */
    @JvmStatic
    fun reset(appDir: File) {
        try { file(appDir).delete() } catch (e: Exception) {}
    }

    fun reset() {
        reset(AppPaths.appDir)
    }
}
