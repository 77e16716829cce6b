package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.InternalResolution

// Shared config-update lambda; classId selects which body runs with the captured resolution.
class PerformanceScreenLambda2(val resolution: InternalResolution, val classId: Int) : (Any?) -> Any? {
    override fun invoke(target: Any?): Any? {
        // The cast runs before dispatch, so a non-GameConfig argument throws for every classId;
        // ids other than 0 run screenAction2_1.
        val draft = target as GameConfig
        return when (classId) {
            0 -> screenAction2_0(resolution, draft)
            else -> screenAction2_1(resolution, draft)
        }
    }
}
