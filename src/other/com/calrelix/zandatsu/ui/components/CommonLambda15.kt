/*
 * Turns four untyped captured values into a ColumnScope content lambda, and classId decides both
 * which screen's composable receives them and how each capture is cast. The same slot holds
 * different types per case, so whoever builds this must pair the classId with captures of matching
 * types. Otherwise invoke throws ClassCastException.
 */
package com.calrelix.zandatsu.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.calrelix.zandatsu.controls.ControlLayout
import com.calrelix.zandatsu.controls.ControlsEditorActivityKt
import com.calrelix.zandatsu.data.RenutPreset
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.screens.PerformanceScreenKt
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3

// Shared column-scoped composable lambda; the captured values are typed per classId.
class CommonLambda15(val firstCapture: Any?, val secondCapture: Any?, val thirdCapture: Any?, val fourthCapture: Any?, val classId: Int) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * scope, composer and changed arrive untyped through the Function3 contract, and each branch
     * casts them to ColumnScope, Composer and Int before delegating.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        return when (classId) {
            0 -> CommonKt.iconRow(firstCapture as Function3<*, *, *, Unit>, secondCapture as ImageVector, thirdCapture as String, fourthCapture as String, scope as ColumnScope, composer as Composer, (changed as Int))
            // Case 1 expects a ControlLayout, a callback, a set and a map, in that order.
            1 -> ControlsEditorActivityKt.layoutSection(firstCapture as ControlLayout, secondCapture as Function1<*, *>, thirdCapture as Set<*>, fourthCapture as Map<*, *>, scope as ColumnScope, composer as Composer, (changed as Int))
            // thirdCapture is passed without a cast here, so presetList receives whatever was
            // stored, null included.
            2 -> CommonKt.presetList(firstCapture as List<*>, secondCapture as Function1<*, Unit>, thirdCapture, fourthCapture as MutableState<*>, scope as ColumnScope, composer as Composer, (changed as Int))
            else -> PerformanceScreenKt.presetSection(firstCapture as RenutPreset, secondCapture as Map<*, *>, thirdCapture as Map<*, *>, fourthCapture as LauncherViewModel, scope as ColumnScope, composer as Composer, (changed as Int))
        }
    }
}
