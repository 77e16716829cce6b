package com.calrelix.zandatsu.ui

import android.app.Application

import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.CrashReports

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Confere a ultima sessao do jogo e falha do driver no arranque anterior. */
internal suspend fun LauncherViewModel.runCheckLastRun(ctx: Application) {
    // Any exception reading the last exit is logged and treated as no report.
    val observed =
        try {
            CrashReports.lastGameExit(ctx, prefs)
        } catch (e: Exception) {
            AppLog.w("crash", "verificacao da ultima sessao falhou", e)
            null
        }
    // Runs even when the exit check failed, so driver boot failure still shows.
    setDriverBootFailed(prefs.driverBootFailed)
    observed?.let {
        withContext(Dispatchers.Main) {
            applyErrorReport(it)
        }
    }
}
