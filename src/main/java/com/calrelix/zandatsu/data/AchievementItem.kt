package com.calrelix.zandatsu.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One achievement: metadata from the game's achievement data merged with the unlock time.
 * [flags] are the raw achievement flags, where [FLAG_SHOW_UNACHIEVED] marks an achievement whose
 * name and [unachieved] text may be shown while it is locked; without it the achievement is secret.
 */
data class AchievementItem(
    val id: Int,
    val label: String,
    val description: String,
    val unachieved: String,
    val gamerscore: Int,
    val flags: Int,
    val unlocked: Boolean,
    /** Unlock time in Unix milliseconds; null when locked or unlocked without a usable time. */
    val unlockedTimestamp: Long?,
) {
    val isSecret: Boolean get() = (flags and FLAG_SHOW_UNACHIEVED) == 0

    val unlockedAtMs: Long? get() = unlockedTimestamp

    /** Unlock time as local date and time, e.g. "21/03/2025 18:04"; null without a time. */
    fun formattedDate(): String? = unlockedTimestamp?.let {
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(it))
    }

    companion object {
        const val FLAG_SHOW_UNACHIEVED = 0x8
    }
}
