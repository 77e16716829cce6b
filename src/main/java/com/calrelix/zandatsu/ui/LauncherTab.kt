package com.calrelix.zandatsu.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Speed
import androidx.compose.ui.graphics.vector.ImageVector
import com.calrelix.zandatsu.R

/**
 * The launcher's screens. [main] tabs sit in the bottom bar (or the rail); the others are
 * sub-screens opened from MORE.
 */
enum class LauncherTab(val main: Boolean, val icon: ImageVector, @StringRes val title: Int) {
    HOME(true, Icons.Filled.Home, R.string.tab_home),
    PERFORMANCE(true, Icons.Filled.Speed, R.string.tab_performance),
    DRIVERS(true, Icons.Filled.Memory, R.string.tab_drivers),
    CONTROLS(true, Icons.Filled.SportsEsports, R.string.tab_controls),
    DEBUG(false, Icons.Filled.BugReport, R.string.tab_debug),
    MORE(true, Icons.Filled.MoreHoriz, R.string.tab_more),
    SETTINGS(false, Icons.Filled.Settings, R.string.tab_settings),
    ABOUT(false, Icons.Filled.Info, R.string.tab_about),
    ACHIEVEMENTS(false, Icons.Filled.EmojiEvents, R.string.tab_achievements),
}
