/*
 * Pairs a tab with a classId to form a two-argument composable body that renders one of four
 * tabContent functions.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.Composer

class LauncherAppKtExternalSyntheticLambda11(
    val tab: LauncherTab,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        return when (classId) {
            // The arguments are a Composer and an Int; ids other than 0 to 2 render tabContent3.
            0 -> tabContent0(tab, composer as Composer, changed as Int)
            1 -> tabContent1(tab, composer as Composer, changed as Int)
            2 -> tabContent2(tab, composer as Composer, changed as Int)
            else -> tabContent3(tab, composer as Composer, changed as Int)
        }
    }

}
