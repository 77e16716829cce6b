/*
 * Tests the full-screen touch-layout editor and ControlLayoutStore, which the game loads layouts
 * from. The first test drives ControlsEditorActivity with synthetic touches on its
 * TouchControlsView and with Compose clicks, then reads the saved files back through
 * ControlLayoutStore.load. The other two cover the JSON round trip with defaults and clamping, and
 * loading with version migration or a fallback to the GameActions defaults. Touch points are
 * fractions of the view, so they follow the landscape size set in @Config.
 */
package com.calrelix.zandatsu.controls

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.controls.PadInput.A
import com.calrelix.zandatsu.controls.PadInput.B
import com.calrelix.zandatsu.controls.PadInput.LB
import com.calrelix.zandatsu.controls.PadInput.X
import com.calrelix.zandatsu.controls.PadInput.Y
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.game.TouchControlsView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The full-screen layout editor (job 34) and the layout store the game loads from. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land-xhdpi")
class ControlsEditorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun str(id: Int) = app.getString(id)

    /**
     * Searches the view tree depth first and returns the first TouchControlsView found, or null if
     * there is none.
     */
    private fun find(v: View): TouchControlsView? =
        v as? TouchControlsView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }

    /** A finger pressed on the canvas at [from], moved to [to] and lifted (fractions of the view). */
    private fun drag(v: TouchControlsView, from: Pair<Float, Float>, to: Pair<Float, Float>) {
        compose.waitForIdle()   // the view takes the editor's layout when Compose has applied it
        // One timestamp serves as both down and event time for all three events. Fractions are
        // scaled by the view's size: .8f on a view 1000 px wide lands at x = 800.
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, p: Pair<Float, Float>) =
            MotionEvent.obtain(t, t, action, p.first * v.width, p.second * v.height, 0)
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, from))
        // The move reaches the target in one event; with from equal to to, the three events amount
        // to a tap.
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, to))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, to))
        compose.waitForIdle()
    }

    private fun addFromMenu(item: String) {
        // The helpers label can appear more than once, so the first match opens the menu; the item
        // is scrolled into view before it is clicked.
        compose.onAllNodesWithText(str(R.string.editor_helpers))[0].performClick()
        compose.onNodeWithText(item).performScrollTo().performClick()
    }

    @Test
    fun editorEditsAndSavesTheLayoutTheGameLoads() {
        ActivityScenario.launch(ControlsEditorActivity::class.java).use { sc ->
            compose.waitForIdle()
            lateinit var view: TouchControlsView
            // The view is inside the activity's window and is not a Compose node, so touches are
            // sent to it directly.
            sc.onActivity { view = find(it.window.decorView)!! }
            // GAMEPLAY: "light" dragged away, then the default layout back; switching kind stores it.
            drag(view, .8f to .7f, .5f to .5f)
            compose.onNodeWithText(str(R.string.reset)).performClick()
            compose.onNodeWithText(str(R.string.settings_touch_layout_menu)).performClick()
            // MENU: START moved and resized, B hidden.
            drag(view, .62f to .09f, .5f to .3f)
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
            // A tap at (.94, .6) selects B, and the clickable control next to the "B" text then
            // hides it.
            drag(view, .94f to .6f, .94f to .6f)
            compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("B")))[0].performClick()
            // A helper, a pad button, a combo macro (X+Y, then A) and a sequence macro of two steps.
            addFromMenu(str(R.string.helper_dodge))
            addFromMenu("LB")
            addFromMenu(str(R.string.editor_macro))
            compose.onNodeWithText(str(R.string.input_jump)).performScrollTo().performClick()
            // Moves the clock on before the second macro is added; the test expects two separate
            // macro_ elements.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
            addFromMenu(str(R.string.editor_macro))
            // Turns the second macro into a sequence, and "+" adds a step; the result is two steps
            // of 3 frames, X+Y then none, not looping.
            compose.onNodeWithText(str(R.string.editor_sequence_help)).performClick()
            compose.onNodeWithText("+").performScrollTo().performClick()
            // The save label ends in a bullet at this point, so the match has to include it.
            compose.onNodeWithText(str(R.string.save) + " •").performClick()
            compose.waitForIdle()
        }
        assertTrue(AppPaths.controlsFile.isFile)
        assertEquals(GameActions.defaultLayout().elements, ControlLayoutStore.load(LayoutKind.GAMEPLAY).elements)
        assertTrue(AppPaths.controlsMenuFile.isFile)
        val menu = ControlLayoutStore.load(LayoutKind.MENU).elements
        val byId = menu.associateBy { it.id }
        // Tolerances absorb rounding from pixels back to fractions and dp: .01 for position, .5
        // for size.
        byId.getValue("m_start").let {
            assertEquals(.5f, it.x, .01f); assertEquals(.3f, it.y, .01f); assertEquals(100f, it.sizeDp, .5f)
        }
        assertFalse(byId.getValue("m_b").visible)
        assertEquals(GameActions.DODGE, byId.getValue("dodge").action)
        // The pad button's id has a varying suffix after pad_lb_, and single also checks that only
        // one was added.
        assertEquals(ControlAction.Press(setOf(LB)), menu.single { it.id.startsWith("pad_lb_") }.action)
        val macros = menu.filter { it.id.startsWith("macro_") }.map { it.action }
        assertEquals(2, macros.size)
        assertTrue(ControlAction.Press(setOf(X, Y, A)) in macros)
        assertTrue(ControlAction.Sequence(listOf(MacroStep(setOf(X, Y), 3), MacroStep(emptySet(), 3)), false) in macros)
    }

    @Test
    fun layoutJsonRoundTripAndMacroSteps() {
        // A looping sequence with a 600-frame step, the upper frame limit, must come back
        // unchanged.
        val seq = ControlElement("macro_1", ElementKind.BUTTON,
            ControlAction.Sequence(listOf(MacroStep(setOf(X, A), 4), MacroStep(emptySet(), 600)), true),
            ControlIcon.MACRO, "M1", .3f, .4f, 52f, .5f, false)
        val full = GameActions.defaultFullLayout()
        val layout = full.copy(elements = full.elements + seq)
        // Goes through a JSON string and back, as a file would, not through the object alone.
        val back = ControlLayoutStore.fromJson(JSONObject(ControlLayoutStore.toJson(layout).toString()))
        assertEquals(layout.elements, back.elements)
        assertEquals(2, back.version)

        // Unknown names and out-of-range values; frames default to 2 and clamp to 1..600.
        val odd = ControlLayoutStore.fromJson(JSONObject("""{"elements":[
            {"id":"e","kind":"WHEEL","icon":"NOPE","x":1.5,"y":-1,"size":5,"opacity":0,
             "action":{"type":"sequence","steps":[{"inputs":["A","TURBO"]},{"inputs":[],"frames":0},{"frames":9999}]}},
            {"id":"p","action":{"inputs":["B"]}}]}"""))
        // Without a version key the layout reads as version 1.
        assertEquals(1, odd.version)
        val (e, p) = odd.elements
        // Unknown enum names fall back: kind WHEEL gives BUTTON and icon NOPE gives MACRO.
        assertEquals(ElementKind.BUTTON, e.kind); assertEquals(ControlIcon.MACRO, e.icon)
        // Values are clamped: x 1.5 becomes 1, y -1 becomes 0, size 5 becomes 28, opacity 0
        // becomes .05.
        assertEquals(listOf(1f, 0f, 28f, .05f), listOf(e.x, e.y, e.sizeDp, e.opacity))
        // TURBO is dropped from the inputs; missing frames become 2, 0 becomes 1, 9999 becomes
        // 600; a missing loop flag reads as false.
        assertEquals(ControlAction.Sequence(listOf(MacroStep(setOf(A), 2), MacroStep(emptySet(), 1),
            MacroStep(emptySet(), 600)), false), e.action)
        // An action without a type reads as Press, and the missing fields default to (.5, .5), 60
        // dp, opacity 1 and visible.
        assertEquals(ControlAction.Press(setOf(B)), p.action)
        assertEquals(listOf(.5f, .5f, 60f, 1f), listOf(p.x, p.y, p.sizeDp, p.opacity))
        assertTrue(p.visible)
    }

    @Test
    fun storeLoadMigratesOrFallsBackToDefaults() {
        // A version 1 layout with the blade still on LB: gameplay migrates it, the menu falls back.
        val v1 = GameActions.defaultLayout().let { l ->
            l.copy(version = 1, elements = l.elements.map {
                // Puts the blade on LB with label LB, the version 1 form that loading has to
                // migrate.
                if (it.id == "blade") it.copy(action = ControlAction.Press(setOf(LB)), label = "LB") else it
            })
        }
        AppPaths.controlsFile.parentFile!!.mkdirs()
        AppPaths.controlsFile.writeText(ControlLayoutStore.toJson(v1).toString())
        AppPaths.controlsMenuFile.writeText(ControlLayoutStore.toJson(v1).toString())
        // Corrupt JSON in the full-layout file makes LayoutKind.FULL load its defaults.
        AppPaths.controlsMapFile.writeText("{not json")
        val game = ControlLayoutStore.load(LayoutKind.GAMEPLAY)
        assertEquals(2, game.version)
        assertEquals(ControlAction.Press(GameActions.BLADE), game.elements.single { it.id == "blade" }.action)
        assertEquals("LT", game.elements.single { it.id == "blade" }.label)
        // The same version 1 content in the menu file is not migrated; the menu falls back to its
        // defaults.
        assertEquals(GameActions.defaultMenuLayout(), ControlLayoutStore.load(LayoutKind.MENU))
        assertEquals(GameActions.defaultFullLayout(), ControlLayoutStore.load(LayoutKind.FULL))
        // An empty version 2 layout also gives the defaults.
        AppPaths.controlsFile.writeText("""{"version":2,"elements":[]}""")
        assertEquals(GameActions.defaultLayout(), ControlLayoutStore.load(LayoutKind.GAMEPLAY))
    }
}
