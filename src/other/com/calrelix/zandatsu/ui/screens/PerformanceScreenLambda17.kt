/*
 * A function object taking a Composer and an Int; classId picks one of four handler calls, each
 * given the captured model, config and index plus both arguments.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.ui.LauncherViewModel

// Shared composable lambda; classId selects which body runs with the captured values.
class PerformanceScreenLambda17(val model: LauncherViewModel, val config: GameConfig, val index: Int, val classId: Int) : (Composer, Int) -> Any? {
    /**
     * Any classId other than 0, 1 or 2, negatives included, runs the fourth handler.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = when (classId) {
        0 -> screenAction17_0(model, config, index, composer, changed)
        1 -> screenAction17_1(model, config, index, composer, changed)
        2 -> screenAction17_2(model, config, index, composer, changed)
        else -> screenAction17_3(model, config, index, composer, changed)
    }
}
