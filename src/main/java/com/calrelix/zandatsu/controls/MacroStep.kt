package com.calrelix.zandatsu.controls

/** One step of a macro: the set of pad inputs held for a number of frames. */
data class MacroStep(
    val inputs: Set<PadInput>,
    /** Duration in frames. */
    val frames: Int,
)
