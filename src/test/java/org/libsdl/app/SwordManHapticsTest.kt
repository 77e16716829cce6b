package org.libsdl.app

import android.app.Application
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

/** Job 89: the haptics bridge routes the game's rumble on the handheld pad to the phone's vibrator. */
@RunWith(RobolectricTestRunner::class)
class SwordManHapticsTest {
    @Test
    fun handheldRumbleReachesThePhonesVibratorOnce() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Installed once, as SwordManPad.attach does, however often it is called.
        SwordManHaptics.install(app)
        val haptics = SDLControllerManager.mHapticHandler
        SwordManHaptics.install(app)
        assertSame(haptics, SDLControllerManager.mHapticHandler)
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

        // What SDL's native side calls for the game's rumble: the longer effect is held to 1 s.
        haptics.rumble(SwordManHaptics.HANDHELD_DEVICE_ID, 0.2f, 0.6f, 2500)
        assertTrue(vibrator.isVibrating)
        assertEquals(1000L, vibrator.milliseconds)
        // The same strengths again are not sent again, until stop.
        ShadowVibrator.reset()
        haptics.rumble(SwordManHaptics.HANDHELD_DEVICE_ID, 0.2f, 0.6f, 300)
        assertFalse(vibrator.isVibrating)
        haptics.stop(SwordManHaptics.HANDHELD_DEVICE_ID)
        assertTrue(vibrator.isCancelled)
        haptics.rumble(SwordManHaptics.HANDHELD_DEVICE_ID, 0.2f, 0.6f, 300)
        assertEquals(300L, vibrator.milliseconds)
        // Zero strength stops it; other devices go to SDL's own handler, which knows no such pad.
        haptics.run(SwordManHaptics.HANDHELD_DEVICE_ID, 0f, 100)
        assertTrue(vibrator.isCancelled)
        ShadowVibrator.reset()
        haptics.rumble(5, 1f, 1f, 100)
        assertFalse(vibrator.isVibrating)
    }
}
