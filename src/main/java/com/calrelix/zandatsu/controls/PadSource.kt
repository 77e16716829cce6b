package com.calrelix.zandatsu.controls

/**
 * The physical input a [PadTarget] reads: an Android key code ([button]) or a motion axis
 * ([axis]); the unused one is -1. [direction] (-1 or +1) takes one half of the axis, as a hat
 * D-pad direction does; 0 takes the whole axis.
 */
data class PadSource(
    val button: Int = -1,
    val axis: Int = -1,
    val direction: Int = 0,
) {
    /** "b96" for a key code, "a0" for a whole axis, "a15-" / "a15+" for one half of it. */
    fun encode(): String =
        if (axis >= 0) "a$axis" + when { direction < 0 -> "-"; direction > 0 -> "+"; else -> "" }
        else "b$button"

    companion object {
        private val FORM = Regex("b(\\d+)|a(\\d+)([+-]?)")

        /** Reads what [encode] wrote; anything else gives null. */
        fun decode(s: String): PadSource? {
            val m = FORM.matchEntire(s) ?: return null
            val (button, axis, sign) = m.destructured
            if (button.isNotEmpty()) return button.toIntOrNull()?.let { PadSource(button = it) }
            return axis.toIntOrNull()?.let {
                PadSource(axis = it, direction = when (sign) { "-" -> -1; "+" -> 1; else -> 0 })
            }
        }
    }
}
