package com.calrelix.zandatsu.ui

import android.content.Context

import com.calrelix.zandatsu.update.UpdateChecker

import java.io.File

/** Pede ao sistema a instalacao do APK baixado. */
internal suspend fun installUpdateApk(context: Context, apk: File) {
    // Delegates fully to UpdateChecker.install with the given context and file.
    UpdateChecker.install(context, apk)
}
