package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.data.CrashReport

/** Mostra o relato de erro da ultima sessao. */
internal suspend fun LauncherViewModel.applyErrorReport(report: CrashReport) {
    // Hands the report to setErrorReport without any filtering.
    setErrorReport(report)
}
