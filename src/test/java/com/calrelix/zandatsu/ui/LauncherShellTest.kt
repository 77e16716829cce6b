/*
 * Robolectric tests that launch LauncherActivity and drive its Compose navigation. They cover the
 * bottom bar in a tall portrait window, the rail in a wide landscape one, and the More
 * sub-screens. They also cover Back handling, the snackbar and busy bar, Home's driver warning and
 * the external link buttons. setUp sets up the driver fixtures and a new process, and marks
 * first-run prefs as done, so nothing covers the shell. Helpers find nodes by localized string,
 * and vmOf reaches the activity's LauncherViewModel to push state that is hard to produce
 * otherwise.
 */
package com.calrelix.zandatsu.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit.newProcess
import com.calrelix.zandatsu.drivers.DriverFixtures.deadApi
import com.calrelix.zandatsu.drivers.DriverFixtures.gpuName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** The launcher shell (jobs 8, 14, 16, 48, 63 of JOBS.md) through LauncherActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port")
class LauncherShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Formats a string resource with arguments, so lookups match the text the screens render.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @Before fun setUp() {
        deadApi()
        gpuName(null)
        newProcess()
        // First run done: no picker or dialogs over the shell.
        app.getSharedPreferences("swordman", Context.MODE_PRIVATE).edit().putBoolean("profile_chosen", true)
            .putBoolean("gpu_notice_shown", true).putString("whats_new_seen", "1.4.1").commit()
    }

    /**
     * Waiting for idle lets the first composition finish before any node is queried.
     */
    private fun launch() = ActivityScenario.launch(LauncherActivity::class.java).also { compose.waitForIdle() }
    /**
     * Matches on the Tab role as well as the text, so a heading with the same label is not taken
     * for the tab.
     */
    private fun tabItem(title: Int) = compose.onNode(hasText(s(title)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    private fun selected(title: Int) = compose.onNode(isSelected() and hasText(s(title))).assertExists()
    private fun shows(id: Int) = compose.onNodeWithText(s(id)).assertExists()
    /**
     * Scrolls first because the target can sit below the visible part of a scrolling screen.
     */
    private fun click(id: Int) = compose.onNodeWithText(s(id)).performScrollTo().performClick()
    private fun back(scenario: ActivityScenario<LauncherActivity>) {
        // Goes through the dispatcher so Compose back handlers run as they would on a real Back
        // press.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }
    private val mainTabs = listOf(LauncherTab.HOME, LauncherTab.PERFORMANCE, LauncherTab.DRIVERS, LauncherTab.CONTROLS, LauncherTab.MORE)

    @Test fun portraitBarEveryTabAndSubScreenBackSnackbarAndBusyBar() {
        launch().use { scenario ->
            val height = compose.onRoot().getUnclippedBoundsInRoot().bottom
            val mainScreens = mapOf(LauncherTab.HOME to R.string.start_game, LauncherTab.PERFORMANCE to R.string.settings_saved_note,
                LauncherTab.DRIVERS to R.string.drivers_device, LauncherTab.CONTROLS to R.string.settings_touch_sub,
                LauncherTab.MORE to R.string.more_settings_sub)
            for ((tab, marker) in mainScreens) {
                // The tab's top must lie in the lowest quarter of the root: with a root 891 dp
                // high, that means below 668.25 dp.
                assertTrue("$tab sits in the bottom bar", tabItem(tab.title).getUnclippedBoundsInRoot().top > height * 3 / 4)
                tabItem(tab.title).performClick()
                selected(tab.title); shows(marker)
                // HOME is the start tab, and Back there would close the activity, so the loop
                // skips Back for it.
                if (tab == LauncherTab.HOME) continue
                back(scenario)
                selected(R.string.tab_home); shows(R.string.start_game)
            }
            // Each sub-screen maps to the More row that opens it and a text to look for on it;
            // ACHIEVEMENTS uses its row label for both.
            val subScreens = mapOf(LauncherTab.DEBUG to (R.string.more_debug_sub to R.string.debug_logs_title),
                LauncherTab.SETTINGS to (R.string.more_settings_sub to R.string.settings_app),
                LauncherTab.ABOUT to (R.string.more_about_sub to R.string.about_whats_new),
                LauncherTab.ACHIEVEMENTS to (R.string.more_achievements_sub to R.string.more_achievements_sub))
            for ((tab, row) in subScreens) {
                tabItem(R.string.tab_more).performClick()
                click(row.first)
                // A sub-screen shows a back arrow described by nav_more, while the More tab stays
                // selected.
                compose.onNodeWithContentDescription(s(R.string.nav_more)).assertExists()
                selected(R.string.tab_more)
                shows(row.second)
                // ABOUT leaves through its own back arrow and the others through system Back, so
                // both ways out are checked.
                if (tab == LauncherTab.ABOUT) compose.onNodeWithContentDescription(s(R.string.nav_more)).performClick() else back(scenario)
                compose.onNodeWithContentDescription(s(R.string.nav_more)).assertDoesNotExist()
                // Back on the More list, where the debug row is visible again.
                shows(R.string.more_debug_sub)
            }

            val vm = vmOf(scenario)
            vm.message = UiMessage(R.string.msg_up_to_date)
            compose.waitForIdle()
            shows(R.string.msg_up_to_date)
            // busy has a private setter; the tasks that set it end too quickly to be seen on screen.
            val setBusy = LauncherViewModel::class.java.getDeclaredMethod("setBusy", Busy::class.java).apply { isAccessible = true }
            // Run on the activity's main thread; the busy bar joins the label and the file name
            // with " · ".
            scenario.onActivity { setBusy.invoke(vm, Busy(R.string.busy_verifying, "data000.cpk", 0.5f)) }
            compose.onNodeWithText(s(R.string.busy_verifying) + " · data000.cpk").assertExists()
            scenario.onActivity { setBusy.invoke(vm, null) }
            // substring = true matches the label with any suffix, so this proves no busy bar
            // remains.
            compose.onNodeWithText(s(R.string.busy_verifying), substring = true).assertDoesNotExist()

            // The open tab survives recreation; Back on HOME is left to the system.
            tabItem(R.string.tab_drivers).performClick()
            // recreate() destroys and rebuilds the activity; the selected tab must come back as
            // DRIVERS.
            scenario.recreate()
            compose.waitForIdle()
            selected(R.string.tab_drivers)
            // The first Back returns from DRIVERS to HOME; the second goes to the system and
            // finishes the activity.
            back(scenario)
            back(scenario)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    /**
     * Overrides the class-level qualifiers for this test only.
     */
    @Config(qualifiers = "w1280dp-h800dp-land")
    @Test fun wideLandscapeRailAndHomeSummaryTilesOpenTheirTabs() {
        launch().use { scenario ->
            val items = mainTabs.map { tabItem(it.title).getUnclippedBoundsInRoot() }
            // All tab items share one left edge under 200 dp, which marks a vertical rail rather
            // than a bottom bar.
            assertTrue("a rail: one column at the left", items.all { it.left == items[0].left && it.left.value < 200f })
            // Five distinct tops show that the tabs are stacked rather than laid out in one row.
            assertEquals(mainTabs.size, items.map { it.top }.distinct().size)

            // Home's summary tiles open their tabs, with a Back to HOME between the two tiles.
            click(R.string.sum_profile)
            selected(R.string.tab_performance); shows(R.string.settings_saved_note)
            back(scenario)
            click(R.string.sum_driver)
            selected(R.string.tab_drivers); shows(R.string.drivers_device)
        }
    }

    @Test fun turnipWarningButtonGoesToDrivers() {
        // Adreno 650 on its system driver: Renut lacks shaderInt64, so Home shows the banner.
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        // The SoC values are set before launch, so Home decides its driver warning from them.
        ShadowBuild.setSystemOnChipModel("SM8250")
        launch().use {
            click(R.string.install_turnip_driver)
            selected(R.string.tab_drivers); shows(R.string.drivers_device)
        }
    }

    @Test fun communityAndAboutLinksSendViewIntentsWithTheirAddresses() {
        launch().use { scenario ->
            fun opens(label: String, url: String) {
                // onNodeWithText needs exactly one match, so each label must be unique on the
                // screen that is shown.
                compose.onNodeWithText(label).performScrollTo().performClick()
                scenario.onActivity {
                    // nextStartedActivity removes the intent it returns, so each call sees only
                    // the link just clicked.
                    val sent = shadowOf(it).nextStartedActivity
                    assertEquals(Intent.ACTION_VIEW, sent.action)
                    assertEquals(url, sent.dataString)
                }
            }
            opens("GitHub", "https://code.example/launcher")
            opens("YouTube", "https://video.example/channel")
            opens("Ko-fi", "https://donate.example/launcher")
            opens("Discord", "https://chat.example/invite")
            // The same labels on the About screen open different addresses from those on Home.
            tabItem(R.string.tab_more).performClick()
            click(R.string.more_about_sub)
            opens("GitHub", "https://github.com/exampledev/Zandatsu")
            opens("Discord", "https://discord.gg/exampleinvite")
            opens("Youtube", "https://www.youtube.com/@exampledev")
            opens("Ko-fi", "https://ko-fi.com/exampledev")
            opens(s(R.string.about_project_repo), "https://github.com/exampleauthor/rexglue-sdk")
        }
    }

    private fun vmOf(scenario: ActivityScenario<LauncherActivity>): LauncherViewModel {
        lateinit var vm: LauncherViewModel
        // Read inside onActivity on the main thread; the provider returns the instance the
        // activity's screens use.
        scenario.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
        return vm
    }
}
