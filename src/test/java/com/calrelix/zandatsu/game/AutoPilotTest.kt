/*
 * Tests the AutoPilot broadcast receiver and its parsers on top of OverlayHarness. FakeEngine
 * shadows the engine so that frames, cvars and memory dumps can be set and read back. Each command
 * is sent as a broadcast with a "cmd" extra after DUMP is granted or denied, and the main looper
 * is idled before the assertions run. One test each covers recording, virtual-pad input, engine
 * commands and the pure parsing rules.
 */
package com.calrelix.zandatsu.game

import android.Manifest
import android.content.Intent
import android.view.KeyEvent
import android.view.SurfaceView
import com.calrelix.zandatsu.controls.MacroStep
import com.calrelix.zandatsu.controls.PadInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Job 88: the AutoPilot receiver that the overlay registers, and its command parser. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeEngine::class], instrumentedPackages = ["com.calrelix.zandatsu.game.NativeGameState"])
class AutoPilotTest : OverlayHarness() {

    /** As adb's shell sends it: a sender that holds DUMP. */
    private fun send(cmd: String, dump: Boolean = true) {
        // The permission is set on every send, since a grant or denial persists for later
        // broadcasts in the same test.
        if (dump) shadowOf(app).grantPermissions(Manifest.permission.DUMP) else shadowOf(app).denyPermissions(Manifest.permission.DUMP)
        app.sendBroadcast(Intent(AutoPilot.ACTION).putExtra("cmd", cmd))
        idle(0)
    }

    @Test
    fun recordingStartsWithTheFirstFramesAndWritesThePressedButtons() {
        start()
        send("rec-start")
        // GameActivity shows AutoPilot every key first.
        fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN) = AutoPilot.onKeyEvent(KeyEvent(action, code))
        // Sent before any frame exists, so it is not recorded.
        key(KeyEvent.KEYCODE_BUTTON_B)   // no frames yet: not recorded
        FakeEngine.frames = 31
        // This idle lets the recorder see the frames. The first wait counts only the 400 ms that
        // follow, not these 250.
        idle(250)
        idle(400); key(KeyEvent.KEYCODE_BUTTON_A)
        idle(500); key(KeyEvent.KEYCODE_DPAD_UP)
        // Key-up events add no step to the sequence.
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP)
        send("rec-stop")
        // Each step in the file is the milliseconds waited since the previous step, followed by
        // the pressed button's name.
        assertEquals("wait 400\npress A\nwait 500\npress UP\n", appFile("autoplay.seq").readText())
    }

    @Test
    fun pressSeqAndAxisReachTheVirtualPad() {
        start()
        // The virtual pad is not attached until this much time has passed, so presses sent earlier
        // could not reach it.
        idle(2_500)   // the pad attaches
        send("press b")
        ticks(1)
        assertTrue(KeyEvent.KEYCODE_BUTTON_B in padDown())
        ticks(7)
        // The press holds B for only a few ticks; by the eighth tick it has been released.
        assertFalse(KeyEvent.KEYCODE_BUTTON_B in padDown())
        // A step holding X and Y for 20, then an empty step of 5.
        send("seq X+Y:20 -:5")
        ticks(2)
        assertTrue(padDown().containsAll(listOf(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y)))
        // The arguments are axis, value and duration. After the duration, the trigger axis returns
        // to -1, while stick axis 0 returns to 0.
        send("axis 5 1 100")   // right trigger, released to -1 after 100 ms
        assertEquals(1f, padAxes()[5])
        idle(100)
        assertEquals(-1f, padAxes()[5])
        send("axis 0 0.5 50")
        assertEquals(0.5f, padAxes()[0])
        idle(50)
        assertEquals(0f, padAxes()[0])
    }

    @Test
    fun cvarCaptureSelftestAndMemdumpCommands() {
        start()
        val cvars = FakeEngine.cvars.size
        // Sent without DUMP: neither the cvar nor the capture request may have any effect.
        send("cvar swordman_zerofg_mode zero", dump = false)   // another app, without DUMP: nothing
        send("capture", dump = false)
        assertEquals(cvars, FakeEngine.cvars.size)
        assertFalse(appFile("capture.req").exists())
        send("cvar swordman_zerofg_mode zero")
        assertEquals(mapOf("swordman_zerofg_mode" to "zero"), FakeEngine.cvars.last())
        send("capture")
        assertEquals("2", appFile("capture.req").readText())
        send("memdump fight1")
        assertEquals(listOf(appFile("logs/fight1.bin").absolutePath), FakeEngine.dumps)
        // A dump name that climbs out of logs/ is refused, so the dump list stays at one.
        send("memdump ../../escape")   // only inside logs/
        assertEquals(1, FakeEngine.dumps.size)
        // Selftest is given an SDL surface before the command is sent.
        sdlSurface(SurfaceView(activity))
        send("selftest")
        assertTrue(ShadowToast.showedToast("Self-test started"))
    }

    @Test
    fun commandParserRules() {
        // Parsing trims spaces and ignores case.
        assertEquals(PadInput.LB, AutoPilot.parse(" lb "))
        assertNull(AutoPilot.parse("Z"))
        // A bare button lasts 6, "-" is an empty step, and a step can hold several buttons. 9000
        // is capped to 600, 0 is raised to 1, and runs of spaces are ignored.
        assertEquals(listOf(MacroStep(setOf(PadInput.A), 6), MacroStep(emptySet(), 30),
            MacroStep(setOf(PadInput.LEFT, PadInput.B), 600), MacroStep(setOf(PadInput.X), 1)),
            AutoPilot.parseSequence("A -:30  LEFT+B:9000 x:0"))
        // One unknown token makes the whole sequence null, and so does a blank string.
        assertNull(AutoPilot.parseSequence("A Q:6"))
        assertNull(AutoPilot.parseSequence("  "))
        // SELECT maps to BACK, ENTER doubles as A, and L2 has no pad input.
        assertEquals(PadInput.BACK, AutoPilot.fromKeyCode(KeyEvent.KEYCODE_BUTTON_SELECT))
        assertEquals(PadInput.A, AutoPilot.fromKeyCode(KeyEvent.KEYCODE_ENTER))
        assertNull(AutoPilot.fromKeyCode(KeyEvent.KEYCODE_BUTTON_L2))
    }
}
