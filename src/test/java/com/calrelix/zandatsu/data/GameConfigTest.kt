package com.calrelix.zandatsu.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules under the Performance and Debug settings: mgr.toml, presets, frame modes, the job-serial guard. */
@RunWith(RobolectricTestRunner::class)
class GameConfigTest {

    @Test
    fun tomlRoundTripKeepsEverySettingAndTheUsersOtherLines() {
        val file = AppPaths.userToml
        file.writeText("user_key = \"keep # me\"\nswordman_volume = 90\n\n[hid]\nmode = 2\n")
        // Every field that load reads back, away from its default (glowOff and psFp16 are never read).
        val cfg = GameConfig(
            resolution = InternalResolution.P1080, presentEffect = "cas", fsrQuality = "performance",
            fsrSharpness = 0.75, casSharpness = 0.5, fxaa = "fxaa_extreme", anisotropic = 4,
            frameRate = 120, frameInterpolation = true, glowBlur = true, shadows = false, fxLow = true,
            showFps = true, fpsDetail = "simple", aspect = "stretch", jobSerial = false, volume = 35,
            vibration = false, deadzone = 0.25, verboseLog = true, perfLogging = false, directResolve = 0,
            directResolveFast = false, rtDirect = false, specShaders = false, clearTo1x = false,
            intoTexture = false, postLite = false, renderer = "renut", renutShadows = false,
            renutBloom = true, renutPreset = "HIGH", renutLazyMips = true, renutShadow1x = true,
            audioLittleCores = true, zerofgMode = "zero",
        )
        GameConfig.save(cfg)
        assertEquals(cfg, GameConfig.load())
        val toml = TomlLite.read(file)
        assertEquals(TomlLite.Value.Str("keep # me"), toml["user_key"])
        assertEquals(TomlLite.Value.Num(2), toml["hid_mode"])
        assertEquals(TomlLite.Value.Num(35), toml["swordman_volume"])
        // A string with line breaks is written as one entry and read back whole.
        TomlLite.merge(file, mapOf("user_note" to "line 1\r\nline 2"))
        assertEquals(TomlLite.Value.Str("line 1\r\nline 2"), TomlLite.read(file)["user_note"])
        // What the game reads beside the fields: Renut's anisotropic level, the pixel shaders it skips.
        assertEquals(TomlLite.Value.Str("8x"), toml["renut_anisotropic_filtering"])
        assertEquals(TomlLite.Value.Str(GameConfig.MGR_SCREEN_SHADOW_PS + "," + GameConfig.MGR_HEAVY_FX_PS), toml["swordman_skip_ps"])
        // The Xenos choice comes back from scale and percent, the 30 fps mode from the frameskip.
        val xenos = GameConfig(renderer = "xenos", resolution = InternalResolution.P360, frameRate = 30)
        GameConfig.save(xenos)
        assertEquals(xenos, GameConfig.load())
    }

    @Test
    fun presetMatchesUntilAManualChange() {
        val fast = GameConfig(frameRate = 120, frameInterpolation = true, fxaa = "fxaa")
        for (p in GraphicsPreset.entries) {
            val c = fast.withPreset(p)
            assertEquals(p, c.matchingPreset())
            // Only the 30 fps presets change the rate; the others keep 120.
            assertEquals(if (c.frameRate == 30) FrameMode.FPS30 else FrameMode.FPS120_INTERP, c.frameMode)
        }
        val high = GameConfig().withPreset(GraphicsPreset.HIGH)
        assertNull(high.copy(anisotropic = 2).matchingPreset())
        assertNull(high.copy(glowBlur = true, glowOff = false).matchingPreset())
        assertNull(high.copy(fxLow = true).matchingPreset())
        assertEquals(GraphicsPreset.HIGH, high.withFrameMode(FrameMode.FPS60).matchingPreset())

        for (p in RenutPreset.entries)
            assertEquals(p, GameConfig().withRenutPreset(p).chosenRenutPreset())
        val low = GameConfig().withRenutPreset(RenutPreset.LOW)
        assertNull(low.copy(renutBloom = false).chosenRenutPreset())
        assertNull(low.copy(resolution = InternalResolution.P720).chosenRenutPreset())
        // Values that only happen to match a preset are not the chosen one.
        assertEquals(RenutPreset.LOW, low.copy(renutPreset = "").matchingRenutPreset())
        assertNull(low.copy(renutPreset = "").chosenRenutPreset())
    }

    @Test
    fun presetSpecsGoFromLightestToHeaviestOnTheirOwnPagesResolutions() {
        val xenos = GraphicsPreset.entries.map { GameConfig().withPreset(it) }
        assertTrue(xenos.all { it.resolution in XENOS_RESOLUTIONS })
        assertEquals(xenos.map { it.resolution }.sorted(), xenos.map { it.resolution })
        assertEquals(xenos.map { it.anisotropic }.sorted(), xenos.map { it.anisotropic })
        // A 30 fps preset drops interpolation; the heavier ones run at least 60.
        assertEquals(listOf(30, 30, 60, 60, 60), xenos.map { it.frameRate })
        assertTrue(GameConfig(frameInterpolation = true).withPreset(GraphicsPreset.MINIMUM).let { !it.frameInterpolation })

        val renut = RenutPreset.entries.map { GameConfig(resolutionScreen = true).withRenutPreset(it) }
        assertTrue(renut.all { it.resolution in RENUT_RESOLUTIONS && !it.resolutionScreen })
        assertEquals(renut.map { it.resolution }.sorted(), renut.map { it.resolution })
        assertEquals(renut.map { it.anisotropic }.sorted(), renut.map { it.anisotropic })
        assertEquals(RenutPreset.entries.map { it.name }, renut.map { it.renutPreset })
        // The view-model's one-time LOW migration turns on low audio and expects LOW to keep matching.
        assertEquals(RenutPreset.LOW, renut[1].copy(audioLittleCores = true).chosenRenutPreset())
    }

    @Test
    fun frameModeCvarsAgreeWithMgrToml() {
        for (m in FrameMode.entries) {
            val c = GameConfig().withFrameMode(m)
            assertEquals(m, c.frameMode)
            val toml = c.toToml()
            for ((k, v) in m.cvars()) assertEquals(k, toml.getValue(k).toString(), v)
            assertTrue(m.outputHz >= m.fps)
        }
        assertEquals(FrameMode.FPS60, GameConfig(frameRate = 45).frameMode)
        assertEquals(FrameMode.FPS120_INTERP, GameConfig(frameRate = 144).frameMode)
    }

    @Test
    fun jobSerialGuardTripsOnceOnAFaultWithJobSerialOn() {
        val log = AppPaths.lastRunLog.apply { parentFile!!.mkdirs() }
        val marker = File(AppPaths.appDir, "job_serial_off.txt")
        log.writeText("boot\nE FATAL guest memory fault at 0x8201A0\ncpu: job serial ligado\n")
        assertTrue(JobSerialGuard.checkLastSession())
        assertTrue(JobSerialGuard.tripped())
        assertTrue(marker.readText(), marker.readText().startsWith("guest memory fault at 0x8201A0"))
        assertFalse(GameConfig().effectiveJobSerial)
        assertEquals(false, GameConfig().toToml()["swordman_job_serial"])
        assertEquals(true, GameConfig().toToml()["swordman_job_serial_choice"])
        assertFalse(JobSerialGuard.checkLastSession())
        JobSerialGuard.reset()
        assertFalse(JobSerialGuard.tripped())
        // The same log is not scanned twice.
        assertFalse(JobSerialGuard.checkLastSession())
        // A fault without job serial on, or job serial on without a fault, trips nothing.
        log.writeText("FATAL guest memory fault at 0x0\n")
        assertFalse(JobSerialGuard.checkLastSession())
        log.writeText("job serial ligado\nclean exit\n")
        assertFalse(JobSerialGuard.checkLastSession())
        assertFalse(JobSerialGuard.tripped())
    }
}
