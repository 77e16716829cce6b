/*
 * Draws one menu row in a lazy list. It folds the scope and index into the changed flags, skips
 * the row when neither has changed, and otherwise builds a MenuRow wired to the shared controller.
 * The click and arrow callbacks are remembered in composer slots by position, so the two
 * rememberedValue reads must stay in this order.
 */
package com.calrelix.zandatsu.game

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

class MenuItemsItemLambda(val items: List<MenuItem>, val controller: MenuController) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // The bits in mask 6 track the scope; when both are zero the composer compares the scope
        // and sets 4 if it changed, 2 if it did not.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Worked case: changed 0, a changed scope and the same index give dirty 4 or 16 = 20; 20
        // and 0x93 is 16, not 146, so the body runs.
        if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
            val item = items[index]
            composer.startReplaceGroup(329342032)
            val isSelected = index == controller.row
            val indexFlags = (dirty and 0x70) xor 0x30
            // Each remembered callback is rebuilt when the controller or the index changed.
            val clickInvalid = composer.changedInstance(controller) or
                ((indexFlags > 32 && composer.changed(index)) || (dirty and 0x30) == 32)
            var onRowClicked = composer.rememberedValue()
            if (clickInvalid || onRowClicked === Composer.Empty) {
                onRowClicked = {
                    controller.row = index
                    controller.activate()
                }
                composer.updateRememberedValue(onRowClicked)
            }
            val adjustInvalid = composer.changedInstance(controller) or
                ((indexFlags > 32 && composer.changed(index)) || (dirty and 0x30) == 32)
            var onRowArrowActivated = composer.rememberedValue()
            if (adjustInvalid || onRowArrowActivated === Composer.Empty) {
                onRowArrowActivated = { delta: Int ->
                    controller.row = index
                    controller.adjust(delta)
                }
                composer.updateRememberedValue(onRowArrowActivated)
            }
            @Suppress("UNCHECKED_CAST")
            MenuRow(item, isSelected, onRowClicked as () -> Unit, onRowArrowActivated as (Int) -> Unit, composer, 0)
            composer.endReplaceGroup()
            return
        }
        composer.skipToGroupEnd()
    }
}
