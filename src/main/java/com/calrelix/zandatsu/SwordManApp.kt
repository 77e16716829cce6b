/*
 * Application startup sets up the shared path and screen helpers, tags the log with the process
 * name, and installs a crash handler that logs the stack trace and then hands the crash on to
 * whatever handler was installed before. The companion object holds constant project and contact
 * links.
 */
package com.calrelix.zandatsu

import android.app.Application
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.ScreenInfo
import java.io.PrintWriter
import java.io.StringWriter

class SwordManApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPaths.init(this)
        ScreenInfo.init(this)
        // A process named "pkg:game" yields "game"; the main process has no colon, so it becomes
        // "app".
        val process = Application.getProcessName().substringAfter(':', "app")
        AppLog.process = process
        AppLog.i("app", "arranque ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) processo $process")
        // crashes não apanhados ficam escritos no log antes de passar ao handler anterior.
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, ex ->
            try {
                val trace = StringWriter()
                val writer = PrintWriter(trace)
                ex.printStackTrace(writer)
                writer.flush()
                // Only the first 4000 characters of the trace are logged.
                AppLog.e("crash", "excecao nao apanhada na thread ${t.name}: ${trace.toString().take(4000)}")
                Thread.sleep(150)
            } catch (ignored: Throwable) { }
            // If there was no earlier handler, nothing further is called.
            prior?.uncaughtException(t, ex)
        }
    }

    companion object {
        const val GITHUB_OWNER = "example-dev"
        const val GITHUB_REPO = "Zandatsu"
        const val GITHUB_URL = "https://github.com/$GITHUB_OWNER/$GITHUB_REPO"
        const val YOUTUBE_URL = "https://www.youtube.com/@example-dev"
        const val DISCORD_URL = "https://discord.gg/example"
        const val KOFI_URL = "https://ko-fi.com/$GITHUB_OWNER"
        const val DEVELOPER = "example-dev"
        const val ORIGINAL_PROJECT_URL = "https://github.com/example-author/rexglue-sdk"
    }
}
