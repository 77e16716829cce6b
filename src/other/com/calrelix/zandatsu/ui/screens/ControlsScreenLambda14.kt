/*
 * Function object that applies a captured Float to a settings target, with classId choosing the
 * setter: ids 0, 3, 4 and 5 write into a GameConfig, while ids 1 and 2 write into a
 * ControlElement.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.controls.ControlElement
import com.calrelix.zandatsu.controls.applyEditorElementOpacity
import com.calrelix.zandatsu.controls.applyEditorElementSize
import com.calrelix.zandatsu.data.GameConfig

class ControlsScreenLambda14(private val value: Float, private val classId: Int) : (Any?) -> Any? {
    override fun invoke(target: Any?): Any? {
        // Any id outside 0 to 5, negatives included, falls through to applyPerformanceSetting4,
        // and the result is whatever the chosen setter returns.
        return when (classId) {
            // A target of the wrong type throws ClassCastException.
            0 -> applyControlsScale(value, target as GameConfig)
            1 -> applyEditorElementSize(value, target as ControlElement)
            2 -> applyEditorElementOpacity(value, target as ControlElement)
            3 -> applyPerformanceSetting1(value, target as GameConfig)
            4 -> applyPerformanceSetting2(value, target as GameConfig)
            5 -> applyPerformanceSetting3(value, target as GameConfig)
            else -> applyPerformanceSetting4(value, target as GameConfig)
        }
    }
}
