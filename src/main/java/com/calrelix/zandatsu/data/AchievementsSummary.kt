/*
 * Holds the achievement list and install flag; each getter recomputes its count or gamerscore sum
 * on every access.
 */
package com.calrelix.zandatsu.data

data class AchievementsSummary(
    val items: List<AchievementItem>,
    val gameInstalled: Boolean,
) {
    val totalCount: Int get() = items.size
    val unlockedCount: Int get() = items.count { it.unlocked }
    val totalScore: Int get() = items.sumOf { it.gamerscore }
    /**
     * Sums only unlocked items, so it never exceeds totalScore when every score is non-negative.
     */
    val unlockedScore: Int get() = items.filter { it.unlocked }.sumOf { it.gamerscore }
}
