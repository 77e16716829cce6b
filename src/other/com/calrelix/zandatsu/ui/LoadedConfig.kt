package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.data.GameConfig

/** Aplica a configuracao lida. */
internal suspend fun LauncherViewModel.applyLoadedConfig(loaded: GameConfig) {
    // Passes the loaded configuration to setConfig unchanged.
    setConfig(loaded)
}
