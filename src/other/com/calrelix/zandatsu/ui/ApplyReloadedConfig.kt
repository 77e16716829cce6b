package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.data.GameConfig

/** Aplica uma config recem-lida do disco no model. */
internal class ApplyReloadedConfig(
    private val model: LauncherViewModel,
    private val config: GameConfig,
) {
    /**
     * Replaces the model's whole config; nothing is written back to disk.
     */
    fun run() {
        model.config = config
    }
}
