/*
 * Runs a parameterless action over one captured MutableState, and classId chooses the outcome.
 * Some cases read and cast state.value directly; the others hand the whole state object to helpers
 * in CommonKt or a screen's Kt file. Because state is typed MutableState<*>, each branch assumes
 * the value type its classId implies, and a mismatch throws ClassCastException when invoked.
 */
package com.calrelix.zandatsu.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.ripple.RippleAlpha
import com.calrelix.zandatsu.controls.ControlsEditorActivityKt
import com.calrelix.zandatsu.ui.screens.AchievementsScreenKt
import com.calrelix.zandatsu.ui.screens.ControlsScreenKt
import com.calrelix.zandatsu.ui.screens.HomeScreenKt
import com.calrelix.zandatsu.ui.screens.ProfilePickerKt
import com.calrelix.zandatsu.ui.screens.SaveManagerSectionKt
import kotlin.jvm.functions.Function0

// Shared no-argument lambda over a single MutableState; classId picks the action.
class CommonLambda20(val state: MutableState<*>, val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> CommonKt.stateValueAction(state)
            // The state's value is taken as a LazyListScope builder and wrapped in a new
            // LazyListIntervalContent on every call, so each invocation uses the builder currently
            // held.
            1 -> LazyListIntervalContent((state.value as LazyListScope.() -> Unit))
            // state holds a factory rather than a provider: the factory is called on each
            // invocation and its result is cast to LazyListItemProviderImpl.
            2 -> (state.value as Function0<*>).invoke() as LazyListItemProviderImpl
            3 -> (state.value as Boolean)
            // Cases 4, 5 and 6 share this read. A null LayoutCoordinates throws
            // IllegalStateException with "Required value was null." instead of returning null.
            4, 5, 6 -> ((state.value as LayoutCoordinates?) ?: error("Required value was null."))
            7 -> (state.value as RippleAlpha)
            8 -> ControlsEditorActivityKt.stateAction8(state)
            9 -> ControlsEditorActivityKt.stateAction9(state)
            10 -> CommonKt.stateAction10(state)
            11 -> AchievementsScreenKt.stateAction11(state)
            12 -> AchievementsScreenKt.stateAction12(state)
            13 -> AchievementsScreenKt.stateAction13(state)
            14 -> AchievementsScreenKt.stateAction14(state)
            15 -> ControlsScreenKt.stateAction15(state)
            16 -> ControlsScreenKt.stateAction16(state)
            17 -> ControlsScreenKt.stateAction17(state)
            // Only this helper takes a typed MutableState<Int>. The cast is unchecked, so a wrong
            // value type only surfaces once the helper reads the value.
            18 -> HomeScreenKt.stateAction18((state as MutableState<Int>))
            19 -> ProfilePickerKt.stateAction19(state)
            // Case 20 and the catch-all both go to SaveManagerSectionKt, and any classId outside 0
            // to 20 ends in stateAction21.
            20 -> SaveManagerSectionKt.stateAction20(state)
            else -> SaveManagerSectionKt.stateAction21(state)
        }
    }
}
