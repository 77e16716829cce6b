/*
 * Models import progress as a sealed set of phase variants, so a `when` over them can be
 * exhaustive.
 */
package com.calrelix.zandatsu.data

/**
 * Progresso da importação, por fase.
 */
sealed class ImportProgress {
    /**
     * The transfer rate defaults to zero when the caller gives none.
     */
    data class Copying(val file: String, val done: Long, val total: Long, val bytesPerSecond: Long = 0) : ImportProgress()
    data class Unpacking(val done: Long, val total: Long) : ImportProgress()
    data class Reading(val file: String) : ImportProgress()
    data class Hashing(val file: String, val done: Long, val total: Long) : ImportProgress()
}
