/*
 * Wraps one control element and three shared Compose states as a callback that takes no arguments.
 * The constructor used decides whether invoking it calls editElement or deleteElement.
 */
package com.calrelix.zandatsu.controls

import androidx.compose.runtime.MutableState

class ControlsEditorLambda11 private constructor(
    private val variant: Int,
    private val element: ControlElement,
    private val selected: MutableState<String?>,
    private val layout: MutableState<ControlLayout>,
    private val dirty: MutableState<Boolean>,
) : () -> Unit {
    constructor(
        element: ControlElement,
        selected: MutableState<String?>,
        layout: MutableState<ControlLayout>,
        dirty: MutableState<Boolean>,
    ) : this(0, element, selected, layout, dirty)

    /**
     * This constructor has the same parameter types as the one above, with selected first. That
     * argument order alone selects variant 1, so swapping the first two arguments at a call site
     * switches to deleteElement.
     */
    constructor(
        selected: MutableState<String?>,
        element: ControlElement,
        layout: MutableState<ControlLayout>,
        dirty: MutableState<Boolean>,
    ) : this(1, element, selected, layout, dirty)

    override fun invoke() {
        when (variant) {
            0 -> editElement(selected, layout, dirty, element)
            else -> deleteElement(selected, layout, dirty, element)
        }
    }
}
