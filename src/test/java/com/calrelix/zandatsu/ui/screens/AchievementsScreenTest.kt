package com.calrelix.zandatsu.ui.screens

import android.app.Application
import androidx.compose.ui.test.assertHeightIsAtLeast
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.VmKit.newProcess
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.ui.LauncherViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.TimeZone

/**
 * Job 58 on the achievements sub-screen (More > Achievements): the list merged from the
 * achievement data and the unlock files, the unlock times, the filters, secrets, refresh; and what
 * it shows without the game or without the engine's achievement reader.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp-port") // tall enough for the whole list to be laid out
class AchievementsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val zone = TimeZone.getDefault()

    /** FILETIME (100 ns since 1601) of a Unix time in ms. */
    private fun filetime(ms: Long) = ms * 10000 + 116444736000000000L
    private val t1 = 1742580240000L // 2025-03-21 18:04 UTC
    private val t2 = 1745000000000L

    @Before
    fun setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        LauncherPrefs(app).apply { gpuNoticeShown = true; checkUpdatesOnStart = false; diagPromptNever = true }
        newProcess()
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /** The imported game's xex (a stand-in file: nothing here checks its content). */
    private fun xex() = AppPaths.xexFile.apply { parentFile!!.mkdirs(); writeText("xex") }

    /** The achievement data as the engine's reader left it in the cache on an earlier start (English). */
    private fun cachedMetadata(xex: File) {
        AppPaths.cacheDir.mkdirs()
        File(AppPaths.cacheDir, "achievements_1_${xex.length()}_${xex.lastModified()}.json").writeText("""[
            {"id":1,"label":"First Blood","desc":"Won a fight","unachieved":"Win your first fight","score":10,"flags":8},
            {"id":2,"label":"Hidden One","desc":"The secret","unachieved":"","score":20,"flags":0},
            {"id":3,"label":"Collector","desc":"Collected","unachieved":"Collect","score":30,"flags":8},
            {"id":4,"label":"Late","desc":"Done late","unachieved":"Do it late","score":40,"flags":8}]""")
    }

    private fun unlocks(dir: File, text: String) =
        File(dir, "achievements/4B4E080A.toml").apply { parentFile!!.mkdirs(); writeText(text) }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Titles of the achievement cards, top to bottom. */
    private fun titles() = listOf("First Blood", "Hidden One", "Secret achievement", "Collector", "Late")
        .flatMap { t -> compose.onAllNodesWithText(t).fetchSemanticsNodes().map { it.boundsInRoot.top to t } }
        .sortedBy { it.first }.map { it.second }

    private fun openAchievements(): ActivityScenario<LauncherActivity> {
        val s = ActivityScenario.launch(LauncherActivity::class.java)
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Achievements").performClick()
        compose.waitForIdle()
        return s
    }

    @Test
    fun mergedListFiltersSecretsAndRefresh() {
        cachedMetadata(xex())
        // The unlock file and its two fallbacks: a timestamp, a bare list, the latest time winning.
        val main = unlocks(File(AppPaths.appDir, "mgr"), "unlocked_1_filetime = ${filetime(t1)}\nunlocked_4_filetime = ${filetime(t1 - 5000)}\n")
        unlocks(AppPaths.gameDir, "unlocked = [3]\n")
        unlocks(AppPaths.appDir, "unlocked_4_filetime = ${filetime(t2)}\nunlocked_9x_filetime = 5\n")

        openAchievements().use { s ->
            compose.waitUntil(10_000) { shown("3 of 4 unlocked · 80 / 100 G") }
            var vm: LauncherViewModel? = null
            s.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
            val items = vm!!.achievements!!.items.associateBy { it.id }
            assertEquals(t1, items[1]!!.unlockedAtMs)
            assertEquals(t2, items[4]!!.unlockedAtMs)
            assertTrue(items[3]!!.unlocked && items[3]!!.unlockedAtMs == null)
            assertTrue(shown("Unlocked 21/03/2025 18:04"))

            // All: unlocked first, then by id; the locked secret stays hidden.
            assertEquals(listOf("First Blood", "Collector", "Late", "Secret achievement"), titles())
            assertTrue(shown("Keep playing to reveal it."))
            compose.onNode(hasContentDescription("Show or hide secret achievements")).performClick()
            assertEquals(listOf("First Blood", "Collector", "Late", "Hidden One"), titles())
            assertTrue(shown("The secret"))
            compose.onNode(hasContentDescription("Show or hide secret achievements")).performClick()

            compose.onNodeWithText("Unlocked (3)").performClick()
            assertEquals(listOf("Late", "First Blood", "Collector"), titles())
            compose.onNodeWithText("Locked (1)").performClick()
            assertEquals(listOf("Secret achievement"), titles())

            // Refresh reads the unlock file again.
            main.appendText("unlocked_2_filetime = ${filetime(t2 + 60000)}\n")
            compose.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("Show or hide secret achievements"))).onLast().performClick()
            compose.waitUntil(10_000) { shown("4 of 4 unlocked · 100 / 100 G") }
            assertTrue(shown("No achievements match this filter."))
            compose.onNodeWithText("All (4)").performClick()
            assertEquals(listOf("First Blood", "Hidden One", "Collector", "Late"), titles())
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured with real fonts, as on a phone
    fun bothIconButtonsBesideTheChipsCanBeTappedOnAPhone() {
        cachedMetadata(xex())
        openAchievements().use {
            compose.waitUntil(10_000) { shown("0 of 4 unlocked") }
            val toggle = compose.onNode(hasContentDescription("Show or hide secret achievements"))
            val refresh = compose.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("Show or hide secret achievements"))).onLast()
            listOf(toggle, refresh).forEach { it.assertIsDisplayed().assertWidthIsAtLeast(40.dp).assertHeightIsAtLeast(40.dp) }
        }
    }

    @Test
    fun withoutGameOrReader() {
        unlocks(File(AppPaths.appDir, "mgr"), "unlocked_1_filetime = ${filetime(t1)}\n")
        openAchievements().use {
            compose.waitUntil(10_000) { shown("Import the game to see its achievements.") }
            // The game imported, the engine's reader absent and nothing cached: the code's empty state.
            xex()
            compose.onNode(hasContentDescription("More")).performClick()
            compose.onNodeWithText("Achievements").performClick()
            compose.waitUntil(10_000) { shown("No achievements found.") }
            assertFalse(shown("Import the game"))
        }
    }
}
