/*
 * Callback for each element that shares one action and one list. Variant 0 calls
 * collectWithAction, 1 calls collectWithoutAction, and any other value calls replaceAction.
 */
package com.calrelix.zandatsu.controls

class ControlsEditorLambda23(
    private val action: ControlAction,
    private val list: ArrayList<ControlElement>,
    private val variant: Int,
) : (ControlElement) -> Unit {
    override fun invoke(element: ControlElement) {
        when (variant) {
            0 -> collectWithAction(action, list, element)
            1 -> collectWithoutAction(action, list, element)
            else -> replaceAction(action, list, element)
        }
    }
}
