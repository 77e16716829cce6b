package com.calrelix.zandatsu.controls

/** What an element does when touched. */
sealed class ControlAction {
    /** Hold [inputs] while touched (a normal button/shoulder/stick-press/d-pad press). */
    data class Press(val inputs: Set<PadInput>) : ControlAction()

    /**
     * A timed input sequence of [steps]. When [holdLast] is set, the final step's inputs are
     * held rather than released.
     */
    data class Sequence(val steps: List<MacroStep>, val holdLast: Boolean) : ControlAction()
}
