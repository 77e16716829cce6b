package com.calrelix.zandatsu.controls

/**
 * What a physical pad input can be mapped to: the buttons, triggers, D-pad directions and stick
 * axes of the game's pad, named as in the SDL game controller database ([PadMapper]).
 */
enum class PadTarget {
    A, B, X, Y,
    LB, RB, LT, RT,
    BACK, START,
    L3, R3,
    UP, DOWN, LEFT, RIGHT,
    /** Stick axes, left and right; each takes a whole axis. */
    LX, LY, RX, RY,
}
