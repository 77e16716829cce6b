package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.controls.ControlElement
import com.calrelix.zandatsu.controls.applyEditorElementOpacity
import com.calrelix.zandatsu.controls.applyEditorElementSize
import com.calrelix.zandatsu.data.GameConfig

/**
 * Applies one Float to a config or control element. classId picks the setter, and any id other
 * than 0 to 5 goes to the last one.
 */
class ControlsScreenLambda14(private val value: Float, private val classId: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            // A p1 of the wrong type throws ClassCastException.
            0 -> applyControlsScale(value, p1 as GameConfig)
            1 -> applyEditorElementSize(value, p1 as ControlElement)
            2 -> applyEditorElementOpacity(value, p1 as ControlElement)
            3 -> applyPerformanceSetting1(value, p1 as GameConfig)
            4 -> applyPerformanceSetting2(value, p1 as GameConfig)
            5 -> applyPerformanceSetting3(value, p1 as GameConfig)
            else -> applyPerformanceSetting4(value, p1 as GameConfig)
        }
    }
}
