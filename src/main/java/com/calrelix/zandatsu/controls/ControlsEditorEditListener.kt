/*
 * Passes edit callbacks from the touch controls view into Compose state, so recomposition sees the
 * selected element and the moved layout.
 */
package com.calrelix.zandatsu.controls

import androidx.compose.runtime.MutableState
import com.calrelix.zandatsu.game.TouchControlsView

class ControlsEditorEditListener(
    private val selectedState: MutableState<String?>,
    private val layoutState: MutableState<ControlLayout>,
    private val dirtyState: MutableState<Boolean>,
) : TouchControlsView.EditListener {
    override fun onSelected(id: String?) {
        selectedState.value = id
    }

    override fun onMoved(moved: ControlLayout) {
        layoutState.value = moved
        // Only moves set this flag, so changing the selection alone never marks the layout dirty.
        dirtyState.value = true
    }
}
