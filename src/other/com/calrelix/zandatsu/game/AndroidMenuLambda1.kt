/*
 * Adapts one of three row composables to the (Composer, Int) function shape, holding an item, a
 * flag, a click handler and a second callback. The callback is stored as a bare Function and is
 * cast to the type its branch needs.
 */
package com.calrelix.zandatsu.game

import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.controls.ControlLayout
import com.calrelix.zandatsu.controls.controlsEditorRow
import com.calrelix.zandatsu.drivers.InstalledDriver
import com.calrelix.zandatsu.ui.screens.driverRow

// Recompose lambdas for row composables; classId picks the composable to restart.
class AndroidMenuLambda1(
    private val first: Any?,
    private val flag: Boolean,
    private val onClick: () -> Unit,
    private val callback: Function<*>,
    private val changed: Int,
    private val classId: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Builds the controls-editor variant: flag comes first here but is stored second, and classId
     * is fixed at 1.
     */
    constructor(
        flag: Boolean,
        layout: ControlLayout,
        onClick: () -> Unit,
        callback: (ControlLayout) -> Unit,
        changed: Int
    ) : this(layout, flag, onClick, callback, changed, 1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, force: Int): Any? = when (classId) {
        0 -> menuRowContent(first as MenuItem, flag, onClick, callback as (Int) -> Unit, changed, composer, force)
        1 -> controlsEditorRow(flag, first as ControlLayout, onClick, callback as (ControlLayout) -> Unit, changed, composer, force)
        else -> driverRow(first as InstalledDriver, flag, onClick, callback as () -> Unit, changed, composer, force)
    }
}
