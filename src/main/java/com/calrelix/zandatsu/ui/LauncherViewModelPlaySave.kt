package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.data.GameConfig

/** Grava config/prefs antes de uma sessao de jogo. Companheiro do [LauncherViewModel]. */
internal suspend fun LauncherViewModel.savePlayConfig() {
    // Suspends until both are written; call before starting a session.
    GameConfig.save(config)
    GameConfig.saveSkipLogos(prefs.skipLogos)
}
