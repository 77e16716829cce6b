package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.data.AchievementsSummary

/**
 * Aplica o resultado da leitura de conquistas no model e encerra o "carregando". Recebe o
 * [AchievementsSummary] lido (ou null) e o atribui quando presente, desligando o indicador de
 * carregamento independentemente do resultado.
 */
internal class ApplyAchievements(
    private val loaded: AchievementsSummary?,
    private val model: LauncherViewModel,
) {
    fun run() {
        // A null read keeps the previous achievements; loading is cleared either way so the
        // indicator never stays on.
        if (loaded != null) {
            model.achievements = loaded
        }
        model.achievementsLoading = false
    }
}
