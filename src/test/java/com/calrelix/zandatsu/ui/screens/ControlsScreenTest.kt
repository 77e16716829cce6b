/*
 * Exercises the Controls tab through the launcher's UI and checks what it leaves on disk and in
 * prefs for the game. controlsTab clears the first-run dialogs and update check, resets state with
 * newProcess, launches the activity and taps Controls before running the test body. Assertions
 * after the body run once the scenario is closed. customLayout moves and hides one element, so a
 * reset or a profile load can be seen in the stored layout.
 */
package com.calrelix.zandatsu.ui.screens

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit.newProcess
import com.calrelix.zandatsu.controls.ControlLayoutStore
import com.calrelix.zandatsu.controls.GameActions
import com.calrelix.zandatsu.controls.LayoutKind
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.LauncherPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

// No size qualifiers: with them, Robolectric never idles a dialog holding a text field
// (robolectric/robolectric#8460), and the reset dialog holds the profile name field.
/** The Controls tab (jobs 35-37): what it writes for the game, through the screen. */
@RunWith(RobolectricTestRunner::class)
class ControlsScreenTest {
    /**
     * An empty rule lets ActivityScenario launch the activity while the test still queries its
     * Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun str(id: Int) = app.getString(id)

    /** The launcher on its Controls tab, past the first-run dialogs and with no update check. */
    private fun controlsTab(block: () -> Unit) {
        LauncherPrefs(app).apply {
            profileChosen = true; gpuNoticeShown = true; whatsNewSeen = "1.4.1"
            checkUpdatesOnStart = false; diagPromptNever = true
        }
        // Run after the prefs are written and before the activity starts.
        newProcess()
        ActivityScenario.launch(LauncherActivity::class.java).use {
            compose.onNode(hasText(str(R.string.tab_controls)) and hasClickAction()).performClick()
            compose.waitForIdle()
            block()
        }
    }

    /** A gameplay layout that differs from the default: "light" moved and hidden. */
    private fun customLayout() = GameActions.defaultLayout().let { l ->
        l.copy(elements = l.elements.map { if (it.id == "light") it.copy(x = .4f, visible = false) else it })
    }

    @Test
    fun resetLayoutFromTheControlsTab() {
        // Gameplay and menu layouts and both touch prefs are all set away from their defaults, so
        // the reset below must restore each one.
        ControlLayoutStore.save(customLayout())
        ControlLayoutStore.save(GameActions.defaultMenuLayout().copy(elements = GameActions.defaultMenuLayout().elements.drop(1)))
        LauncherPrefs(app).apply { touchScale = 1.4f; touchOpacity = .3f }
        controlsTab {
            // The legend lists the first entry of controls_legend.
            val legend = app.resources.getStringArray(R.array.controls_legend)[0].substringBefore("|")
            compose.onNodeWithText(legend).performScrollTo()
            compose.onNodeWithText(str(R.string.ctl_opacity)).performScrollTo().performClick()
            // Confirms the reset in the dialog that the ctl_opacity tap opened.
            compose.onNodeWithText(str(R.string.ctl_reset)).performClick()
            compose.waitForIdle()
        }
        // A reset deletes both layout files rather than writing defaults; load then falls back to
        // the default layout.
        assertFalse(AppPaths.controlsFile.exists()); assertFalse(AppPaths.controlsMenuFile.exists())
        assertEquals(GameActions.defaultLayout().elements, ControlLayoutStore.load(LayoutKind.GAMEPLAY).elements)
        // After the reset the touch scale is 1 and the opacity .7.
        assertEquals(1f, LauncherPrefs(app).touchScale); assertEquals(.7f, LauncherPrefs(app).touchOpacity)
    }

    @Test
    fun layoutProfilesSavedLoadedAndDeleted() {
        val custom = customLayout()
        ControlLayoutStore.save(custom)
        // The typed name "Pad 1/2" is stored as "Pad 1_2.json": the slash becomes an underscore.
        val file = File(app.filesDir, "controls/profiles/Pad 1_2.json")
        controlsTab {
            compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("Pad 1/2")
            compose.onNodeWithText(str(R.string.profiles_save)).performClick()
            // Checked at once, without waiting, so the save must have written the file by the time
            // the click returns.
            assertTrue(file.isFile)
            // Another layout is stored; loading the profile brings the saved one back.
            ControlLayoutStore.save(GameActions.defaultLayout())
            compose.onNodeWithText(str(R.string.profiles_load)).performScrollTo().performClick()
            assertEquals(custom.elements, ControlLayoutStore.load(LayoutKind.GAMEPLAY).elements)
            // The row's delete button: the one button beside the name without a text.
            compose.onNode(hasAnySibling(hasText("Pad 1_2")) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
                and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
            compose.onNodeWithText("Pad 1_2").assertDoesNotExist()
        }
        assertFalse(file.exists())
        // Deleting the only profile leaves the profile list empty.
        assertEquals(emptyList<String>(), ControlLayoutStore.profiles())
    }

    @Test
    fun profileSavedFromTheResetDialogKeepsTheOthers() {
        ControlLayoutStore.save(customLayout())
        ControlLayoutStore.saveProfile("Old")
        controlsTab {
            compose.onNodeWithText(str(R.string.ctl_opacity)).performScrollTo().performClick()
            // Both matchers are limited to the dialog because the tab has its own name field and
            // Save button.
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("New")
            compose.onNode(hasText(str(R.string.profiles_save)) and hasAnyAncestor(isDialog())).performClick()
            compose.waitForIdle()
        }
        // Sorted so the check does not depend on the order profiles() returns.
        assertEquals(listOf("New", "Old"), ControlLayoutStore.profiles().sorted())
    }
}
