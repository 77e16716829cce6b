package com.calrelix.zandatsu.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

class ControlsScreenLambda15(private val state: MutableState<Any?>, private val classId: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> return setControlsScreenText(
                state,
                p1 as String
            )

            // Here the state holds a Float-to-Number function, and its result is narrowed to
            // Float.
            1 -> {
                val f = p1 as Float
                return ((state.value as (Float) -> Number)(
                    f
                )).toFloat()
            }

            2 -> {
                (state.value as (Offset) -> Unit)(p1 as Offset)
                return Unit
            }

            // Ids 3, 4 and any other id all store the coordinates, and null is allowed.
            3 -> state.value = p1 as LayoutCoordinates?
            4 -> state.value = p1 as LayoutCoordinates?
            else -> state.value = p1 as LayoutCoordinates?
        }
        // Branches that only store a value return Unit.
        return Unit
    }
}
