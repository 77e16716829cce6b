/*
 * One-argument callback bound to a shared MutableState, with classId choosing how the argument is
 * used: set screen text, call a function held in the state, or store layout coordinates in the
 * state.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

class ControlsScreenLambda15(private val state: MutableState<Any?>, private val classId: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (classId) {
            0 -> return setControlsScreenText(
                state,
                value as String
            )

            1 -> {
                val f = value as Float
                // The state must hold a one-argument function, and its Number result is converted
                // to Float, so an Int result of 3 comes back as 3.0f.
                return ((state.value as (Float) -> Number)(
                    f
                )).toFloat()
            }

            2 -> {
                (state.value as (Offset) -> Unit)(value as Offset)
                return Unit
            }

            // Ids 3, 4 and every other id behave alike, overwriting the state value, which may be
            // set to null.
            3 -> state.value = value as LayoutCoordinates?
            4 -> state.value = value as LayoutCoordinates?
            else -> state.value = value as LayoutCoordinates?
        }
        return Unit
    }
}
