/*
 * Holds one error report; time defaults to the creation moment in milliseconds.
 */
package com.calrelix.zandatsu.data

data class CrashReport(
    val kind: ErrorKind,
    val detail: String,
    val tail: String,
    val time: Long = System.currentTimeMillis()
)
