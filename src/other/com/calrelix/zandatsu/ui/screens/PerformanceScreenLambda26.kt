package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.GraphicsPreset

// Shared config-update lambda; classId selects which body runs with the captured preset.
class PerformanceScreenLambda26(val preset: GraphicsPreset, val classId: Int) : (Any?) -> Any? {
    override fun invoke(target: Any?): Any? {
        // The cast runs before dispatch, so a non-GameConfig argument throws for every classId;
        // ids other than 0 run screenAction26_1.
        val draft = target as GameConfig
        return when (classId) {
            0 -> screenAction26_0(preset, draft)
            else -> screenAction26_1(preset, draft)
        }
    }
}
