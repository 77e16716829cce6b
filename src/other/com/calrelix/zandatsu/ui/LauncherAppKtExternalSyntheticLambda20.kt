/*
 * Captures one value whose expected type depends on classId: update info for 0, a snackbar host
 * state for 1 and a crash report otherwise, and it draws the matching content.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.data.CrashReport
import com.calrelix.zandatsu.update.UpdateInfo

class LauncherAppKtExternalSyntheticLambda20(
    val classId: Int,
    val captured: Any?,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The captured value is cast only when the body runs, so a mismatch with classId shows up
        // as a failed cast at draw time.
        return when (classId) {
            0 -> updateInfoContent(captured as UpdateInfo, composer as Composer, changed as Int)
            1 -> snackbarHostContent(captured as SnackbarHostState, composer as Composer, changed as Int)
            else -> crashReportContent(captured as CrashReport, composer as Composer, changed as Int)
        }
    }

}
