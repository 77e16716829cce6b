/*
 * Wraps one captured string as a two-argument composable body and routes it to a text composable
 * in CommonKt or to one of two composables in ControlsEditorActivityKt.
 */
package com.calrelix.zandatsu.ui.components

import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.controls.ControlsEditorActivityKt
import kotlin.jvm.functions.Function2

// Shared composable lambda capturing a single string; classId picks the target.
class CommonLambda12(val text: String, val classId: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Only 0 and 1 are matched explicitly, so any other classId, negatives included, falls
        // through to subtitleContent.
        return when (classId) {
            0 -> CommonKt.textContent(text, composer as Composer, (changed as Int))
            1 -> ControlsEditorActivityKt.labelContent(text, composer as Composer, (changed as Int))
            else -> ControlsEditorActivityKt.subtitleContent(text, composer as Composer, (changed as Int))
        }
    }
}
