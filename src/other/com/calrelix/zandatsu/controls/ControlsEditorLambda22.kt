/*
 * Tests a control element against a set of strings. Variant 0 calls isElementInSet and any other
 * value calls isElementNotInSet.
 */
package com.calrelix.zandatsu.controls

class ControlsEditorLambda22(
    private val set: Set<String>,
    private val variant: Int,
) : (ControlElement) -> Boolean {
    override fun invoke(element: ControlElement): Boolean =
        when (variant) {
            0 -> isElementInSet(set, element)
            else -> isElementNotInSet(set, element)
        }
}
