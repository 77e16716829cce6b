/*
 * A function object for single-value callbacks: classId picks one of fourteen handler calls, each
 * given the captured view model and the value cast to a Boolean, String, Float or Int.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.ui.LauncherViewModel

// Shared value-change lambda; classId selects which body runs with the captured view model.
class PerformanceScreenLambda4(val model: LauncherViewModel, val classId: Int) : (Any?) -> Any? {
    /**
     * Ids of 13 and above, and negative ids, reach the last Float handler; a null value or one of
     * the wrong type throws at the cast.
     */
    override fun invoke(value: Any?): Any? = when (classId) {
        0 -> screenAction4_0(model, value as Boolean)
        1 -> screenAction4_1(model, value as String)
        2 -> screenAction4_2(model, value as String)
        3 -> screenAction4_3(model, value as Boolean)
        4 -> screenAction4_4(model, value as String)
        5 -> screenAction4_5(model, value as String)
        6 -> screenAction4_6(model, value as Float)
        7 -> screenAction4_7(model, value as Float)
        8 -> screenAction4_8(model, value as Boolean)
        9 -> screenAction4_9(model, value as Boolean)
        10 -> screenAction4_10(model, value as Boolean)
        11 -> screenAction4_11(model, value as Int)
        12 -> screenAction4_12(model, value as Float)
        else -> screenAction4_13(model, value as Float)
    }
}
