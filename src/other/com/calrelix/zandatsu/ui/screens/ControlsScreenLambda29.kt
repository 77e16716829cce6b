/*
 * Two-argument callback that renders one of three screens from the same shared state, with classId
 * choosing which: 0 controls, 1 achievements, anything else the save manager section.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class ControlsScreenLambda29(private val state: MutableState<Any?>, private val classId: Int) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, intValue: Any?): Any? {
        return when (classId) {
            // The composer may be null, but the second argument must be a non-null Int or the cast
            // throws.
            0 -> renderControlsScreen(
                state,
                composer as Composer?,
                (intValue as Int)
            )

            1 -> renderAchievementsScreen(
                state,
                composer as Composer?,
                (intValue as Int)
            )

            else -> renderSaveManagerSection(
                state,
                composer as Composer?,
                (intValue as Int)
            )
        }
    }
}
