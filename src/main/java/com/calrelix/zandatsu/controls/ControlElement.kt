package com.calrelix.zandatsu.controls

/**
 * One placed control.
 *
 * @param id identity of the element.
 * @param x horizontal position.
 * @param y vertical position.
 * @param sizeDp element size in dp.
 * @param opacity on-screen opacity.
 * @param visible false = hidden.
 */
data class ControlElement(
    val id: String,
    val kind: ElementKind,
    val action: ControlAction,
    val icon: ControlIcon,
    // Text label of the element.
    val label: String,
    val x: Float,
    val y: Float,
    val sizeDp: Float,
    val opacity: Float = 1f,
    val visible: Boolean = true,
)
