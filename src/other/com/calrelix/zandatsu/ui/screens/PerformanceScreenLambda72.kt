package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.data.GraphicsPreset
import com.calrelix.zandatsu.ui.LauncherViewModel

// Shared no-argument lambda; classId selects which body runs with the captured values.
class PerformanceScreenLambda72(val model: LauncherViewModel, val preset: GraphicsPreset, val classId: Int) : () -> Any? {
    /**
     * Any classId other than 0 runs screenAction72_1 with the same captured model and preset.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> screenAction72_0(model, preset)
        else -> screenAction72_1(model, preset)
    }
}
