/*
 * Serves two three-argument callbacks whose parameters mean different things: a row item inside a
 * RowScope, or an import progress report.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.update.UpdateInfo

class LauncherAppKtExternalSyntheticLambda24(
    val classId: Int,
    val captured: Any?,
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // For id 0 the arguments are a scope, a Composer and an Int; for any other id they are two
        // Longs and a String, passed with the captured model to onImportDlcProgress.
        return when (classId) {
            0 -> updateRowItem(captured as UpdateInfo, p1 as RowScope, p2 as Composer, p3 as Int)
            else -> onImportDlcProgress(captured as LauncherViewModel, p1 as Long, p2 as Long, p3 as String)
        }
    }

}
