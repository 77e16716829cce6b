package com.calrelix.zandatsu.controls

/**
 * An arrangement of elements for one mode.
 *
 * @param version schema version.
 * @param menu true = this is the menu-only layout.
 * @param full true = the full-screen overlay layout; takes precedence over [menu].
 */
data class ControlLayout(
    val elements: List<ControlElement>,
    val version: Int = GameActions.LAYOUT_VERSION,
    val menu: Boolean = false,
    val full: Boolean = false,
) {
    /**
     * Recomputed from the flags on every read; with neither flag set the layout counts as
     * GAMEPLAY.
     */
    val kind: LayoutKind
        get() = when {
            // Order matters: full=true with menu=true still yields FULL.
            full -> LayoutKind.FULL
            menu -> LayoutKind.MENU
            else -> LayoutKind.GAMEPLAY
        }
}
