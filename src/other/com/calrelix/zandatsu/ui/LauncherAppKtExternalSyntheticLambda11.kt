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

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            // p1 must be a Composer and p2 an Int; ids other than 0 to 2 render tabContent3.
            0 -> tabContent0(tab, p1 as Composer, p2 as Int)
            1 -> tabContent1(tab, p1 as Composer, p2 as Int)
            2 -> tabContent2(tab, p1 as Composer, p2 as Int)
            else -> tabContent3(tab, p1 as Composer, p2 as Int)
        }
    }

}
