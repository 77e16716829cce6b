/*
 * Holds a tab and a state so that a later no-argument call applies the tab to that state.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.MutableState

class LauncherAppKtExternalSyntheticLambda10(
    val tab: LauncherTab,
    val state: MutableState<*>,
    val classId: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Id 0 runs selectTab, and every other id runs selectTabSecondary.
        return when (classId) {
            0 -> selectTab(state, tab)
            else -> selectTabSecondary(state, tab)
        }
    }

}
