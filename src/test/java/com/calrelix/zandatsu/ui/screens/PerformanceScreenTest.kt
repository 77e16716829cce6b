/*
 * Drives the launcher's Performance tab and its view-model, then checks each choice in the saved
 * config and in the raw keys read back from mgr.toml. Tests click a control or call vm.edit, wait
 * with saved until the config matches, and then compare file keys with key. The screen runs at
 * 822x1782 px, which is wider than 16:9, so widescreen can be offered; one test overrides this
 * with an exactly 16:9 size. Probe files written under the app dir and an added display mode set
 * up the blocked-renderer, guard-trip and 120 Hz cases. reopenPerformance makes the screen read
 * them again.
 */
package com.calrelix.zandatsu.ui.screens

import android.hardware.display.DisplayManager
import android.view.Display
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.FrameMode
import com.calrelix.zandatsu.data.InternalResolution
import com.calrelix.zandatsu.data.JobSerialGuard
import com.calrelix.zandatsu.data.ScreenInfo
import com.calrelix.zandatsu.data.TomlLite.Value
import com.calrelix.zandatsu.data.frameMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File

/** Jobs 25-32: each Performance control reaches mgr.toml, read back as the game reads it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi") // 822x1782 px: wider than 16:9, short side 822
class PerformanceScreenTest : ConfigScreenHarness() {

    // ---- Through the screen: what it offers ----------------------------------------------------

    @Test
    fun rendererChoiceAndRenutBlocker() = launcher(R.string.tab_performance) { vm ->
        shown(str(R.string.renderer_experimental)) // no validated GPU here: offered as experimental
        // Picking ReNut sets both the renderer name and useRenut.
        click(R.string.renderer_renut)
        saved { it.renderer == "renut" && it.useRenut }
        assertEquals(Value.Str("renut"), key("swordman_renderer"))
        shown(str(R.string.renut_preset_ultra_desc)) // the ReNut page
        click(R.string.renderer_xenos)
        saved { it.renderer == "xenos" && !it.useRenut }
        // A failed probe for this driver takes the renderer off the page and says why.
        File(AppPaths.appDir, "renut_support.txt").writeText("no\nshaderInt64\n")
        // The probe file is only read once the screen opens again.
        reopenPerformance()
        // The reason names the feature from the probe file's second line.
        shown(str(R.string.renut_blocked, str(R.string.renut_block_missing, "shaderInt64")))
        compose.onAllNodes(hasText(str(R.string.renderer_renut))).assertCountEquals(0)
        // Once blocked, a direct edit to renut is kept as the choice, but useRenut stays false and
        // the file still gets xenos.
        vm.edit { it.copy(renderer = "renut") }
        saved { it.renderer == "renut" && !it.useRenut }
        assertEquals(Value.Str("xenos"), key("swordman_renderer"))
    }

    @Test
    fun aspectWidescreenOnlyWithRenutOnAWideScreen() = launcher(R.string.tab_performance) {
        click(R.string.aspect_stretch)
        saved { it.aspect == "stretch" }
        // Stretch is written as letterboxing off.
        assertEquals(Value.Bool(false), key("present_letterbox"))
        // Xenos: the switch is there, off and disabled, with the reason.
        widescreen().assertIsOff().assertIsNotEnabled()
        shown(str(R.string.aspect_ws_needs_renut))
        click(R.string.renderer_renut)
        saved { it.useRenut }
        // Under ReNut the same switch becomes enabled.
        widescreen().assertIsEnabled().performClick()
        saved { it.aspect == "widescreen" && it.effectiveAspect == "widescreen" }
        assertEquals(Value.Str("widescreen"), key("swordman_aspect"))
        // Turning widescreen off returns the aspect to original, not to the stretch chosen
        // earlier.
        widescreen().assertIsOn().performClick()
        saved { it.aspect == "original" }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi") // exactly 16:9
    fun noWidescreenOnA16x9Screen() = launcher(R.string.tab_performance) { vm ->
        vm.edit { it.copy(renderer = "renut") }
        reopenPerformance()
        widescreen().assertIsOff().assertIsNotEnabled()
        shown(str(R.string.aspect_ws_screen_169))
        // An edit straight to widescreen is kept as the choice, but effectiveAspect falls back to
        // original on this screen, and that is what the file gets.
        vm.edit { it.copy(aspect = "widescreen") }
        saved { it.aspect == "widescreen" && it.useRenut && it.effectiveAspect == "original" }
        assertEquals(Value.Str("original"), key("swordman_aspect"))
    }

    @Test
    fun fpsMeterAndFrameRateWith120OnlyOnA120HzDisplay() = launcher(R.string.tab_performance) {
        click(R.string.fps_meter_simple)
        saved { it.fpsLevel == 1 }
        click(R.string.fps_meter_full)
        saved { it.fpsLevel == 2 }
        click(R.string.perf_fps_30_hack)
        saved { it.frameMode == FrameMode.FPS30 }
        // The 30 FPS hack is written as a frameskip of 1.
        assertEquals(Value.Num(1), key("dbz3_frameskip"))
        // A 60 Hz display offers no 120 and says how fast it is.
        compose.onAllNodes(hasText(str(R.string.perf_fps_120_interp))).assertCountEquals(0)
        // The message gives the display's current refresh rate, 60.
        shown(str(R.string.perf_fps_120_unavailable, 60))
        val d = app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        val cur = d.mode
        // This adds a second mode beside the current one, with the same size, the next mode id and
        // 120 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, cur,
            Display.Mode(cur.modeId + 1, cur.physicalWidth, cur.physicalHeight, 120f))
        reopenPerformance()
        click(R.string.perf_fps_120_interp)
        saved { it.frameMode == FrameMode.FPS120_INTERP && it.frameInterpolation }
        assertEquals(Value.Bool(true), key("dbz3_frame_interpolation"))
        // The 60 FPS choice is found by its literal label, not by a string resource.
        click("60 FPS")
        saved { it.frameMode == FrameMode.FPS60 && !it.frameInterpolation }
    }

    @Test
    fun cpuJobSerialAfterAGuardTrip() {
        // Written before launch, so the guard trip is already there when the launcher reads the
        // config.
        File(AppPaths.appDir, "job_serial_off.txt").writeText("guest memory fault\n")
        launcher(R.string.tab_performance) {
            // The choice stays on, the game gets it off, the switch shows it off with the reason.
            saved { it.jobSerial }
            assertEquals(Value.Bool(false), key("swordman_job_serial"))
            shown(str(R.string.cpu_serial_off))
            cpuSerial().assertIsOff().performClick()
            // Turning the switch on clears the trip at once; the file write comes later, hence the
            // wait below.
            assertFalse(JobSerialGuard.tripped())
            waitFor("job serial on in mgr.toml") { key("swordman_job_serial") == Value.Bool(true) }
            cpuSerial().assertIsOn().performClick()
            saved { !it.jobSerial }
            assertEquals(Value.Bool(false), key("swordman_job_serial"))
        }
    }

    // ---- Through the view-model, as the screen's controls call it ---------------------------

    @Test
    fun internalResolutionPerRendererAndScreenResolution() {
        val vm = viewModel()
        // With resolutionScreen false the chosen height is kept as is and does not follow the
        // screen.
        vm.edit { it.copy(resolution = InternalResolution.P540, resolutionScreen = false) }
        saved { it.resolution == InternalResolution.P540 }
        vm.edit { it.copy(renderer = "renut") }
        vm.edit { it.copy(resolution = InternalResolution.P2160, resolutionScreen = false) }
        saved { it.resolution == InternalResolution.P2160 && it.useRenut }
        // Under ReNut the 2160 choice is written as the handheld render height.
        assertEquals(Value.Num(2160), key("sa2_render_height_handheld"))
        // 540 is shorter than the 822 px short side, and the match comes out as 1080.
        vm.edit { it.copy(resolution = ScreenInfo.matchedResolution(), resolutionScreen = true) }
        // 822 px on the short side: the first height that covers it.
        saved { it.resolutionScreen && it.resolution == InternalResolution.P1080 }
        vm.edit { it.copy(resolution = InternalResolution.P360, resolutionScreen = false) }
        saved { !it.resolutionScreen && it.resolution == InternalResolution.P360 }
    }

    /**
     * The widescreen label takes an argument, so it is formatted with an empty one and cut before
     * " (" to leave the text switchBy matches.
     */
    private fun widescreen() = switchBy(str(R.string.aspect_widescreen, "").substringBefore(" ("))
    private fun cpuSerial() = switchBy(str(R.string.cpu_serial))
}
