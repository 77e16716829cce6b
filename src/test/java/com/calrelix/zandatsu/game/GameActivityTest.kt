package com.calrelix.zandatsu.game

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.input.InputManager
import android.os.Looper
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.controls.PadMapper
import com.calrelix.zandatsu.controls.PadSource
import com.calrelix.zandatsu.controls.PadTarget
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.DriverBootFails
import com.calrelix.zandatsu.data.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.libsdl.app.SwordManPad
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Job 10 (game start), physical input (83), the watchdogs and display rate of jobs 84-86 and the
 * CPU sampler (87). GameActivity starts from the PLAY intent; the game library gate stays in force,
 * so the code after SDL's start is reached only as onCreate would start it.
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
    fun playSetsUpTheEnvironmentBeforeSdl() {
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

    /** What the SDL stand-in holds for the virtual pad (SwordManPad's device). */
    private fun sdlPad(field: String): Any? = Class.forName("org.libsdl.app.SDLControllerManager")
        .getDeclaredField(field).apply { isAccessible = true }.let { (it.get(null) as Map<*, *>)[1145438209] }

    @Test
    fun padKeyAndStickReachTheVirtualPadThroughPadRouter() {
        val game = play()
        // A pad whose saved mapping gives its Y button to X and keeps the left stick.
        val pad = InputDevice.Builder().setId(7).setName("Pad").setVendorId(0x045e).setProductId(0x028e)
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(pad)
        PadMapper.save(pad, mapOf(PadTarget.X to PadSource(button = KeyEvent.KEYCODE_BUTTON_Y),
            PadTarget.LX to PadSource(axis = MotionEvent.AXIS_X)))
        SwordManPad.attach()   // as the overlay does once the game runs
        try {
            val key = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)
            shadowOf(key).setDevice(pad)
            assertTrue(game.dispatchKeyEvent(key))
            assertEquals(setOf(KeyEvent.KEYCODE_BUTTON_X), sdlPad("sPadDown"))
            val stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties().apply { id = 0 }),
                arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, .5f) }),
                0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0)
            shadowOf(stick).setDevice(pad)
            assertTrue(game.dispatchGenericMotionEvent(stick))
            assertEquals(.5f, (sdlPad("sAxes") as Map<*, *>)[0])
        } finally {
            SwordManPad.detach()
        }
    }

    @Test
    fun cpuSamplerWritesEachBusyThreadToTheEnginesLog() {
        play()
        val log = File(EnvShadow.env.getValue("REX_LOG_FILE"))
        val busy = thread(isDaemon = true, name = "busy-worker") { while (!Thread.currentThread().isInterrupted) Thread.onSpinWait() }
        try {
            CpuSampler.start()   // as onCreate starts it; a line each 5 s
            waitFor("the sampler's first line", seconds = 30) { log.isFile && log.readText().contains("cpu ") }
        } finally {
            busy.interrupt()
        }
        val line = log.readLines().first { it.startsWith("cpu ") }
        assertTrue(line, line.matches(Regex("""cpu \d+s total \d+% \(de 1 nucleo\): .*""")))
        assertTrue(line, Regex("""busy-worker/\d+ \d+%""").containsMatchIn(line))
    }
}
