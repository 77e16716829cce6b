/*
 * A one-argument function object: classId, fixed at construction, picks one of six handler calls,
 * each given the captured name and the argument cast to its type.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.controls.ControlElement
import com.calrelix.zandatsu.controls.controlsEditorAction1_1
import com.calrelix.zandatsu.data.GameConfig

// Shared one-argument lambda; classId selects which body runs with the captured name.
class PerformanceScreenLambda1(val name: String, val classId: Int) : (Any?) -> Any? {
    override fun invoke(target: Any?): Any? = when (classId) {
        0 -> screenAction1_0(name, target as GameConfig)
        // Only id 1 expects a ControlElement; every other id casts the argument to GameConfig.
        1 -> controlsEditorAction1_1(name, target as ControlElement)
        2 -> screenAction1_2(name, target as GameConfig)
        3 -> screenAction1_3(name, target as GameConfig)
        4 -> screenAction1_4(name, target as GameConfig)
        else -> screenAction1_5(name, target as GameConfig)
    }
}
