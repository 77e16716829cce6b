package com.calrelix.zandatsu.data

/** Результат проверки установки: список проверенных файлов. */
data class GameInstall(val checks: List<FileCheck>) {
    /**
     * If default.xex has no entry, xex is null and this is true.
     */
    val installed: Boolean get() = xex?.status != FileStatus.MISSING

    /**
     * Можно ли стартовать игру: нет недостающих обязательных файлов,
     * а default.xex в статусе OK.
     */
    val playable: Boolean
        get() = checks.none { it.required && it.status == FileStatus.MISSING } &&
            checks.none { it.name == "default.xex" && it.status != FileStatus.OK }

    val xex: FileCheck? get() = checks.firstOrNull { it.name == "default.xex" }
}
