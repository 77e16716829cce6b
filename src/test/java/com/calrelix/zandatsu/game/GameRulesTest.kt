/*
 * Tests the rules under the overlay without its views. MenuController's key, hat and row logic
 * runs on a hand-built item list, and each MenuModel row is checked for the cvars and saved
 * GameConfig it produces. HelperEngine's battle switch is timed against FakeEngine's play mode.
 * adjust() builds a new MenuController over one tab of the shared model, selects a row by its
 * label and steps it; it first clears FakeEngine.cvars so that sent() holds only that step's
 * cvars. Saves land later than the engine calls, so model.refresh() runs before GameConfig is
 * loaded.
 */
package com.calrelix.zandatsu.game

import android.hardware.display.DisplayManager
import android.os.SystemClock
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.controls.ControlAction
import com.calrelix.zandatsu.controls.MacroStep
import com.calrelix.zandatsu.controls.PadInput
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.FrameMode
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.InternalResolution
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.data.cvars
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.libsdl.app.SwordManPad
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File

/** The rules under the in-game jobs: menu navigation, the cvars of each setting, the battle switch. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeEngine::class], instrumentedPackages = ["com.calrelix.zandatsu.game.NativeGameState"])
class GameRulesTest : OverlayHarness() {

    @Test
    fun menuControllerSkipsLabelsWrapsChoicesAndTabsAndRepeatsHeldDirections() {
        val log = mutableListOf<String>()
        // With tabCount 3, tab moves wrap within 0 to 2; onClose records the close in the log.
        val c = MenuController().apply { tabCount = 3; onClose = { log += "close" } }
        c.items = listOf(MHeader("h"), MAction("go", null, "Go") { log += "go" }, MInfo("i"),
            MToggle("t", null, false) { log += "t$it" }, MChoice("c", null, listOf("a", "b", "c"), 0) { log += "c$it" },
            MStep("s", null, "1") { log += "s$it" })
        // open(5) with three tabs lands on tab 2 with no row selected.
        c.open(5)
        assertEquals(2 to -1, c.tab to c.row)
        // Up from no selection stays at -1.
        c.onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(-1, c.row)
        // From -1, Down visits only the selectable rows: 1 (go), 3 (toggle), 4 (choice), 5 (step),
        // then stays at 5.
        val rows = (1..5).map { c.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN); c.row }
        assertEquals(listOf(1, 3, 4, 5, 5), rows)   // headers and infos skipped, no wrap at the end
        // Trace: Left on the step logs s-1; Up then Left on the choice, at 0, wraps to c2; A on it
        // logs c1, again from 0; Up then Enter turns the toggle from false to ttrue; Up then
        // Center runs go.
        c.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
        c.onKeyDown(KeyEvent.KEYCODE_DPAD_UP); c.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
        c.onKeyDown(KeyEvent.KEYCODE_BUTTON_A)
        c.onKeyDown(KeyEvent.KEYCODE_DPAD_UP); c.onKeyDown(KeyEvent.KEYCODE_ENTER)
        c.onKeyDown(KeyEvent.KEYCODE_DPAD_UP); c.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("s-1", "c2", "c1", "ttrue", "go"), log)
        // R1 from tab 2 wraps to tab 0 and clears the row.
        c.onKeyDown(KeyEvent.KEYCODE_BUTTON_R1)
        assertEquals(0 to -1, c.tab to c.row)
        // L2 also moves back a tab, wrapping 0 to 2.
        c.onKeyDown(KeyEvent.KEYCODE_BUTTON_L2)
        assertEquals(2, c.tab)
        assertTrue(c.onKeyDown(KeyEvent.KEYCODE_BUTTON_Y))   // unmapped pad buttons are consumed
        // A keyboard key is not consumed, while the pad keys before it have set padConnected.
        assertFalse(c.onKeyDown(KeyEvent.KEYCODE_A))
        assertTrue(c.padConnected)
        // B closes the menu through onClose.
        c.onKeyDown(KeyEvent.KEYCODE_BUTTON_B)
        assertEquals("close", log.last())

        // A held hat moves once, again after 380 ms, then every 120 ms, until it is let go.
        c.row = 1
        // Sends a move at the current uptime with HAT_Y set to y, so 1 steps the row down and 0
        // releases the hat.
        fun hat(y: Float) = c.onMotion(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0 }),
            arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_HAT_Y, y) }),
            0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_JOYSTICK, 0))
        c.items = List(8) { MAction("$it", null, "Go") {} }
        // The first push moves from 1 to 2 at once.
        hat(1f); assertEquals(2, c.row)
        // A repeated event while held does not move again, and nothing happens before 380 ms.
        hat(1f); idle(379); assertEquals(2, c.row)
        // At 380 ms the first repeat moves the row to 3.
        idle(1); assertEquals(3, c.row)
        // 240 ms more hold two 120 ms repeats, moving from 3 to 5.
        idle(240); assertEquals(5, c.row)
        // After release, no further move comes even after 500 ms.
        hat(0f); idle(500); assertEquals(5, c.row)
        c.items = listOf(MHeader("only"))
        // With no selectable row, ensureRow leaves the row at -1.
        c.ensureRow()
        assertEquals(-1, c.row)
    }

    /** The overlay's part of the menu, recorded. */
    private class Actions : InGameActions {
        val calls = mutableListOf<String>()
        override fun openEditor() { calls += "editor" }
        override fun closeEditor() { calls += "close editor" }
        override fun applyAppearance() { calls += "appearance" }
        override fun captureFrames() { calls += "capture" }
        override fun exitToLauncher() { calls += "exit" }
        override fun resume() { calls += "resume" }
        override fun setDisplayRate(rate: Int) { calls += "hz $rate" }
        override fun isInBattle() = true
    }

    private val actions = Actions()
    /**
     * Lazy, so each test's saved GameConfig is already in place when the first refresh reads it.
     */
    private val model by lazy { MenuModel(app, LauncherPrefs(app), actions).also { it.refresh() } }

    /** Steps the row [label] of [tab] as the controller does; returns the cvars that reached the engine. */
    private fun adjust(tab: Int, label: Int, dir: Int = 1, vararg args: Any): Map<String, String> {
        FakeEngine.cvars.clear()
        val c = MenuController()
        c.items = model.items(tab)
        // Rows are matched by their label formatted with [args], as the widescreen row needs its
        // ratio label.
        c.row = c.items.indexOfFirst { it.selectable && it.label == app.getString(label, *args) }
        assertTrue(app.getString(label, *args), c.row >= 0)
        c.adjust(dir)
        return FakeEngine.sent()
    }

    @Test
    fun eachSettingSendsItsCvarsAndSavesMgrToml() {
        // CAS already chosen (the filter step itself: GameOverlayTest), so its sharpness row is offered.
        GameConfig.save(GameConfig(renderer = "xenos", presentEffect = "cas"))
        // One resolution step gives scale 2 on both axes at 100%, saved as P1440.
        assertEquals(mapOf("draw_resolution_scale_x" to "2", "draw_resolution_scale_y" to "2",
            "draw_resolution_percent" to "100"), adjust(1, R.string.settings_resolution))
        // Choosing 30 fps also asks the overlay for a 60 Hz display rate.
        assertEquals(FrameMode.FPS30.cvars(), adjust(1, R.string.perf_frame_rate))
        assertEquals("hz 60", actions.calls.last())
        assertEquals(mapOf("debug_overlay" to "true", "debug_overlay_detail" to "simple"), adjust(1, R.string.settings_show_fps))
        assertEquals(mapOf("present_letterbox" to "false", "swordman_aspect" to "stretch"), adjust(1, R.string.settings_aspect_mode))
        // Widescreen needs Renut: the switch does nothing on Xenos.
        assertEquals(emptyMap<String, String>(), adjust(1, R.string.aspect_widescreen, 1, com.calrelix.zandatsu.data.ScreenInfo.ratioLabel()))
        // Sharpness is offered only because CAS is the saved effect; one step sends 0.1000,
        // written with four decimals.
        assertEquals(mapOf("present_cas_additional_sharpness" to "0.1000"), adjust(1, R.string.settings_cas_sharpness))
        assertEquals(mapOf("swap_post_effect" to "fxaa"), adjust(1, R.string.settings_aa))
        assertEquals(mapOf("anisotropic_override" to "1"), adjust(1, R.string.settings_aniso))
        // The volume goes to the engine's mixer and to mgr.toml only; vibration is a cvar.
        assertEquals(emptyMap<String, String>(), adjust(0, R.string.settings_volume, -1))
        assertEquals(90, FakeEngine.volume)
        assertEquals(mapOf("vibration" to "false"), adjust(0, R.string.settings_vibration))
        assertEquals(mapOf("left_stick_deadzone_percentage" to "0.0500", "right_stick_deadzone_percentage" to "0.0500"),
            adjust(2, R.string.settings_deadzone))
        assertEquals(mapOf("log_level" to "debug"), adjust(3, R.string.settings_verbose_log))
        model.refresh()   // waits for the saves
        val saved = GameConfig.load()
        // Every step above is in the saved config; widescreen is not, since it changed nothing on
        // Xenos.
        assertEquals(GameConfig(renderer = "xenos", resolution = InternalResolution.P1440, frameRate = 30,
            showFps = true, fpsDetail = "simple", aspect = "stretch", presentEffect = "cas", casSharpness = 0.1,
            fxaa = "fxaa", anisotropic = 1, volume = 90, vibration = false, deadzone = 0.05, verboseLog = true), saved)
    }

    @Test
    fun renutSettingsSendRenutCvarsAndPresetsOnlyWhatChanged() {
        // A Mali GPU with the Renut renderer also offers the minimap test.
        File(AppPaths.internalDir, "gpu_name.txt").writeText("Mali-G710")
        val old = GameConfig(renderer = "renut")
        GameConfig.save(old)
        // On Renut the resolution goes out as a render height, here 1080.
        assertEquals(mapOf("sa2_render_height_handheld" to "1080"), adjust(1, R.string.settings_resolution))
        // The expected value is whatever toToml writes for anisotropic 2 on renut, so the test
        // does not fix its format.
        assertEquals(mapOf("renut_anisotropic_filtering" to GameConfig(anisotropic = 2, renderer = "renut")
            .toToml().getValue("renut_anisotropic_filtering").toString()), adjust(1, R.string.settings_aniso))
        assertEquals(mapOf("swordman_renut_shadows" to "false"), adjust(1, R.string.q_shadows))
        assertEquals(mapOf("swordman_renut_bloom" to "false"), adjust(1, R.string.renut_bloom))
        // On a 120 Hz display ZeroFG at 60 fps also asks for 120 Hz.
        val mode = app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).mode
        // Keeps the current mode and adds a 120 Hz mode of the same size.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode,
            Display.Mode(mode.modeId + 1, mode.physicalWidth, mode.physicalHeight, 120f))
        assertEquals(mapOf("swordman_zerofg_mode" to "reallyzero"), adjust(1, R.string.perf_zerofg))
        assertEquals("hz 120", actions.calls.last())
        model.refresh()   // waits for the saves
        val before = GameConfig.load().toToml()
        // The preset sends only the keys whose saved value changed, each equal to its value after
        // the save.
        val preset = adjust(1, R.string.preset_title)
        model.refresh()
        val after = GameConfig.load().toToml()
        assertTrue(preset.isNotEmpty())
        assertTrue(preset.all { (k, v) -> after[k].toString() == v && before[k].toString() != v })
        assertFalse("swordman_renut_preset" in preset)   // app-only: saved, never sent
        // Stepping the minimap test down sends the two scissor cvars.
        assertEquals(mapOf("swordman_renut_scissor_pass" to "false", "swordman_renut_scissor_area" to "exact"),
            adjust(3, R.string.menu_minimap_test, -1))
        assertEquals(GameConfig.load().toToml(), after)   // the minimap test is not saved
    }

    @Test
    fun battleSwitchWaitsForASteadyModeAndAnIdleTouch() {
        val changes = mutableListOf<Boolean>()
        var left = 0
        // onLeftGame counts each time the mode leaves the game.
        val engine = HelperEngine().apply { onBattleChanged = { changes += it }; onLeftGame = { left++ } }
        SwordManPad.attach()
        try {
            engine.start()
            FakeEngine.mode = 1   // the first mode known switches at once (GameOverlayTest)
            // The first known mode, 1, switches to battle on the first tick.
            ticks(1)
            assertEquals(listOf(true), changes)
            // Back to a menu: 36 steady ticks, not the extra steps that input changes post.
            FakeEngine.mode = 4
            // setDpad posts extra steps, but only ticks count toward the 36: after 30 ticks there
            // is no switch, though onLeftGame has already fired once.
            repeat(30) { engine.setDpad("d", emptySet()); ticks(1) }
            assertEquals(listOf(true), changes)
            assertEquals(1, left)
            // The next ten ticks pass the 36th steady tick, and the switch to false comes.
            ticks(10); assertEquals(listOf(true, false), changes)
            // Into the game: 60 steady ticks, and 150 since the last switch.
            FakeEngine.mode = 1
            // After 140 ticks the mode has been steady for 60, but only 140 ticks have passed
            // since the switch to false; 15 more pass 150.
            ticks(140); assertEquals(listOf(true, false), changes)
            ticks(15); assertEquals(listOf(true, false, true), changes)
            // A held touch keeps the battle layout.
            engine.press("a", ControlAction.Press(setOf(PadInput.A)))
            FakeEngine.mode = 3
            ticks(200); assertEquals(true, changes.last())
            engine.releaseElement("a")
            // Within 45 ticks of the release, the switch to false comes.
            ticks(45); assertEquals(false, changes.last())
            // With auto-switch off nothing changes.
            engine.autoSwitch = false
            FakeEngine.mode = 1
            // Still four changes after 200 ticks in mode 1.
            ticks(200); assertEquals(4, changes.size)
            // A combo step of 4 frames lasts 4 ticks, however many extra steps come meanwhile.
            engine.press("c", ControlAction.Sequence(listOf(MacroStep(setOf(PadInput.X), 4)), false))
            // Two setDpad calls in each tick add steps, yet X is down after 2 ticks and up after
            // 5, so it lasted 4 ticks.
            repeat(2) { engine.setDpad("d", emptySet()); engine.setDpad("d", emptySet()); ticks(1) }
            assertTrue(KeyEvent.KEYCODE_BUTTON_X in padDown())
            ticks(3)
            assertFalse(KeyEvent.KEYCODE_BUTTON_X in padDown())
        } finally {
            // The engine is released before the pad detaches, even when an assertion fails.
            engine.release()
            SwordManPad.detach()
        }
    }
}
