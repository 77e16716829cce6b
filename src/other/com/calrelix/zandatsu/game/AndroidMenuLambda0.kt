/*
 * Adapts one of four menu composables to the (Composer, Int) function shape, holding two untyped
 * arguments and a changed-flags value until it is invoked.
 */
package com.calrelix.zandatsu.game

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Recompose lambdas for the menu composables; classId picks the composable to restart.
class AndroidMenuLambda0(
    private val first: Any?,
    private val second: Any?,
    private val changed: Int,
    private val classId: Int
) : Function2<Composer, Int, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, force: Int): Any? = when (classId) {
        // Any classId other than 0, 1 or 2 goes to menuScreen, and an argument of the wrong type
        // throws ClassCastException only when invoked.
        0 -> menuIconButton(first as ImageVector, second as () -> Unit, changed, composer, force)
        1 -> menuTextField(first as String, second as (String) -> Unit, changed, composer, force)
        2 -> menuList(first as List<MenuItem>, second as MenuController, changed, composer, force)
        else -> menuScreen(first as MenuModel, second as MenuController, changed, composer, force)
    }
}
