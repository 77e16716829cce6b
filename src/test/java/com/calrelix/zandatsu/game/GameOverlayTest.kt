/*
 * Drives the in-game overlay end to end under Robolectric, on a screen of 1000 by 2400 dp. Each
 * test saves prefs or a layout, calls start(), then acts through the touch view, the floating
 * buttons, pad keys or the Compose menu. It then checks what reached FakeEngine, the virtual pad,
 * GameConfig, SessionState or files under the app directory. FakeEngine's static fields record the
 * native calls, so cvars are read through sent() and the rest through volume, paused and mode.
 * Time moves only through idle() and ticks(), so delays such as the pad's attach are crossed
 * explicitly.
 */
package com.calrelix.zandatsu.game

import android.content.Intent
import android.provider.MediaStore
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.controls.ControlAction
import com.calrelix.zandatsu.controls.ControlElement
import com.calrelix.zandatsu.controls.ControlIcon
import com.calrelix.zandatsu.controls.ControlLayout
import com.calrelix.zandatsu.controls.ControlLayoutStore
import com.calrelix.zandatsu.controls.ElementKind
import com.calrelix.zandatsu.controls.LayoutKind
import com.calrelix.zandatsu.controls.PadInput
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.data.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.libsdl.app.SwordManPad
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The in-game overlay and menu (jobs 67-82 and 87), through GameOverlay as GameActivity joins it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeEngine::class], qualifiers = "w1000dp-h2400dp",
    instrumentedPackages = ["com.calrelix.zandatsu.game.NativeGameState"])
/**
 * The compose rule, overlay, activity and app, and the start, touch, tick, pad and file helpers
 * used below, all come from OverlayHarness.
 */
class GameOverlayTest : OverlayHarness() {

    /**
     * Builds a BUTTON element that sends [inputs] while pressed, placed at x across and halfway
     * down, so touch() can later press it at the same fractions.
     */
    private fun button(id: String, inputs: Set<PadInput>, x: Float) =
        ControlElement(id, ElementKind.BUTTON, ControlAction.Press(inputs), ControlIcon.JUMP, id, x, 0.5f, 80f)

    /**
     * Waits for Compose to settle after the click, so the next assertion sees the recomposed menu.
     */
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    /** The Go/Open/Exit button of the row titled [row]. */
    private fun rowButton(row: String, button: String) {
        // Several rows show the same Go/Open/Exit label, so the match is limited to the button
        // under the row with this title.
        compose.onNode(hasText(button) and hasAnyAncestor(hasText(row))).performClick(); compose.waitForIdle()
    }
    /** The right (+) or left (-) arrow beside the value [value]. */
    private fun step(value: String, arrow: String = "+") {
        // The arrow is found by its content description among the children of the value's node;
        // onNode fails if that value text matches more than one node on screen.
        compose.onNode(hasContentDescription(arrow) and hasParent(hasText(value))).performClick()
        compose.waitForIdle()
    }
    /**
     * A tab counts as current only when the menu is open and its title node is selected.
     */
    private fun assertTab(title: String) { assertTrue(overlay.isMenuOpen); compose.onNodeWithText(title).assertIsSelected() }
    /**
     * Back from any tab must close the whole menu, not move to another tab.
     */
    private fun back() { overlay.onBackPressed(); compose.waitForIdle(); assertFalse(overlay.isMenuOpen) }

    @Test
    fun touchControlsOfTheSavedLayoutReachTheEngineAndThePad() {
        // One button at the centre and a stick at 20% across; the test later touches both
        // positions.
        val layout = ControlLayout(listOf(button("t_a", setOf(PadInput.A), 0.5f),
            ControlElement("stick", ElementKind.STICK, ControlAction.Press(emptySet()), ControlIcon.MACRO, "", 0.2f, 0.5f, 150f)))
        // Saved before start() so the overlay reads this layout when it comes up.
        ControlLayoutStore.save(layout)
        start()
        val v = touches()
        // The touch view holds exactly the saved elements, in the same order.
        assertEquals(layout.elements, v.layout.elements)
        assertEquals(View.VISIBLE, v.visibility)
        // The virtual pad joins SDL 2.5 s after the start.
        assertFalse(SwordManPad.isAttached())
        // The pad is attached after 2 500 ms of idle looper time, and not before.
        idle(2_500)
        assertTrue(SwordManPad.isAttached())
        touch(v, MotionEvent.ACTION_DOWN, 0.5f, 0.5f)
        // The press shows in padDown() only once a tick has run.
        ticks(1)
        assertTrue(KeyEvent.KEYCODE_BUTTON_A in padDown())
        touch(v, MotionEvent.ACTION_UP, 0.5f, 0.5f)
        // Six ticks pass before A is expected to be cleared from the pad after the finger lifts.
        ticks(6)
        assertFalse(KeyEvent.KEYCODE_BUTTON_A in padDown())
        // A stick pushed fully right is axis 0 at 1.
        touch(v, MotionEvent.ACTION_DOWN, 0.2f, 0.5f)
        // The move is 150 dp in pixels as a fraction of the view width. For example, at density 2
        // on a 2000 px wide view that is 300 / 2000 = 0.15, so the finger ends at 0.35, one full
        // reach right of the stick's centre, which gives axis 0 at 1.
        touch(v, MotionEvent.ACTION_MOVE, 0.2f + 150 * v.resources.displayMetrics.density / v.width, 0.5f)
        ticks(1)
        assertEquals(1f, padAxes()[0])
    }

    @Test
    fun layoutButtonCyclesGameplayMenuFullWithPerfLogs() {
        start()   // perf logging is on by default
        val v = touches()
        // The switch starts from GAMEPLAY.
        assertEquals(LayoutKind.GAMEPLAY, v.layout.kind)
        // Each press moves one step, GAMEPLAY to MENU to FULL and back to GAMEPLAY, so three
        // presses end where the test began.
        for (kind in listOf(LayoutKind.MENU, LayoutKind.FULL, LayoutKind.GAMEPLAY)) {
            floating(R.string.ingame_switch_layout).performClick()
            assertEquals(kind, v.layout.kind)
        }
        // With perf logging on, each switch is written to controles.log; the first press is the
        // one to MENU.
        assertTrue(appFile("logs/controles.log").readText().contains("botao de troca -> MENU"))
        // gpu_stats.log is written in the background, so it is polled until it exists and starts
        // with its "# " header.
        waitFor("gpu_stats.log") { appFile("logs/gpu_stats.log").let { it.isFile && it.readText().startsWith("# ") } }
    }

    @Test
    fun gpuStatsThatCannotBeWrittenAreDropped() {
        // Writing a child file makes gpu_stats.log exist as a directory, so every attempt to open
        // it as a file fails.
        File(appFile("logs/gpu_stats.log"), "x").apply { parentFile!!.mkdirs(); writeText("") }   // a folder in its place
        val died = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Any exception that escapes a thread is collected in died. The old handler is put back in
        // finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> died += e }
        try {
            start()
            // Joins each thread named SwordMan-GpuStats for up to 5 s, so any failure on it has
            // been reported before the check.
            Thread.getAllStackTraces().keys.filter { it.name == "SwordMan-GpuStats" }.forEach { it.join(5_000) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // An empty list means the failed writes were dropped without an exception escaping the
        // stats thread.
        assertEquals(emptyList<Throwable>(), died)
    }

    @Test
    fun battleAwareLayoutFollowsThePlayMode() {
        start()
        val v = touches()
        idle(2_500)   // the pad attaches and the engine starts ticking
        ticks(5)   // mode -1: the engine is not reporting yet
        assertEquals(LayoutKind.GAMEPLAY, v.layout.kind)
        FakeEngine.mode = 7   // the first mode known switches at once; an unknown one means menus
        ticks(2)
        assertEquals(LayoutKind.MENU, v.layout.kind)
        FakeEngine.mode = 1   // in game: about a second of it is needed
        // Fifty ticks of mode 1 are not enough and fifteen more are, so the switch back to
        // GAMEPLAY comes between the 51st and the 65th tick.
        ticks(50)
        assertEquals(LayoutKind.MENU, v.layout.kind)
        ticks(15)
        assertEquals(LayoutKind.GAMEPLAY, v.layout.kind)
    }

    @Test
    fun autoModeHidesControlsOnPadInputAndShowsThemOnTouch() {
        start()
        val v = touches()
        assertEquals(View.VISIBLE, v.visibility)
        val pad = InputDevice.Builder().setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD).build()
        val press = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)
        shadowOf(press).setDevice(pad)
        // A gamepad key hides both the touch controls and the floating layout button.
        overlay.onPhysicalInput(press)
        assertEquals(View.GONE, v.visibility)
        assertEquals(View.GONE, floating(R.string.ingame_switch_layout).visibility)
        // onScreenTouch consumes the touch that brings the controls back.
        assertTrue(overlay.onScreenTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))
        assertEquals(View.VISIBLE, v.visibility)
        // In ON mode a pad changes nothing.
        LauncherPrefs(app).touchMode = com.calrelix.zandatsu.data.TouchMode.ON
        // The same pad key as before now leaves the controls visible.
        overlay.onPhysicalInput(press)
        assertEquals(View.VISIBLE, v.visibility)
    }

    @Test
    fun menuOpensFromPauseGearBackComboAndAMenuElement() {
        // The layout's only element presses BACK and START at once, and the test later touches it
        // at its centre.
        ControlLayoutStore.save(ControlLayout(listOf(button("menu", setOf(PadInput.BACK, PadInput.START), 0.5f))))
        start()
        // The pause button opens the Pause tab and hides the touch controls while the menu is up.
        floating(R.string.port_menu_title).performClick(); compose.waitForIdle()
        assertTab("Pause")
        assertEquals(View.GONE, touches().visibility)
        back()
        // The gear button opens straight onto the Controls tab.
        floating(R.string.ingame_title).performClick(); compose.waitForIdle()
        assertTab("Controls")
        back()
        overlay.openMenu(); compose.waitForIdle()   // Back with the menu closed
        assertTab("Pause")
        back()
        // Select followed by Start opens the menu at Pause.
        padKey(KeyEvent.KEYCODE_BUTTON_SELECT); padKey(KeyEvent.KEYCODE_BUTTON_START)
        assertTab("Pause")
        back()
        // Touching that element also opens the Pause tab.
        touch(touches(), MotionEvent.ACTION_DOWN, 0.5f, 0.5f); compose.waitForIdle()
        assertTab("Pause")
        // With pause on menus the engine holds the game paused while the menu is open.
        idle(2_500); ticks(2)
        // paused is set by FakeEngine's nativeSyncPause, so this reads the last pause state the
        // overlay asked for.
        assertTrue(FakeEngine.paused)
        // Closing the menu clears the pause within two ticks.
        back(); ticks(2)
        assertFalse(FakeEngine.paused)
    }

    @Test
    fun padKeysNavigateTheMenuAndResumeCloses() {
        start()
        // After the combo opens Pause, R1 goes to Video. L1 twice wraps back past Pause to System,
        // the last tab, and R1 from System wraps to Pause.
        padKey(KeyEvent.KEYCODE_BUTTON_SELECT); padKey(KeyEvent.KEYCODE_BUTTON_START)
        padKey(KeyEvent.KEYCODE_BUTTON_R1); assertTab("Video")
        padKey(KeyEvent.KEYCODE_BUTTON_L1); padKey(KeyEvent.KEYCODE_BUTTON_L1); assertTab("System")
        padKey(KeyEvent.KEYCODE_BUTTON_R1); assertTab("Pause")
        // With a pad the first row (Resume) is selected: down to Volume, left lowers it a step.
        repeat(2) { padKey(KeyEvent.KEYCODE_DPAD_DOWN) }
        padKey(KeyEvent.KEYCODE_DPAD_LEFT)
        // The single left step lands on 90, which reached the engine through nativeSetVolume.
        assertEquals(90, FakeEngine.volume)
        repeat(2) { padKey(KeyEvent.KEYCODE_DPAD_UP) }
        // Two steps up return to Resume; A activates it and closes the menu.
        padKey(KeyEvent.KEYCODE_BUTTON_A)
        assertFalse(overlay.isMenuOpen)
        // The save lands later than the engine call, so load() is polled until it shows 90.
        waitFor("volume saved") { GameConfig.load().volume == 90 }
    }

    @Test
    fun pauseTabVibrationThenExitToLauncherInTwoTaps() {
        start()
        overlay.openMenu(); compose.waitForIdle()
        // The toggle sends vibration=false at once; the saved GameConfig catches up later.
        click("Vibration")
        assertEquals("false", FakeEngine.sent()["vibration"])
        waitFor("vibration saved") { !GameConfig.load().vibration }
        // Exit takes two taps: the first only offers Confirm exit, and the activity keeps running.
        rowButton("Exit to launcher", "Exit")
        assertFalse(activity.isFinishing)
        rowButton("Exit to launcher", "Confirm exit")
        // Confirming marks the session ENDED and sends swordman_freeze_replay=false before the
        // launcher starts.
        assertEquals(SessionState.State.ENDED, SessionState.read())
        assertEquals("false", FakeEngine.sent()["swordman_freeze_replay"])
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, next.component!!.className)
        // CLEAR_TOP makes the launcher come back by clearing the activities above an existing
        // instance in its task.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoTabSendsCvarsAndSavesMgrToml() {
        // Renderer xenos with the default present effect, which the menu shows as Bilinear.
        GameConfig.save(GameConfig(renderer = "xenos"))
        start()
        overlay.openMenu(); compose.waitForIdle()
        click("Video")
        // One + step from Bilinear picks AMD CAS, sent as present_effect=cas.
        step("Bilinear")
        assertEquals("cas", FakeEngine.sent()["present_effect"])
        waitFor("cas saved") { GameConfig.load().presentEffect == "cas" }
        // Without the engine the change is still saved for the next start.
        FakeEngine.present = false
        // With present false, each native call throws UnsatisfiedLinkError, so no new cvar is
        // recorded. sent() still ends at cas while the saved value moves on to fsr.
        step("AMD CAS")
        waitFor("fsr saved") { GameConfig.load().presentEffect == "fsr" }
        assertEquals("cas", FakeEngine.sent()["present_effect"])
    }

    @Test
    fun controlsTabAppliesAtOnceAndTheEditorReturnsToTheMenu() {
        start()
        floating(R.string.ingame_title).performClick(); compose.waitForIdle()
        // One - step from 75% gives 70%, written to the prefs and to the live touch view without
        // leaving the menu.
        step("75%", "-")   // opacity
        assertEquals(0.7f, LauncherPrefs(app).touchOpacity)
        assertEquals(0.7f, touches().globalOpacity)
        // The editor opens over the menu; Save closes it and returns to the Controls tab.
        rowButton("Edit on-screen controls", "Open")
        compose.onNodeWithText("Layout editor").assertExists()
        click("Save")
        compose.onNodeWithText("Layout editor").assertDoesNotExist()
        assertTab("Controls")
    }

    @Test
    fun systemTabExportsLogsSetsVerboseLogAndCapturesFrames() {
        start()
        overlay.openMenu(); compose.waitForIdle()
        click("System")
        rowButton("Export logs", "Go")
        // The log text goes to Download/ through MediaStore, and its name replaces "Exporting…".
        waitFor("export") { compose.onAllNodes(hasText("Exporting…")).fetchSemanticsNodes().isEmpty() }
        // Exactly one MediaStore insert is expected, and its DISPLAY_NAME is the name the row then
        // shows under Download/.
        val name = shadowOf(app.contentResolver).insertStatements.single().contentValues
            .getAsString(MediaStore.Downloads.DISPLAY_NAME)
        compose.onNodeWithText("Download/$name").assertExists()
        click("Verbose log")
        // Verbose log sends log_level=debug to the engine before the save.
        assertEquals("debug", FakeEngine.sent()["log_level"])
        waitFor("verbose saved") { GameConfig.load().verboseLog }
        rowButton("Capture frames", "Go")
        // Capture frames writes capture.req containing 2 and closes the menu.
        assertEquals("2", appFile("capture.req").readText())
        assertFalse(overlay.isMenuOpen)
    }

    @Test
    fun renderSelfTestRunsOnceAtATime() {
        start()
        // Hands the activity a SurfaceView as SDL's surface before the self-test is started.
        sdlSurface(SurfaceView(activity))
        overlay.openMenu(); compose.waitForIdle()
        click("System")
        rowButton("Rendering self-test", "Go")
        assertFalse(overlay.isMenuOpen)
        assertTrue(ShadowToast.showedToast("Self-test started"))
        overlay.openMenu(); compose.waitForIdle()
        click("System")
        rowButton("Rendering self-test", "Go")
        // A second start while the first is running is refused, and the menu shows
        // menu_selftest_refused.
        compose.onNodeWithText(activity.getString(R.string.menu_selftest_refused)).assertExists()
        back()
        // The result file is polled every 500 ms. Once it is there, present_effect has been set
        // back to bilinear.
        waitFor("selftest.txt", stepMs = 500) { appFile("logs/selftest.txt").isFile }
        assertTrue(appFile("logs/selftest.txt").readText().contains("resultado"))
        assertEquals("bilinear", FakeEngine.sent()["present_effect"])
    }
}
