/*
 * Resolves the app's base storage directories from a Context once and derives all other file paths
 * from them. init must run before any getter is read, because they read lateinit fields. init also
 * initializes IsoSource. Getters build a new File on each access and create nothing on disk. init
 * creates only the base app directory.
 */
package com.calrelix.zandatsu.data

import android.content.Context
import java.io.File

object AppPaths {
    // Внешний каталог файлов приложения (или внутренний, если внешнего нет).
    lateinit var appDir: File
        private set
    // Внутренняя память приложения.
    lateinit var internalDir: File
        private set
    // Кэш приложения.
    lateinit var cacheDir: File
        private set

    fun init(context: Context) {
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead and created if needed.
        val base = (context.getExternalFilesDir(null) ?: context.filesDir).also { it.mkdirs() }
        appDir = base
        internalDir = context.filesDir
        cacheDir = context.cacheDir
        IsoSource.init(context)
    }

    val gameDir: File get() = File(appDir, "game")
    val driversDir: File get() = File(appDir, "drivers")
    /**
     * AppLog creates this parent directory before each append.
     */
    val appLog: File get() = File(appDir, "logs").let { File(it, "app.log") }

    val lastRunLog: File get() = File(appDir, "logs").let { File(it, "swordman_last.log") }
    val xexFile: File get() = File(gameDir, "default.xex")

    // Папка активного драйвера.
    val activeDriverDir: File get() = File(appDir, "driver")

    val dataDir: File get() = File(gameDir, "media")

    val userToml: File get() = File(appDir, "mgr.toml")
    /**
     * The control layouts live in internal storage, not under appDir like the game data.
     */
    val controlsFile: File get() = File(internalDir, "controls/layout_mgr_v1.json")
    val controlsMapFile: File get() = File(internalDir, "controls/layout_mgr_full_v1.json")

    val controlsMenuFile: File get() = File(internalDir, "controls/layout_mgr_menu_v1.json")
    val logsDir: File get() = File(appDir, "logs")

    // Подкаталог кэша для обновлений.
    val updatesDir: File get() = File(cacheDir, "updates")
}
