/*
 * Returns a control action built from a flag, an action and a callback. Variant 0 calls
 * toggleAction and any other value calls selectAction, and the result is returned as is.
 */
package com.calrelix.zandatsu.controls

class ControlsEditorLambda27(
    private val enabled: Boolean,
    private val action: ControlAction,
    private val function: (ControlAction?) -> Unit,
    private val variant: Int,
) : () -> ControlAction {
    override fun invoke(): ControlAction =
        when (variant) {
            0 -> toggleAction(enabled, action, function)
            else -> selectAction(enabled, action, function)
        }
}
