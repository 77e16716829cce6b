package com.calrelix.zandatsu.ui.screens

import android.app.Application
import android.os.Looper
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
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.controls.ControlLayoutStore
import com.calrelix.zandatsu.controls.GameActions
import com.calrelix.zandatsu.controls.LayoutKind
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.ButtonBadge
import com.calrelix.zandatsu.data.ControlStyle
import com.calrelix.zandatsu.data.Directional
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.data.TouchMode
import com.calrelix.zandatsu.ui.LauncherViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// No size qualifiers: with them, Robolectric never idles a dialog holding a text field
// (robolectric/robolectric#8460), and the reset dialog holds the profile name field.
/** The Controls tab (jobs 33, 35-38): what it writes for the game, through the view-model and the screen. */
@RunWith(RobolectricTestRunner::class)
class ControlsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun str(id: Int) = app.getString(id)

    private fun waitFor(what: String, ok: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The launcher on its Controls tab, past the first-run dialogs and with no update check. */
    private fun controlsTab(block: () -> Unit) {
        LauncherPrefs(app).apply {
            profileChosen = true; gpuNoticeShown = true; whatsNewSeen = "1.4.1"
            checkUpdatesOnStart = false; diagPromptNever = true
        }
        // AndroidViewModelFactory keeps the Application of its first use in a static; Robolectric
        // makes a new Application for each test, so the launcher's view-model would get an old one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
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
    fun touchPreferencesReachThePrefsTheGameReads() {
        val vm = LauncherViewModel(app)
        vm.changeTouchMode(TouchMode.OFF); vm.changeDirectional(Directional.DPAD)
        vm.changeControlStyle(ControlStyle.SCIFI); vm.changeButtonBadge(ButtonBadge.NINTENDO)
        vm.changeTouchOpacity(.4f); vm.changeTouchScale(1.3f); vm.changeTouchAutoSwitch(false)
        vm.changeBladeToggle(false); vm.changeInvertBladeSwipe(true); vm.changeStickSprint(true)
        vm.changeSprintToggle(true); vm.changeTouchCameraDelta(true); vm.changeTouchCameraSensitivity(2f)
        vm.changeTouchHaptics(false); vm.changePauseOnMenus(false); vm.changeHideOverlayButtons(true)
        // GameOverlay reads a LauncherPrefs of its own (the shared "swordman" file).
        val game = LauncherPrefs(app)
        assertEquals(TouchMode.OFF, game.touchMode); assertEquals(Directional.DPAD, game.directional)
        assertEquals(ControlStyle.SCIFI, game.controlStyle); assertEquals(ButtonBadge.NINTENDO, game.buttonBadge)
        assertEquals(.4f, game.touchOpacity); assertEquals(1.3f, game.touchScale)
        assertFalse(game.touchAutoSwitch); assertFalse(game.bladeToggle); assertTrue(game.invertBladeSwipe)
        assertTrue(game.stickSprint); assertTrue(game.sprintToggle); assertTrue(game.touchCameraDelta)
        assertEquals(2f, game.touchCameraSensitivity); assertFalse(game.touchHaptics)
        assertFalse(game.pauseOnMenus); assertTrue(game.hideOverlayButtons)
    }

    @Test
    fun resetLayoutFromTheControlsTab() {
        ControlLayoutStore.save(customLayout())
        ControlLayoutStore.save(GameActions.defaultMenuLayout().copy(elements = GameActions.defaultMenuLayout().elements.drop(1)))
        LauncherPrefs(app).apply { touchScale = 1.4f; touchOpacity = .3f }
        controlsTab {
            // The legend lists the first entry of controls_legend.
            val legend = app.resources.getStringArray(R.array.controls_legend)[0].substringBefore("|")
            compose.onNodeWithText(legend).performScrollTo()
            compose.onNodeWithText(str(R.string.ctl_opacity)).performScrollTo().performClick()
            compose.onNodeWithText(str(R.string.ctl_reset)).performClick()
            compose.waitForIdle()
        }
        assertFalse(AppPaths.controlsFile.exists()); assertFalse(AppPaths.controlsMenuFile.exists())
        assertEquals(GameActions.defaultLayout().elements, ControlLayoutStore.load(LayoutKind.GAMEPLAY).elements)
        assertEquals(1f, LauncherPrefs(app).touchScale); assertEquals(.7f, LauncherPrefs(app).touchOpacity)
    }

    @Test
    fun layoutProfilesSavedLoadedAndDeleted() {
        val custom = customLayout()
        ControlLayoutStore.save(custom)
        val file = File(app.filesDir, "controls/profiles/Pad 1_2.json")
        controlsTab {
            compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("Pad 1/2")
            compose.onNodeWithText(str(R.string.profiles_save)).performClick()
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
        assertEquals(emptyList<String>(), ControlLayoutStore.profiles())
    }

    @Test
    fun profileSavedFromTheResetDialogKeepsTheOthers() {
        ControlLayoutStore.save(customLayout())
        ControlLayoutStore.saveProfile("Old")
        controlsTab {
            compose.onNodeWithText(str(R.string.ctl_opacity)).performScrollTo().performClick()
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("New")
            compose.onNode(hasText(str(R.string.profiles_save)) and hasAnyAncestor(isDialog())).performClick()
            compose.waitForIdle()
        }
        assertEquals(listOf("New", "Old"), ControlLayoutStore.profiles().sorted())
    }

    @Test
    fun deadzoneAndRumbleGoToMgrToml() {
        val vm = LauncherViewModel(app)
        // The view-model's first load writes mgr.toml back; changes come after it, as on screen.
        waitFor("the first load") { AppPaths.userToml.isFile }
        vm.updateConfig { it.copy(deadzone = .25) }
        waitFor("the deadzone in mgr.toml") { GameConfig.load().deadzone == .25 }
        vm.updateConfig { it.copy(vibration = false) }
        waitFor("rumble off in mgr.toml") { GameConfig.load().let { !it.vibration && it.deadzone == .25 } }
    }
}
