package com.calrelix.zandatsu.data

/** Результат проверки одного файла игры. */
data class FileCheck(
    val name: String,
    /** Нужен ли файл для старта игры. */
    val required: Boolean,
    val status: FileStatus,
)
