package com.calrelix.zandatsu

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of a start, and no more: Robolectric creates the application from the manifest
 * (SwordManApp) and starts the launcher through its MAIN/LAUNCHER intent, as Android would. After
 * the first frame it saves a PNG of the screen and prints the texts on it.
 * Run: mvn -q test -Dtest=StartApp -Dstart.png=target/start.png
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<LauncherActivity>(launch).use {
            compose.waitForIdle()
            val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
            png.parentFile?.mkdirs()
            // The activity's window first, then each dialog window centred over it, dimmed as Android does.
            val windows = WindowManagerGlobal.getInstance().windowViews
            val screen = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(screen)
            windows.forEachIndexed { i, view ->
                if (i > 0) canvas.drawColor(0x99000000.toInt())
                canvas.save()
                canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
            png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: $png")
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { texts(it) }.forEach { println(it) }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }
}
