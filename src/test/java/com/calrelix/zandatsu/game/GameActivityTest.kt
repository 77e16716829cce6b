package com.calrelix.zandatsu.game

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.Display
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.DriverBootFails
import com.calrelix.zandatsu.data.GameLib
import com.calrelix.zandatsu.data.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File
import java.time.Duration

/**
 * Job 10 (game start) and the watchdogs and display rate of jobs 84-86. GameActivity starts from
 * the PLAY intent; the game library gate stays in force, so SDL's stand-in reports the refused
 * library and the code after SDL's start is reached only as onCreate would start it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeEngine::class, EnvShadow::class],
    instrumentedPackages = ["com.calrelix.zandatsu.game.NativeGameState"])
class GameActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The PLAY intent, as the launcher and the pinned shortcut send it. Without the game library
     * nothing after SDL's start runs (onCreate ends in a crash, as on a device).
     */
    private fun play(): GameActivity {
        val intent = Intent("com.calrelix.zandatsu.PLAY").setPackage(app.packageName)
        assertEquals(GameActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val controller = Robolectric.buildActivity(GameActivity::class.java, intent)
        runCatching { controller.create() }
        return controller.get()
    }

    /** Each game session is a new process: a fresh environment and engine. */
    @Before fun freshProcess() { EnvShadow.reset(); FakeEngine.reset() }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun playSetsUpTheEnvironmentBeforeSdlAndTheLibraryGateDecides() {
        // An Adreno 650 with a Turnip driver in <appDir>/driver, a cvars.txt and an old log.
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        ShadowBuild.setSystemOnChipModel("SM8250")
        val dir = AppPaths.appDir
        app.getSharedPreferences("swordman", 0).edit().putString("game_orientation", "portrait").commit()
        File(dir, "cvars.txt").writeText("# tuning\nscale = \"2\"\nenv:TU_DEBUG = sysmem\nno equals sign\n")
        File(dir, "driver").mkdirs()
        File(dir, "driver/libvulkan_freedreno.so").writeText("elf")
        File(dir, "logs").mkdirs()
        File(dir, "logs/swordman_last.txt").writeText("old session")

        val game = play()

        val env = EnvShadow.env
        assertEquals(dir.absolutePath, env["REX_APP_DIR"])
        assertEquals(app.applicationInfo.nativeLibraryDir, env["REX_NATIVE_LIB_DIR"])
        assertEquals("true", env["REX_ASYNC_SHADER_COMPILATION"])
        assertEquals("0", env["SDL_POLL_SENTINEL"])
        assertEquals("2", env["REX_SCALE"])
        // The automatic a6xx Turnip variables, with cvars.txt's env: line read after them.
        assertEquals("512", env["REX_DBZ3_VK_MAX_STORAGE_BUFFER_RANGE_MB"])
        assertEquals("sysmem", env["TU_DEBUG"])
        val copy = File(app.filesDir, "driver")
        assertEquals("elf", File(copy, "libvulkan_freedreno.so").readText())
        assertEquals(copy.absolutePath + "/", env["REX_VULKAN_DRIVER_DIR"])
        assertEquals("libvulkan_freedreno.so", env["REX_VULKAN_DRIVER_NAME"])
        assertEquals(File(dir, "logs/swordman_last.log").absolutePath, env["REX_LOG_FILE"])
        assertFalse(File(dir, "logs/swordman_last.txt").exists())
        assertEquals(SessionState.State.STARTING, SessionState.read(dir))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.requestedOrientation)

        // Without the user's game the library is not installed: SDL shows its error, Exit ends it.
        assertFalse(GameLib.ready(app))
        assertFalse(GameLib.file(app).exists())
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(shadowOf(dialog).message.toString().contains("libgame.so"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(game.isFinishing)
    }

    /** Runs one of the pollers that onCreate starts once SDL is up. */
    private fun start(game: GameActivity, poller: String, vararg args: Any) {
        GameActivity::class.java.declaredMethods.single { it.name == poller }
            .apply { isAccessible = true }.invoke(game, *args)
    }

    @Test
    fun firstFramesMarkTheSessionRunningAndAGpuResetEndsIt() {
        val game = play()
        val dir = AppPaths.appDir
        DriverBootFails.increment(dir)
        start(game, "watchFirstFrames", dir)
        start(game, "watchGpuReset")
        // Thirty frames are not enough.
        FakeEngine.frames = 30
        idle(5_000)
        assertEquals(SessionState.State.STARTING, SessionState.read(dir))
        FakeEngine.frames = 31
        idle(1_000)
        assertEquals(SessionState.State.RUNNING, SessionState.read(dir))
        assertEquals(0, DriverBootFails.read(dir))
        assertFalse(game.isFinishing)
        // Without an overlay the session is marked ended and the game's task goes away.
        FakeEngine.gpuReset = "VK_ERROR_DEVICE_LOST"
        idle(250)
        assertEquals(SessionState.State.ENDED, SessionState.read(dir))
        assertTrue(game.isFinishing)
    }

    @Test
    fun displayRateRequestPicksTheDisplayModeOrFallsBackTo60() {
        val game = play()
        val mode = game.windowManager.defaultDisplay.mode
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(mode.modeId, mode.physicalWidth, mode.physicalHeight, 60f),
            Display.Mode(mode.modeId + 1, mode.physicalWidth, mode.physicalHeight, 120f))
        game.requestDisplayRate(120)
        assertEquals(120, game.mOutputHz)
        assertEquals(mode.modeId + 1, game.window.attributes.preferredDisplayModeId)
        game.requestDisplayRate(90)
        assertEquals(60, game.mOutputHz)
        assertEquals(mode.modeId, game.window.attributes.preferredDisplayModeId)
        game.reportDisplayRate()
        assertEquals(game.windowManager.defaultDisplay.refreshRate, FakeEngine.displayHz)
    }
}
