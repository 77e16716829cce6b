package com.calrelix.zandatsu.ui

/** Liga o indicador de carregamento dos trofeus. */
internal suspend fun LauncherViewModel.refreshAchievementsLoading() {
    // Only sets the flag; nothing here clears it.
    achievementsLoading = true
}
