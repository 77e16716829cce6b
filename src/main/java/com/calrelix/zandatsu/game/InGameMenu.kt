package com.calrelix.zandatsu.game

import androidx.compose.runtime.Composable
import com.calrelix.zandatsu.controls.ControlsEditor
import com.calrelix.zandatsu.data.LauncherPrefs

/**
 * Draws the in-game surface for [screen]: nothing, the game menu, or the controls editor.
 */
@Composable
fun InGameOverlay(screen: InGameScreen, prefs: LauncherPrefs, actions: InGameActions, model: MenuModel, controller: MenuController) {
    when (screen) {
        // CLOSED composes nothing, so no overlay content is drawn.
        InGameScreen.CLOSED -> {}
        InGameScreen.MENU -> AndroidGameMenu(model, controller)
        // Closing the editor is handed to actions; this function never changes screen itself.
        InGameScreen.EDITOR -> ControlsEditor(prefs, true, actions.currentLayoutKind()) { actions.closeEditor() }
    }
}
