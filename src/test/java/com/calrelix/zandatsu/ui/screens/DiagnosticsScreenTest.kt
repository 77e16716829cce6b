/*
 * Drives the launcher activity under Robolectric to check the GPU diagnostics prompt, a full
 * diagnostics run and the share and issue actions on its result. Before every test, setUp caches a
 * flagged GPU name, points the native library folder at an empty directory and marks the earlier
 * first-run notices as done, so each launch waits on the diagnostics prompt. serveRun takes the
 * system's place for the diagnostics service. It takes each service start the runner queued, runs
 * DiagService on that intent by hand, and polls DiagRunner's shared state until a new run has
 * finished with a zip. Screen text is gathered from every root's semantics tree, so text in
 * dialogs counts as shown.
 */
package com.calrelix.zandatsu.ui.screens

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.VmKit.newProcess
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.diag.DiagRunner
import com.calrelix.zandatsu.diag.DiagService
import com.calrelix.zandatsu.drivers.DriverFixtures.gpuName
import com.calrelix.zandatsu.ui.LauncherViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.net.URLDecoder
import kotlinx.coroutines.job

/**
 * Jobs 50-53 through the launcher: the opt-in prompt, the run on the diagnostics screen (the
 * native tests reach DiagService, started here as Android would start it from the runner's
 * startService; the engine library is absent), sharing the zip and the issue/Discord links.
 */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    /**
     * The empty rule attaches to whatever activity ActivityScenario launches, so one test can
     * start, close and restart the launcher several times.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        // A GPU family flagged as a known problem, as the EGL probe would have cached it.
        gpuName("Mali-G710")
        // The app's native library folder as installed, without the engine's libmain.so.
        app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib").apply { mkdirs() }.path
        // The GPU notice is marked as seen and the update check at start is off, so the
        // diagnostics prompt is the dialog each launch waits for.
        LauncherPrefs(app).apply { gpuNoticeShown = true; checkUpdatesOnStart = false }
        newProcess()
    }

    /**
     * Each call starts a fresh activity, and callers close it with use so the next launch does not
     * overlap it.
     */
    private fun launch() = ActivityScenario.launch(LauncherActivity::class.java)

    /**
     * onActivity runs the block on the main thread before it returns, so vm is set by the time the
     * non-null assertion runs.
     */
    private fun vmOf(s: ActivityScenario<LauncherActivity>): LauncherViewModel {
        var vm: LauncherViewModel? = null
        s.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
        return vm!!
    }

    /**
     * Matches a substring of any text entry under any root, so a longer sentence that holds the
     * text counts, and so does text inside a dialog window.
     */
    private fun shown(text: String) =
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }.any { text in it }

    /**
     * Depth-first, with a node's own text before its children's, so the list follows screen order;
     * the label-order check in promptYesRunsTheTests relies on that order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    /** Plays Android's part for the :diag service until the run has left its zip; returns the tests sent. */
    private fun serveRun(before: DiagRunner.State): List<String> {
        // Holds each served test's EXTRA_TEST value in the order the starts were seen; this list
        // is returned.
        val sent = ArrayList<String>()
        // The wall-clock deadline is 60 seconds; after it the AssertionError below is thrown.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs posted work, including the runner's startService calls,
            // before the queue of started services is read.
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedService
            // Only DiagService starts are served; any other started service taken from the queue
            // is dropped.
            if (next?.component?.className == DiagService::class.java.name) {
                sent += next.getStringExtra(DiagService.EXTRA_TEST)!!
                // The startId is the count of tests sent so far, 1 for the first start and 2 for
                // the second.
                Robolectric.buildService(DiagService::class.java, next).create().startCommand(0, sent.size)
            }
            val s = DiagRunner.state.value
            // The identity check against the state from before the click keeps a finished earlier
            // run from ending the wait; a run counts only once it has stopped running and holds a
            // zip.
            if (s !== before && !s.running && s.zip != null) return sent
            // A short pause between rounds lets work on other threads move the state along.
            Thread.sleep(20)
        }
        throw AssertionError("diagnostics run did not finish")
    }

    @Test
    fun promptNoAndNever() {
        launch().use { s ->
            compose.waitUntil(10_000) { shown("Run GPU diagnostics?") }
            // The prompt names the GPU cached in setUp.
            assertTrue(shown("Mali-G710"))
            compose.onNodeWithText("Not now").performClick()
            compose.waitForIdle()
            assertFalse(shown("Run GPU diagnostics?"))
            // Not now only hides the prompt and leaves the diagnostics screen closed.
            assertFalse(vmOf(s).showDiag)
        }
        // "Not now" only closes it for this time: a new start asks again.
        launch().use {
            compose.waitUntil(10_000) { shown("Run GPU diagnostics?") }
            compose.onNodeWithText("Do not ask again").performClick()
            compose.waitForIdle()
            assertFalse(shown("Run GPU diagnostics?"))
        }
        // The choice is read back from preferences after the scenario has closed, so it was
        // written through.
        assertTrue(LauncherPrefs(app).diagPromptNever)
        launch().use { s ->
            val vm = vmOf(s)
            // This waits until the view-model scope has no child jobs, so the start tasks that
            // could set diagPromptGpu are done before it is checked for null.
            waitFor("the view-model's start tasks") { vm.viewModelScope.coroutineContext.job.children.none() }
            compose.waitForIdle()
            assertNull(vm.diagPromptGpu)
            assertFalse(shown("Run GPU diagnostics?"))
        }
    }

    @Test
    fun promptYesRunsTheTests() {
        launch().use { s ->
            compose.waitUntil(10_000) { shown("Run GPU diagnostics?") }
            // The state is taken before the click so that serveRun can tell the new run from
            // whatever state was there before.
            val before = DiagRunner.state.value
            compose.onNodeWithText("Run tests").performClick()
            compose.waitForIdle()
            assertTrue(vmOf(s).showDiag)
            val sent = serveRun(before)
            compose.waitForIdle()

            // Native GPU tests went to DiagService, in ORDER; the others ran without it.
            assertEquals(DiagRunner.NATIVE, sent)
            val st = DiagRunner.state.value
            assertEquals(DiagRunner.ORDER, st.items.map { it.id })
            for (item in st.items) {
                // Tests in GAME, plus PERF, are expected to be skipped; every other test fails
                // because the engine library is missing.
                val want = when (item.id) {
                    in DiagRunner.GAME, DiagRunner.PERF -> DiagRunner.Status.SKIP
                    else -> DiagRunner.Status.FAIL
                }
                // The test id is the assertion message, so a mismatch names the test.
                assertEquals(item.id, want, item.status)
            }
            // The engine is absent: DiagService writes its own fail result, the CPU test fails in process.
            assertTrue(st.items.first { it.id == "info" }.message.startsWith("erro no app: UnsatisfiedLinkError"))
            assertTrue(st.items.first { it.id == DiagRunner.CPU }.message.contains("UnsatisfiedLinkError"))
            // PERF is skipped with this message because no game was imported.
            assertEquals("jogo nao importado", st.items.first { it.id == DiagRunner.PERF }.message)

            // The screen lists every test by its label in ORDER, each with its state, then the counts.
            val all = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }
            // There are eleven English labels in ORDER, zipped below with the eleven items one to
            // one.
            val labels = listOf("Vulkan device info", "Pipeline compile (serial)", "Pipeline compile (parallel)",
                "Game shaders (serial)", "Game shaders (parallel)", "Viewport and scissor", "Clear on load",
                "BC texture decoding", "GPU timestamps", "CPU cores", "Performance at the title menu")
            // indexOf finds the first place each label appears; all non-negative and already
            // sorted means every label is shown, and in this order.
            val at = labels.map { all.indexOf(it) }
            assertTrue(all.toString(), at.all { it >= 0 } && at == at.sorted())
            labels.zip(st.items).forEachIndexed { i, (_, item) ->
                val row = all.subList(at[i], if (i + 1 < at.size) at[i + 1] else all.size)
                assertTrue(row.toString(), (if (item.status == DiagRunner.Status.SKIP) "Skipped" else "Fail") in row)
            }
            // Eleven tests with eight failed leaves three skipped, and the summary line does not
            // count those.
            assertTrue(shown("Done: 0 passed, 8 failed, 0 crashed"))

            // The run's files sit under diag in the app dir, and the zip beside that folder must
            // not be empty.
            assertTrue(File(AppPaths.appDir, "diag/summary.json").isFile)
            assertTrue(File(AppPaths.appDir, "diag/aparelho.txt").isFile)
            assertEquals(File(AppPaths.appDir, "diag.zip"), st.zip)
            assertTrue(st.zip!!.length() > 0)
        }
    }

    @Test
    fun shareZipAndOpenIssue() {
        // A device name long enough to push the issue's body past its limit after the first row.
        ShadowBuild.setModel("M".repeat(4600))
        launch().use {
            compose.waitUntil(10_000) { shown("Run GPU diagnostics?") }
            val before = DiagRunner.state.value
            compose.onNodeWithText("Run tests").performClick()
            // The share and issue buttons need a finished run with a zip, so this test waits for
            // one.
            serveRun(before)
            compose.waitForIdle()
            val zip = DiagRunner.state.value.zip!!

            // Scrolling first, because the buttons can lie below the visible part of the
            // diagnostics screen.
            compose.onNodeWithText("Share report").performScrollTo().performClick()
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // getParcelableExtra without a class argument is deprecated on newer API levels, so
            // the warning is suppressed.
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("application/zip", send.type)
            @Suppress("DEPRECATION")
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The zip is sent as a content uri from the app's file provider, with read permission
            // granted, not as a file path.
            assertEquals("content", uri.scheme)
            assertEquals("com.calrelix.zandatsu.files", uri.authority)
            assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The provider resolves the uri to the zip itself.
            app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
                assertTrue(c.moveToFirst())
                // The provider answers a plain query with the zip's own name and byte size.
                assertEquals("diag.zip", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
                assertEquals(zip.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)))
            }

            compose.onNodeWithText("Open a GitHub issue").performScrollTo().performClick()
            val issue = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, issue.action)
            val url = issue.dataString!!
            assertTrue(url.startsWith("https://github.com/example-user/example-repo/issues/new?title="))
            // URL encoding escapes any ampersand inside the title, so the first &body= marks where
            // the title ends.
            val title = URLDecoder.decode(url.substringAfter("title=").substringBefore("&body="), "UTF-8")
            val body = URLDecoder.decode(url.substringAfter("&body="), "UTF-8")
            // The title whole, the body cut at 5000.
            assertTrue(title, title.contains("Mali-G710") && title.contains("M".repeat(4600)))
            assertEquals(5000, body.length)
            assertTrue(body.startsWith("Please attach the report file diag.zip to this issue."))
            // The info row of the failed run still falls inside the cut body.
            assertTrue(body, body.contains("| info | fail | erro no app:"))

            // Requiring a dialog ancestor picks the button inside the dialog among nodes with this
            // text.
            compose.onNode(hasText("Discord") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
            assertEquals("https://discord.gg/example", shadowOf(app).nextStartedActivity.dataString)
        }
    }
}
