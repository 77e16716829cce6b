/*
 * Captures a pad input and a callback that takes it as an action with no arguments. Argument order
 * picks the path: function first calls selectPadInput, and input first calls togglePadInput.
 */
package com.calrelix.zandatsu.controls

class ControlsEditorLambda16 private constructor(
    private val variant: Int,
    private val function: (PadInput) -> Unit,
    private val input: PadInput,
) : () -> Unit {
    constructor(
        function: (PadInput) -> Unit,
        input: PadInput,
    ) : this(0, function, input)

    constructor(
        input: PadInput,
        function: (PadInput) -> Unit,
    ) : this(1, function, input)

    override fun invoke() {
        when (variant) {
            0 -> selectPadInput(input, function)
            else -> togglePadInput(input, function)
        }
    }
}
