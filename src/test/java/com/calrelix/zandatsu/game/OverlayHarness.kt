/*
 * Base for Robolectric tests of GameOverlay. Each test starts with FakeEngine reset. start() then
 * builds a ComponentActivity, creates and resumes an overlay on it, and waits for Compose to
 * settle. Tests touch views at fractions of their size, send pad keys through AutoPilot and the
 * overlay's handlers, and step the input thread with ticks(). Results are read by reflection from
 * static maps in SDLControllerManager keyed by PAD_ID. end() tears the overlay down and clears
 * SDLActivity's static surface, so nothing carries into the next test.
 */
package com.calrelix.zandatsu.game

import android.app.Application
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.libsdl.app.SDLActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * GameOverlay on an activity, created and resumed as GameActivity does once SDL is up, with the
 * engine answered by [FakeEngine]. Reads what reached the SDL stand-in's virtual pad.
 */
abstract class OverlayHarness {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var activity: ComponentActivity
    protected lateinit var overlay: GameOverlay

    @Before fun freshProcess() = FakeEngine.reset()

    @After fun end() {
        // Guarded because a test that never calls start() leaves overlay uninitialized; pause is
        // sent before destroy, as in the activity lifecycle.
        if (::overlay.isInitialized) { overlay.onPause(); overlay.onDestroy() }
        // mSurface is static, so a surface set by one test would still be there in the next unless
        // cleared.
        sdlSurface(null)
    }

    protected fun start() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        overlay = GameOverlay(activity).also { it.onCreate(); it.onResume() }
        compose.waitForIdle()
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * span.
     */
    protected fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs [n] ticks of the input engine (16 ms each) and what they post to the main thread. */
    protected fun ticks(n: Int) = repeat(n) {
        // Advancing 16 ms makes the engine's next scheduled tick due before its thread is drained.
        idle(16)
        // The input thread is found by name among all live threads because the harness holds no
        // reference to it; runCatching swallows an exception if the thread quits between the
        // filter and the idle.
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
            .filter { it.name == "SwordManInput" && it.isAlive }
            .forEach { runCatching { shadowOf(it.looper).idle() } }
        // Runs at once what the input thread posted back to the main thread while it was drained.
        idle(0)
    }

    protected fun content(): List<View> =
        activity.findViewById<ViewGroup>(android.R.id.content).let { g -> (0 until g.childCount).map(g::getChildAt) }
    /**
     * single() fails the test unless exactly one TouchControlsView is present.
     */
    protected fun touches() = content().filterIsInstance<TouchControlsView>().single()
    protected fun floating(desc: Int) =
        content().filterIsInstance<ImageView>().single { it.contentDescription == activity.getString(desc) }

    protected fun touch(v: View, action: Int, fx: Float, fy: Float) {
        val t = SystemClock.uptimeMillis()
        // Coordinates are fractions of the view's size, so fx 0.5 and fy 0.5 on a 200 by 100 view
        // land at (100, 50); down time and event time are the same uptime.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, fx * v.width, fy * v.height, 0))
    }

    /** A physical pad key as GameActivity.dispatchKeyEvent passes it on. */
    protected fun padKey(code: Int, action: Int = KeyEvent.ACTION_DOWN) {
        // The same event object goes to all three receivers in this order, then Compose settles so
        // that menu changes can be asserted.
        val ev = KeyEvent(action, code)
        AutoPilot.onKeyEvent(ev)
        overlay.onPhysicalInput(ev)
        overlay.onMenuKeyEvent(ev)
        compose.waitForIdle()
    }

    protected fun sdlSurface(v: SurfaceView?) =
        SDLActivity::class.java.getDeclaredField("mSurface").apply { isAccessible = true }.set(null, v)

    protected fun appFile(path: String) = File(com.calrelix.zandatsu.data.AppPaths.appDir, path)

    private fun sdl(field: String): Map<*, *> = Class.forName("org.libsdl.app.SDLControllerManager")
        .getDeclaredField(field).apply { isAccessible = true }.get(null) as Map<*, *>
    /** Key codes the virtual pad holds down in SDL, and its axes. */
    protected fun padDown(): Set<*> = sdl("sPadDown")[PAD_ID] as Set<*>? ?: emptySet<Int>()
    /**
     * padDown and padAxes both read private static maps; a pad with no entry under PAD_ID yet
     * gives an empty set or map instead of null.
     */
    protected fun padAxes(): Map<*, *> = sdl("sAxes")[PAD_ID] as Map<*, *>? ?: emptyMap<Int, Float>()

    companion object { const val PAD_ID = 1145438209 }
}
