/*
 * Drives the launcher's start-up through a real LauncherActivity under Robolectric. It covers app
 * init and crash logging, loading and migrating mgr.toml, the first-run profile picker, the GPU
 * notice and the what's-new dialog. Each test begins in setUp, which sends network calls to a port
 * where nothing answers, clears the GPU name and resets the view-model factory. firstRunDone then
 * seeds the preferences that decide which first-run dialogs appear. launch starts the activity,
 * and vmOf returns the same LauncherViewModel the activity holds, so tests can wait on its state
 * and compare it with the files on disk.
 */
package com.calrelix.zandatsu

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.VmKit.newProcess
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.GraphicsPreset
import com.calrelix.zandatsu.data.ScreenInfo
import com.calrelix.zandatsu.data.RenutPreset
import com.calrelix.zandatsu.data.chosenRenutPreset
import com.calrelix.zandatsu.data.matchingPreset
import com.calrelix.zandatsu.data.withRenutPreset
import com.calrelix.zandatsu.drivers.DriverFixtures.deadApi
import com.calrelix.zandatsu.drivers.DriverFixtures.gpuName
import com.calrelix.zandatsu.ui.LauncherViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** Jobs 1-7 of the launcher's start (JOBS.md), each from the start, through LauncherActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port")
class LauncherActivityTest {
    /**
     * An empty rule starts no activity of its own; each test launches one through
     * ActivityScenario, and the rule works on the Compose content of whichever activity is
     * showing.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so it is read on every use; Robolectric makes a new SwordManApp for each test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<SwordManApp>()
    /**
     * The same preferences file the app reads; the keys used below (profile_chosen,
     * gpu_notice_shown, whats_new_seen, turnip_notice_shown, low_audio_migrated) must match the
     * app's own.
     */
    private val prefs get() = app.getSharedPreferences("swordman", Context.MODE_PRIVATE)
    /**
     * Resolves a string resource with its format arguments, so matchers follow the app's texts;
     * s(R.string.whats_new_title, "1.4.1") gives the formatted dialog title.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @Before fun setUp() {
        // The launch update check and the driver list go to a local port where nothing answers.
        deadApi()
        // A new process: no GPU name read yet.
        gpuName(null)
        // Runs last in setUp, so view-models built in this test get this test's Application and
        // not one kept from an earlier test.
        newProcess()
    }

    /**
     * The defaults mark every first-run step done, so only the flags passed as false bring their
     * dialog up. whats_new_seen is written only when whatsNew is true; false leaves the key
     * absent. commit() writes synchronously, so the values are in place before launch reads them.
     */
    private fun firstRunDone(profile: Boolean = true, gpuNotice: Boolean = true, whatsNew: Boolean = true) {
        prefs.edit().putBoolean("profile_chosen", profile).putBoolean("gpu_notice_shown", gpuNotice)
            .apply { if (whatsNew) putString("whats_new_seen", "1.4.1") }.commit()
    }

    /**
     * Waits for idle so the first composition exists before any assertion. Callers close the
     * scenario themselves, through use or close.
     */
    private fun launch() = ActivityScenario.launch(LauncherActivity::class.java).also { compose.waitForIdle() }

    private fun vmOf(scenario: ActivityScenario<LauncherActivity>): LauncherViewModel {
        lateinit var vm: LauncherViewModel
        // onActivity runs the block on the main thread before returning, so vm is set by then.
        // ViewModelProvider with the activity as owner returns the instance the activity already
        // holds.
        scenario.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
        return vm
    }

    /**
     * Only nodes under a dialog window match, so a button text that also appears on the screen
     * behind the dialog is not taken.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun selectedTab(title: Int) = compose.onNode(isSelected() and hasText(s(title))).assertExists()
    /**
     * Scrolls to and clicks each text in turn, for paths through nested menus such as More, then
     * About, then an entry.
     */
    private fun open(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
    /**
     * Also matching Role.Tab picks the tab itself and not a heading with the same title.
     */
    private fun tab(title: Int) = compose.onNode(hasText(s(title)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    @Test fun appInitSetsPathsLogsTheProcessAndWritesCrashesBeforeThePriorHandler() {
        assertEquals(app.getExternalFilesDir(null), AppPaths.appDir)
        assertTrue(ScreenInfo.long >= ScreenInfo.short && ScreenInfo.short > 0)
        // The log is written off the main thread, so the start line is polled for and not read
        // once.
        waitFor("the start line in logs/app.log") { AppPaths.appLog.isFile && AppPaths.appLog.readText().contains(" app [app] ") }

        // The installed handler is restored in finally, so later tests keep it even if this one
        // fails.
        val installed = Thread.getDefaultUncaughtExceptionHandler()
        var logAtHandOff: String? = null
        try {
            // This handler acts as the prior one: app.onCreate() on the next line installs the
            // app's handler over it. The app's handler must write the [crash] line before it hands
            // off, because this handler only takes a snapshot of the log at that moment.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> logAtHandOff = AppPaths.appLog.readText() }
            app.onCreate()
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom-42"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed)
        }
        val log = logAtHandOff ?: error("the prior handler was not called")
        assertTrue(log, log.lines().any { it.contains("[crash]") && it.contains("boom-42") })
    }

    @Test fun launcherStartLoadsMigratesAndSavesConfigChecksFilesAndDriversAndReloadsOnResume() {
        firstRunDone()
        // Sets a chip so the launcher's GPU check has a known device; these are the same values
        // the GPU notice test uses.
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        ShadowBuild.setSystemOnChipModel("SM8250")
        // A folder under driversDir that holds a .so is listed as an installed driver named after
        // the folder, here "mine".
        File(AppPaths.driversDir, "mine").mkdirs()
        File(AppPaths.driversDir, "mine/libvulkan_freedreno.so").writeText("so")
        // An older mgr.toml with the LOW preset in its form before low audio.
        GameConfig.save(GameConfig().withRenutPreset(RenutPreset.LOW).copy(audioLittleCores = false))

        val scenario = launch()
        val vm = vmOf(scenario)
        // Loading, migrating and saving the config, the install check and the driver list finish
        // at different times. Waiting on all four keeps the assertions below from racing any one
        // of them.
        waitFor("mgr.toml saved back, the install check and the driver list") {
            vm.config.audioLittleCores && GameConfig.load().audioLittleCores && vm.install != null && vm.installedDrivers.isNotEmpty()
        }
        // The migration turns on low audio but keeps the config recognised as the LOW preset, and
        // it sets low_audio_migrated so it runs only once.
        assertEquals(RenutPreset.LOW, GameConfig.load().chosenRenutPreset())
        assertEquals(GameConfig.load(), vm.config)
        assertTrue(prefs.getBoolean("low_audio_migrated", false))
        assertEquals("mine", vm.installedDrivers.single().name)

        // The game writes mgr.toml; back in the launcher, onResume reads it again.
        GameConfig.save(vm.config.copy(renderer = "xenos"))
        // Moving from RESUMED to STARTED pauses the activity, and moving back to RESUMED runs
        // onResume, which reloads mgr.toml.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the reload after the game") { vm.config.renderer == "xenos" }
        scenario.close()
    }

    @Test fun firstRunProfilePickerAppliesThePresetAndDoesNotComeBack() {
        // Both the picker and what's new are due. The assertions below show that picking a profile
        // also settles what's new, so neither dialog returns.
        firstRunDone(profile = false, whatsNew = false)
        val scenario = launch()
        val vm = vmOf(scenario)
        waitFor("the first save of mgr.toml") { AppPaths.userToml.isFile }
        compose.onNodeWithText(s(R.string.profile_apply_suggestion)).assertExists()
        open(s(R.string.profile_browse))
        // Browsing and picking the minimum card writes that preset to mgr.toml and sets
        // profile_chosen.
        open(s(R.string.preset_minimum))

        waitFor("the preset in mgr.toml") { GameConfig.load().matchingPreset() == GraphicsPreset.MINIMUM }
        assertTrue(prefs.getBoolean("profile_chosen", false))
        assertEquals("1.4.1", prefs.getString("whats_new_seen", null))
        assertTrue(!vm.needsProfile && !vm.showWhatsNew)
        compose.onNodeWithText(s(R.string.profile_pick_title)).assertDoesNotExist()
        // On a Renut config a card applies the Renut preset of its tier.
        vm.updateConfig { it.copy(renderer = "renut") }
        vm.chooseProfile(1)
        assertEquals(RenutPreset.LOW, vm.config.chosenRenutPreset())
        scenario.close()

        // A new launch reads the stored flags, so neither the suggestion nor the what's-new title
        // shows again.
        launch().use {
            compose.onNodeWithText(s(R.string.profile_apply_suggestion)).assertDoesNotExist()
            compose.onNodeWithText(s(R.string.whats_new_title, "1.4.1")).assertDoesNotExist()
        }
    }

    @Test fun gpuNoticeFollowsTheGpuGoesWhereItsButtonsSayAndReopensFromAboutAndDebug() {
        firstRunDone(gpuNotice = false)
        // Adreno 650 (SM8250): its system driver lacks what Renut needs; the suggested profile is Balanced.
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        ShadowBuild.setSystemOnChipModel("SM8250")
        launch().use {
            // substring is needed because the notice line sits inside a longer text.
            compose.onNodeWithText(s(R.string.gpu_notice_need_driver, "Adreno 650", "Turnip Orvik T19"), substring = true)
                .assertExists()
            compose.onNodeWithText(s(R.string.gpu_notice_profile, s(R.string.preset_balanced)), substring = true)
                .assertExists()
            // The drivers button closes the notice, selects the Drivers tab and stores both notice
            // flags.
            inDialog(s(R.string.gpu_notice_to_drivers)).performClick()
            compose.onNodeWithText(s(R.string.gpu_notice_title)).assertDoesNotExist()
            selectedTab(R.string.tab_drivers)
            assertTrue(prefs.getBoolean("gpu_notice_shown", false) && prefs.getBoolean("turnip_notice_shown", false))

            tab(R.string.tab_more)
            open(s(R.string.more_about_sub), s(R.string.about_gpu_notice))
            // Reopened from About, the notice's performance button selects the Performance tab.
            inDialog(s(R.string.gpu_notice_to_perf)).performClick()
            compose.onNodeWithText(s(R.string.gpu_notice_title)).assertDoesNotExist()
            selectedTab(R.string.tab_performance)

            tab(R.string.tab_more)
            open(s(R.string.more_debug_sub), s(R.string.action_open_gpu_notice))
            // Reopened from Debug, OK only closes the dialog, so the debug logs screen stays
            // visible.
            inDialog(s(R.string.gpu_notice_ok)).performClick()
            compose.onNodeWithText(s(R.string.gpu_notice_title)).assertDoesNotExist()
            compose.onNodeWithText(s(R.string.debug_logs_title)).assertExists()
        }
        // gpu_notice_shown is now stored, so a new launch does not show the notice.
        launch().use { compose.onNodeWithText(s(R.string.gpu_notice_title)).assertDoesNotExist() }
    }

    @Test fun whatsNewDismissalIsRememberedAndAboutReopensIt() {
        firstRunDone(whatsNew = false)
        val title = s(R.string.whats_new_title, "1.4.1")
        launch().use {
            compose.onNodeWithText(title).assertExists()
            inDialog(s(R.string.whats_new_ok)).performClick()
            compose.onNodeWithText(title).assertDoesNotExist()
        }
        // Dismissing the dialog stores the shown title's version as seen.
        assertEquals("1.4.1", prefs.getString("whats_new_seen", null))
        launch().use {
            compose.onNodeWithText(title).assertDoesNotExist()
            tab(R.string.tab_more)
            // Reopened by hand from About, the dialog shows its known-issues section, and OK
            // closes it as before.
            open(s(R.string.more_about_sub), s(R.string.about_whats_new))
            compose.onNodeWithText(s(R.string.whats_new_known_title)).assertExists()
            inDialog(s(R.string.whats_new_ok)).performClick()
            compose.onNodeWithText(title).assertDoesNotExist()
        }
    }
}
