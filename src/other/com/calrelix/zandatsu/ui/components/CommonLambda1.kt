/*
 * Adapts a captured item list, first value, selection set and selection callback to Compose's
 * three-argument content lambda shape. It forwards them to one of two content functions in
 * CommonKt, and classId decides which one.
 */
package com.calrelix.zandatsu.ui.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3

// Shared composable lambda; classId picks which content body is invoked.
class CommonLambda1(val items: List<*>, val first: Any?, val selected: Set<*>, val onSelect: Function1<*, *>, val classId: Int) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * The casts throw ClassCastException if the scope doesn't match classId: 0 needs a
     * BoxWithConstraintsScope and every other value needs a SingleChoiceSegmentedButtonRowScope.
     * changed must be a boxed Int.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        return when (classId) {
            0 -> CommonKt.boxWithConstraintsContent(items, first, selected, onSelect, scope as BoxWithConstraintsScope, composer as Composer, (changed as Int))
            else -> CommonKt.segmentedButtonRowContent(items, first, selected, onSelect, scope as SingleChoiceSegmentedButtonRowScope, composer as Composer, (changed as Int))
        }
    }
}
