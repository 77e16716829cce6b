/*
 * Re-invokes one of two CommonKt composables with the same captured arguments, in the two-argument
 * composer/changed shape. The second and third captures change type between the icon button case
 * and the list row case.
 */
package com.calrelix.zandatsu.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3

// Shared restartable composable lambda; classId picks which composable is re-invoked.
class CommonLambda16(val title: String, val iconOrItems: Any?, val modifierOrSelection: Any?, val subtitle: String, val content: Function<*>, val flagA: Int, val flagB: Int, val classId: Int) : Function2<Any?, Any?, Any?> {
    /**
     * flagA and flagB pass through unchanged alongside changed. classId 0 reads iconOrItems as an
     * ImageVector and modifierOrSelection as a Modifier, while every other value reads them as a
     * List and an untyped selection.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return when (classId) {
            0 -> CommonKt.iconButton(title, iconOrItems as ImageVector, modifierOrSelection as Modifier, subtitle, content as Function3<*, *, *, Unit>, flagA, flagB, composer as Composer, (changed as Int))
            else -> CommonKt.listRow(title, iconOrItems as List<*>, modifierOrSelection, subtitle, content as Function1<*, Unit>, flagA, flagB, composer as Composer, (changed as Int))
        }
    }
}
