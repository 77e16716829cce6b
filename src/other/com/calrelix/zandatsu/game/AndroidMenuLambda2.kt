/*
 * Adapts five composables that each take one argument to the (Composer, Int) function shape.
 * Suppressing the visibility checks lets the file reach DefaultCursorHandle and updateChangedFlags
 * in the Compose libraries.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.calrelix.zandatsu.game

import androidx.compose.foundation.text.DefaultCursorHandle
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.calrelix.zandatsu.controls.PadMapperActivity
import com.calrelix.zandatsu.ui.screens.moreScreenContent

// Recompose lambdas with one captured value; classId picks the composable to restart.
class AndroidMenuLambda2(
    private val changed: Int,
    private val classId: Int,
    private val first: Any?
) : Function2<Composer, Int, Any?> {

    /**
     * Builds the cursor-handle variant with classId 1 and stores defaults in the slot where the
     * primary constructor keeps changed.
     */
    constructor(modifier: Modifier, changedFlags: Int, defaults: Int) : this(defaults, 1, modifier)

    override fun invoke(composer: Composer, force: Int): Any? = when (classId) {
        0 -> menuLabel(first as String, changed, composer, force)
        1 -> {
            DefaultCursorHandle(first as Modifier, composer, updateChangedFlags(1), changed)
            // The Unit gives this branch a value, because the function type must return one.
            Unit
        }
        2 -> PadMapperActivity.padMapperContent(first as PadMapperActivity, changed, composer, force)
        3 -> menuCategory(first as MenuController, changed, composer, force)
        else -> moreScreenContent(first as Function1<*, *>, changed, composer, force)
    }
}
