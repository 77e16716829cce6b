package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.data.GameConfig

/**
 * Grava a configuracao no disco. Nao toca em estado de tela.
 */
internal class SaveNextConfig(
    private val next: GameConfig,
) {
    /**
     * Any failure from GameConfig.save propagates to the caller; nothing is caught here.
     */
    fun run() {
        GameConfig.save(next)
    }
}
