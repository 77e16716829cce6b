/*
 * Runs the launcher's Settings sub-screen under Robolectric and checks the backup folder, backups
 * and restores of saves, the app language, the theme and the update choice. setUp writes
 * preferences so no first-run prompt appears, installs the test document provider over a picked
 * folder in the cache and creates its backups subfolder. chooseFolder answers the folder picker by
 * hand with that tree, after which exports land as zip files in folder. slot builds a save
 * directory under the app dir; exports read from it and restores overwrite it. Language changes
 * are applied by setting Robolectric qualifiers and recreating the activity, the part the system
 * would play.
 */
package com.calrelix.zandatsu.ui.screens

import android.app.ActivityManager
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.VmKit.Docs
import com.calrelix.zandatsu.VmKit.newProcess
import com.calrelix.zandatsu.data.AppLanguage
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.DarkMode
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.data.ThemeMode
import com.calrelix.zandatsu.ui.LauncherViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** Jobs 54-57 and 59 on the Settings sub-screen (More > Settings) of the launcher. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * The empty rule attaches to each activity the tests launch or recreate.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var folder: File

    @Before
    fun setUp() {
        // diagPromptNever is set as well, so no diagnostics prompt covers the Settings screen.
        LauncherPrefs(app).apply { gpuNoticeShown = true; checkUpdatesOnStart = false; diagPromptNever = true }
        newProcess()
        // backups is the subfolder that chooseFolder hands back as a document tree.
        Docs.install(File(app.cacheDir, "picked"))
        folder = File(app.cacheDir, "picked/backups").apply { mkdirs() }
    }

    /**
     * mkdirs lets callers write a save file straight away. The zip entries below show that only
     * the slot name and SaveData part of this path end up in a backup.
     */
    private fun slot(name: String) = File(AppPaths.appDir, "mgr/$name/4B4E080A/00000001/SaveData").apply { mkdirs() }

    /**
     * Navigates by English labels, so the launcher must start in English.
     */
    private fun openSettings(): ActivityScenario<LauncherActivity> {
        val s = ActivityScenario.launch(LauncherActivity::class.java)
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.waitForIdle()
        return s
    }

    /**
     * Substring matching lets a message be found by its start, such as the backup name prefix.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The folder picker answers with the tree of [folder]. */
    private fun chooseFolder(s: ActivityScenario<LauncherActivity>) {
        val tree = Docs.tree("backups")
        compose.onNodeWithText("Choose folder").performScrollTo().performClick()
        s.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        compose.waitForIdle()
    }

    @Test
    fun chooseFolderAndExport() {
        openSettings().use { s ->
            assertTrue(shown("Choose a folder to keep your backups in."))
            chooseFolder(s)
            // The picked tree is kept as a uri string under "tree" in the save_manager
            // preferences.
            val tree = app.getSharedPreferences("save_manager", Context.MODE_PRIVATE).getString("tree", null)
            assertEquals(Docs.AUTHORITY, android.net.Uri.parse(tree).authority)
            // Exactly one persisted grant must exist, and it must cover both read and write on
            // that tree.
            val grant = app.contentResolver.persistedUriPermissions.single()
            assertEquals(tree, grant.uri.toString())
            assertTrue(grant.isReadPermission && grant.isWritePermission)
            assertFalse(shown("Choose a folder to keep your backups in."))

            // No saves yet: the code's warning, nothing written.
            compose.onNodeWithText("Back up now").performScrollTo().performClick()
            // With no slot yet, backing up only shows the warning and the folder stays empty.
            compose.waitUntil(10_000) { shown("There are no saves to back up yet.") }
            assertTrue(folder.list()!!.isEmpty())

            slot("slot0").resolve("save.bin").writeText("s0")
            compose.onNodeWithText("Back up now").performScrollTo().performClick()
            compose.waitUntil(10_000) { shown("Backup saved: Zandatsu-saves-") }
            val zip = folder.listFiles()!!.single()
            assertTrue(shown("Backup saved: ${zip.name}"))
            // The zip holds a text file plus each slot's SaveData files, named relative to the
            // save root.
            ZipFile(zip).use { z -> assertEquals(setOf("zandatsu_saves.txt", "slot0/SaveData/save.bin"), z.entries().toList().map { it.name }.toSet()) }
            // The list refreshes with the new backup.
            compose.waitUntil(10_000) { shown(zip.name) && !shown("No backups yet.") }
        }
    }

    @Test
    fun listAndRestore() {
        // Written before launch, so the first export captures "exported" and the later write marks
        // the newer state.
        slot("slot0").resolve("save.bin").writeText("exported")
        openSettings().use { s ->
            chooseFolder(s)
            compose.onNodeWithText("Back up now").performScrollTo().performClick()
            compose.waitUntil(10_000) { shown("Backup saved:") }
            val exported = folder.listFiles()!!.single().name
            slot("slot0").resolve("save.bin").writeText("played since")

            // Refused while the game's process runs.
            val am = shadowOf(app.getSystemService(ActivityManager::class.java))
            // A running process named after the package with ":game" stands for the game; pid 4343
            // is arbitrary.
            am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:game", 4343, arrayOf())))
            compose.onNodeWithText("Restore").performScrollTo().performClick()
            // The first Restore opens a confirmation, and its own Restore button is told apart by
            // its dialog ancestor.
            compose.onNode(hasText("Restore") and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(10_000) { shown("Close the game before restoring a backup.") }
            // The refusal leaves the slot holding the newer save.
            assertEquals("played since", slot("slot0").resolve("save.bin").readText())

            // With the process list empty, the same restore goes through.
            am.setProcesses(emptyList())
            compose.onNodeWithText("Restore").performScrollTo().performClick()
            assertTrue(shown("Restore $exported?"))
            compose.onNode(hasText("Restore") and hasAnyAncestor(isDialog())).performClick()
            // The slot holds one file, so one file is restored.
            compose.waitUntil(10_000) { shown("Restored 1 files") }
            assertEquals("exported", slot("slot0").resolve("save.bin").readText())
            // The saves it replaced were kept first as an automatic backup, listed beside the folder's.
            val auto = File(AppPaths.internalDir, "save_backups").listFiles()!!.single()
            assertTrue(auto.name.startsWith("auto-"))
            compose.waitUntil(10_000) { shown("Automatic backup") }
            assertTrue(shown(exported))
        }
    }

    @Test
    fun portugueseShowsTheLauncherInPortugueseAndSystemBringsEnglishBack() {
        // Android puts the app's language into its configuration and recreates the activity;
        // under Robolectric the test does both.
        fun applied(s: ActivityScenario<LauncherActivity>) {
            // The tags AppCompat stored become a Robolectric qualifier. An empty tag list, meaning
            // follow the system, maps to en-rUS so English resources load again.
            RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags().ifEmpty { "en-rUS" })
            s.recreate()
            compose.waitForIdle()
        }
        openSettings().use { s ->
            compose.onNodeWithText("PT").performScrollTo().performClick()
            applied(s)
            assertTrue(shown("Idioma") && shown("Mais") && shown("Ajustes") && !shown("Language"))
            // After the switch the labels are Portuguese, so the system button is found by its
            // Portuguese text next to PT.
            compose.onNode(hasText("Sistema") and hasAnySibling(hasText("PT"))).performScrollTo().performClick()
            applied(s)
            assertTrue(shown("Language") && shown("More") && !shown("Idioma"))
        }
    }

    @Test
    fun themeDarkLanguageAndUpdates() {
        openSettings().use { s ->
            var vm: LauncherViewModel? = null
            s.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
            compose.onNodeWithText("Material You").performScrollTo().performClick()
            // Requiring a click action picks the Light choice over other text that says Light.
            compose.onNode(hasText("Light") and hasClickAction()).performScrollTo().performClick()
            compose.onNodeWithText("PT").performScrollTo().performClick()
            // The switch is matched as a sibling of either the label itself or a node that holds
            // the label, so either layout is found.
            compose.onNode(isToggleable() and hasAnySibling(hasAnyDescendant(hasText("Check for updates on start")) or hasText("Check for updates on start")))
                .performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals(ThemeMode.MATERIAL_YOU, vm!!.themeMode)
            assertEquals(DarkMode.LIGHT, vm!!.darkMode)
            // PT is stored as the per-app locale tag "pt", not in launcher preferences.
            assertEquals("pt", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        }
        val prefs = LauncherPrefs(app)
        assertEquals(ThemeMode.MATERIAL_YOU, prefs.themeMode)
        assertEquals(DarkMode.LIGHT, prefs.darkMode)
        // setUp left the update check off, so the single click turned it on.
        assertTrue(prefs.checkUpdatesOnStart)
        // A new start reads them back, the language from the per-app locales (AppCompat asks the
        // system's LocaleManager through a running activity).
        ActivityScenario.launch(LauncherActivity::class.java).use { s ->
            s.onActivity {
                val again = ViewModelProvider(it)[LauncherViewModel::class.java]
                assertEquals(ThemeMode.MATERIAL_YOU, again.themeMode)
                assertEquals(DarkMode.LIGHT, again.darkMode)
                // The language comes back from the per-app locales, not from LauncherPrefs.
                assertEquals(AppLanguage.PORTUGUESE, again.appLanguage)
            }
        }
    }
}
