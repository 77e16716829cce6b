/*
 * Composable content slot for a pad input. Variant 0 delegates to padInputLabel and any other
 * value to padInputIcon, passing the composer and change flags on unchanged.
 */
package com.calrelix.zandatsu.controls

import androidx.compose.runtime.Composer

class ControlsEditorLambda17(
    private val input: PadInput,
    private val variant: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        when (variant) {
            0 -> padInputLabel(input, composer, changed)
            else -> padInputIcon(input, composer, changed)
        }
    }
}
