/*
 * Drives the launcher under Robolectric to check log export, the update check and install, and the
 * last-run error report with its buttons. setUp resets process state through VmKit.newProcess.
 * tearDown stops any releases server and clears the property that points Http at it. Releases are
 * written as tag directories by release() and served over loopback by serve(). Results are awaited
 * through said(), which waits for a message and consumes it. The error-report test records fake
 * game exits with gameEnded() and cycles the activity's lifecycle so onResume reads each new
 * report.
 */
package com.calrelix.zandatsu.ui

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit
import com.calrelix.zandatsu.VmKit.Docs
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.VmKit.write
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.DriverBootFails
import com.calrelix.zandatsu.data.Http
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.drivers.DriverFixtures.deadApi
import com.sun.net.httpserver.HttpServer
import org.junit.After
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
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowBuild
import releasesapi.ReleasesApiServer
import java.io.File
import kotlin.random.Random

/** Logs, the update check and install, the last-run report and the error dialog (JOBS.md 60-65, 90-93). */
@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    /**
     * An empty rule binds to whatever activity the test launches through ActivityScenario, so the
     * Compose tree can still be queried.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = LauncherPrefs(app)
    /**
     * serve() roots the server two levels up, at cache/releases, so the owner and repo names stay
     * as path parts below that root.
     */
    private val releases = File(app.cacheDir, "releases/example-owner/example-repo")
    /**
     * Null until serve() runs; tearDown stops it only when it was started.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() = VmKit.newProcess()

    @After
    fun tearDown() {
        // Stops with no grace delay, so the next test can bind a fresh port.
        server?.stop(0)
        // Without this, a later test's Http would still aim at this test's dead port.
        System.clearProperty(Http.RELEASES_API_PROPERTY)
    }

    /** A release on the releases replacement; each one newer than the last. */
    private fun release(tag: String, notes: String, vararg assets: Pair<String, ByteArray>) {
        // Each tag is a directory holding notes.md and its asset files.
        val dir = File(releases, tag).apply { mkdirs() }
        File(dir, "notes.md").writeText(notes)
        for ((name, bytes) in assets) File(dir, name).writeBytes(bytes)
        // The list already includes the new directory, so its size sets the order. The first
        // release gets now+1000 ms and the second now+2000 ms. The newest directory is therefore
        // always the last one written, whatever its version.
        dir.setLastModified(System.currentTimeMillis() + 1000L * releases.list()!!.size)
    }

    private fun serve() {
        // Port 0 lets the OS pick a free port, which is read back from the server's address on the
        // next line.
        server = ReleasesApiServer.start(releases.parentFile!!.parentFile, 0)
        // Http takes its releases base URL from this property, so every request goes to the local
        // server.
        System.setProperty(Http.RELEASES_API_PROPERTY, "http://127.0.0.1:${server!!.address.port}")
    }

    /**
     * Waits until the view-model shows a message with this resource and is no longer busy. It then
     * clears the message, so a repeated call waits for a fresh one. This is why the three
     * msg_logs_exported checks below each see a new export.
     */
    private fun LauncherViewModel.said(res: Int): UiMessage {
        waitFor("message ${app.resources.getResourceEntryName(res)}") { message?.res == res && busy == null }
        return message!!.also { message = null }
    }

    /** The system's Downloads collection (MediaStore), a host: what is inserted lands in Download/. */
    class Downloads : ContentProvider() {
        /**
         * Maps each inserted URI to its display name, so openFile can find the file behind it.
         */
        private val names = HashMap<Uri, String>()
        override fun onCreate() = true
        /**
         * Ids count up from 1 by map size, so the first insert gets /1 and the second /2. The
         * values must carry DISPLAY_NAME.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, names.size + 1L).also { names[it] = values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME) }
        /**
         * getValue throws for a URI that was never inserted. The parent directories are created
         * because Download/ may not exist yet.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), names.getValue(uri))
                .apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
        /**
         * Only insert and openFile matter to the export. The other operations are no-ops that
         * return null or 0.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** The launcher, past its first-run dialogs and without the update check, and its view-model. */
    private fun launch(): Pair<ActivityScenario<LauncherActivity>, LauncherViewModel> {
        // These are set before launch because the activity reads them as it starts. Update checks
        // on start are switched off, so no release request is made.
        prefs.apply { profileChosen = true; gpuNoticeShown = true; whatsNewSeen = "1.4.1"; checkUpdatesOnStart = false; diagPromptNever = true }
        val sc = ActivityScenario.launch(LauncherActivity::class.java)
        lateinit var vm: LauncherViewModel
        // The provider scoped to the activity returns the same instance the screen uses, so clicks
        // in the UI show up in vm.
        sc.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
        return sc to vm
    }

    /** The button (or tab) labelled [id], scrolled into view where it sits in a scrolling column. */
    private fun click(id: Int) = compose.onNode(hasText(app.getString(id)) and hasClickAction())
        .apply { runCatching { performScrollTo() } }.performClick()

    @Test
    fun logsExportAndSaveAsTextFromSettingsAboutAndDebug() {
        // The exported text must contain this file verbatim under its own header, as checked
        // below.
        write(File(AppPaths.logsDir, "swordman_last.log"), "I boot\n[E] vk: device lost\n".toByteArray())
        // Registering under MediaStore.AUTHORITY routes the export's insert and openFile to the
        // Downloads class above.
        Robolectric.buildContentProvider(Downloads::class.java).create(MediaStore.AUTHORITY)
        // After this, a document URI from Docs.doc("x") is written as cacheDir/picked/x. That is
        // where the saved text is read back below.
        Docs.install(File(app.cacheDir, "picked"))
        val (sc, vm) = launch()
        sc.use {
            // Opens the More tab, then its Settings sub-screen, where the log buttons sit.
            click(R.string.tab_more); click(R.string.more_settings_sub)
            // Copy all: the whole text to Download/.
            click(R.string.btn_copy_all)
            // The exported message carries exactly one argument, the file name.
            val name = vm.said(R.string.msg_logs_exported).args.single() as String
            // The name holds an 8-digit date and a 6-digit time.
            assertTrue(name, name.matches(Regex("Zandatsu-logs-\\d{8}-\\d{6}\\.txt")))
            val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).readText()
            assertTrue(saved.contains("(API 35)"))
            // Each log section is a "===== logs/<name> =====" line followed by the file's text
            // as-is.
            assertTrue(saved.contains("===== logs/swordman_last.log =====\nI boot\n[E] vk: device lost\n"))
            // app.log gets a section too, although this test never wrote it.
            assertTrue(saved.contains("===== logs/app.log ====="))
            // Save as .txt: the document picker with that name, then the text in the document it returns.
            click(R.string.btn_save_txt)
            sc.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
                assertEquals("text/plain", asked.intent.type)
                assertTrue(asked.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("Zandatsu-logs-\\d{8}-\\d{6}\\.txt")))
                // Returns RESULT_OK with a document URI, as if the user had chosen chosen.txt.
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Docs.doc("chosen.txt")))
            }
            vm.said(R.string.msg_log_saved)
            assertTrue(File(app.cacheDir, "picked/chosen.txt").readText().contains("[E] vk: device lost"))
            // The same export from About and from Debug.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            click(R.string.more_about_sub); click(R.string.about_export_logs)
            vm.said(R.string.msg_logs_exported)
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            click(R.string.more_debug_sub); click(R.string.action_export_logs)
            vm.said(R.string.msg_logs_exported)
        }
    }

    @Test
    fun logsExportThatCannotWriteSaysSo() {
        // The provider is registered, so the failure can only come from writing the file.
        Robolectric.buildContentProvider(Downloads::class.java).create(MediaStore.AUTHORITY)
        // Download/ can't be written (a file stands in its place).
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // A 1-byte file replaces the Download directory, so opening File(downloads, name) fails
        // and exportLogs must report err_logs_export.
        downloads.delete()
        write(downloads, ByteArray(1))
        // Built directly without an activity; exportLogs gets the application context.
        val vm = LauncherViewModel(app)
        vm.exportLogs(app)
        vm.said(R.string.err_logs_export)
    }

    @Test
    fun manualUpdateCheckAndInstall() {
        // The seed makes the 300,000 bytes repeat from run to run. The size is large enough to
        // produce progress values between 0 and 1.
        val apk = Random(3).nextBytes(300_000)
        // The notes hold one heading per language; changelog("en") and changelog("pt") each return
        // only their own section.
        release("v1.5.0", "## English\nFaster boot.\n## Português\nArranque mais rápido.", "Zandatsu-1.5.0.apk" to apk)
        serve()
        val vm = LauncherViewModel(app)
        vm.checkUpdates(true)
        // 1.5.0 is newer than the installed 1.4.1, so the state becomes AVAILABLE.
        waitFor("update found") { vm.updateState == UpdateState.AVAILABLE }
        val info = vm.updateInfo!!
        assertEquals("1.5.0", info.version)
        assertEquals("Faster boot.", info.changelog("en"))
        assertEquals("Arranque mais rápido.", info.changelog("pt"))
        assertTrue(vm.showUpdateDialog)

        // Install: the APK downloaded with progress, then handed to the package installer.
        val progress = ArrayList<Float>()
        // Fires on every snapshot state write and records busy's progress at that moment. The list
        // is locked because writes can come from the download thread while the test reads it.
        val watch = Snapshot.registerGlobalWriteObserver { vm.busy?.progress?.let { synchronized(progress) { progress += it } } }
        vm.downloadUpdate(app)
        // Waits for both the installer launch and busy going back to null, so progress is complete
        // before it is checked.
        waitFor("installer started") { shadowOf(app).peekNextStartedActivity() != null && vm.busy == null }
        watch.dispose()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer gets a content URI under the app's own authority, not a file path. The
        // read permission is granted by the flag checked next.
        assertEquals("content://com.calrelix.zandatsu.files/cache/updates/Zandatsu-1.5.0.apk", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(AppPaths.updatesDir, "Zandatsu-1.5.0.apk").readBytes().contentEquals(apk))
        // Progress must end at exactly 1 and pass through at least one value strictly between 0
        // and 1.
        assertEquals(1f, synchronized(progress) { progress.last() })
        assertTrue(progress.any { it > 0f && it < 1f })
        assertFalse(vm.showUpdateDialog)

        // Skip remembers the version.
        vm.showUpdateDialog = true
        vm.skipUpdate()
        assertEquals("1.5.0", prefs.skippedUpdate)
        assertFalse(vm.showUpdateDialog)

        // The latest release is the installed version: up to date.
        release("v1.4.1", "")
        vm.checkUpdates(true)
        vm.said(R.string.msg_up_to_date)
        assertEquals(UpdateState.UP_TO_DATE, vm.updateState)

        // Nothing answers: the check failed.
        server!!.stop(0)
        vm.checkUpdates(true)
        vm.said(R.string.err_update_check)
        assertEquals(UpdateState.FAILED, vm.updateState)
    }

    @Test
    fun automaticCheckOnStart() {
        // launch() is not used because it turns the start-up check off. Only the first-run prefs
        // are set here.
        release("v1.5.0", "## English\nFaster boot.", "Zandatsu-1.5.0.apk" to ByteArray(100))
        serve()
        prefs.gpuNoticeShown = true
        prefs.profileChosen = true
        prefs.whatsNewSeen = "1.4.1"
        ActivityScenario.launch(LauncherActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Faster boot.").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(app.getString(R.string.update_title, "1.5.0")).assertExists()
            compose.onNodeWithText(app.getString(R.string.update_current, "1.4.1")).assertExists()
            // Later only closes the dialog; it does not record a skipped version.
            compose.onNodeWithText(app.getString(R.string.update_later)).performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Faster boot.").assertDoesNotExist()
        }

        // The switch off: no check at all. A skipped version: found, silently.
        val off = LauncherViewModel(app).apply { changeCheckUpdatesOnStart(false); checkUpdatesOnLaunch() }
        // The call above saved false, so the pref is switched back on before the next view-model
        // reads it.
        prefs.checkUpdatesOnStart = true
        // The skipped version equals the served release, so it is found but no dialog or message
        // is shown.
        prefs.skippedUpdate = "1.5.0"
        val skipped = LauncherViewModel(app).apply { checkUpdatesOnLaunch() }
        waitFor("silent check") { skipped.updateState == UpdateState.AVAILABLE }
        assertFalse(skipped.showUpdateDialog)
        assertNull(skipped.message)
        // Checked last, after the other view-model's wait, so this one had time to act if it was
        // going to.
        assertEquals(UpdateState.IDLE, off.updateState)
    }

    /**
     * Starts at the current time; each gameEnded call moves it 10 s later, so each session is
     * newer than the last.
     */
    private var exitAt = System.currentTimeMillis()

    /** A game session that ended as the system recorded it: its marker, then its process exit. */
    private fun gameEnded(state: String, reason: Int, why: String? = null) {
        exitAt += 10_000
        // The marker is "<state> <time>"; its time is exitAt.
        write(File(AppPaths.logsDir, "session.txt"), "$state $exitAt".toByteArray())
        // The exit record belongs to the ":game" process and is stamped 500 ms after the marker.
        // Its reason and description feed the dialog's summary line.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName("com.calrelix.zandatsu:game").setTimestamp(exitAt + 500)
                .setReason(reason).setDescription(why).build()
        )
    }

    /** Back from the game: onResume looks for the last run's report, which opens the dialog titled [title]. */
    private fun dialog(sc: ActivityScenario<LauncherActivity>, vm: LauncherViewModel, title: Int) {
        // STARTED, then RESUMED, makes the activity pass through onResume again, which looks for a
        // new report.
        sc.moveToState(Lifecycle.State.STARTED)
        sc.moveToState(Lifecycle.State.RESUMED)
        waitFor("the report") { vm.errorReport != null }
        compose.onNodeWithText(app.getString(title)).assertExists()
    }

    @Test
    fun lastRunReportInTheErrorDialogAndItsButtons() {
        deadApi()   // the Drivers tab asks for its releases
        Docs.install(File(app.cacheDir, "picked"))
        // An Adreno device with a Turnip driver active, which failed to boot the game twice already.
        ShadowBuild.setHardware("qcom")
        val driver = AppPaths.activeDriverDir
        write(File(driver, "libvulkan_freedreno.so"), ByteArray(4))
        File(driver, ".source").writeText("turnip-25")
        // Two failures are already on record, so this crash makes the third: "falha 3/3" in the
        // summary below.
        write(File(AppPaths.logsDir, "driver_fails.txt"), "2".toByteArray())
        // The game's third start: its log and its end, a native crash.
        write(File(AppPaths.logsDir, "swordman_last.log"), "I loading driver\n[E] vkCreateDevice failed\n".toByteArray())
        gameEnded("STARTING", ApplicationExitInfo.REASON_CRASH_NATIVE, "SIGSEGV")
        val (sc, vm) = launch()
        sc.use {
            waitFor("the report") { vm.errorReport != null }
            compose.onNodeWithText(app.getString(R.string.err_dialog_driver_boot_title)).assertExists()
            compose.onNodeWithText("crash nativo - SIGSEGV | driver alternativo: falha 3/3").assertExists()
            compose.onNodeWithText("[E] vkCreateDevice failed", substring = true).assertExists()
            // driverBootFailed holds the active driver's .source text.
            assertEquals("turnip-25", vm.driverBootFailed)
            // Save log: the document picker, then the log in the document it returns.
            click(R.string.err_dialog_save_log)
            sc.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Docs.doc("crash.txt")))
            }
            vm.said(R.string.msg_log_saved)
            assertTrue(File(app.cacheDir, "picked/crash.txt").readText().contains("[E] vkCreateDevice failed"))
            click(R.string.err_dialog_discord)
            // The button starts an activity whose data is this fixed invite address.
            assertEquals("https://invite.example/launcher", shadowOf(app).nextStartedActivity.dataString)
            // Going to Drivers selects that tab and clears the report.
            click(R.string.err_dialog_go_drivers)
            compose.onNode(isSelected() and hasText(app.getString(R.string.tab_drivers))).assertExists()
            assertNull(vm.errorReport)

            // A fourth failed start: back to the system driver.
            gameEnded("STARTING", ApplicationExitInfo.REASON_CRASH_NATIVE)
            dialog(sc, vm, R.string.err_dialog_driver_boot_title)
            // Choosing the system driver deletes the active driver directory. It also resets the
            // failure count to 0 and clears driverBootFailed, as checked below.
            click(R.string.err_dialog_driver_system)
            vm.said(R.string.msg_driver_system)
            waitFor("the system driver") { vm.activeDriver == null }
            assertFalse(driver.exists())
            assertEquals(0, DriverBootFails.read())
            assertEquals("", vm.driverBootFailed)
            assertNull(vm.errorReport)

            // On the system driver a start that dies is NO_BOOT: the Performance tab.
            gameEnded("STARTING", ApplicationExitInfo.REASON_CRASH_NATIVE)
            dialog(sc, vm, R.string.err_dialog_noboot_title)
            click(R.string.err_dialog_go_perf)
            compose.onNode(isSelected() and hasText(app.getString(R.string.tab_performance))).assertExists()

            // A crash while playing: Close.
            gameEnded("RUNNING", ApplicationExitInfo.REASON_CRASH)
            dialog(sc, vm, R.string.err_dialog_crash_title)
            click(R.string.err_dialog_close)
            compose.onNodeWithText(app.getString(R.string.err_dialog_crash_title)).assertDoesNotExist()

            // A GPU reset: Launch again plays, which here says the game is not installed.
            write(File(AppPaths.logsDir, "gpu_reset.txt"), "${exitAt + 1000}\nVK_ERROR_DEVICE_LOST\n".toByteArray())
            dialog(sc, vm, R.string.err_dialog_gpu_reset_title)
            click(R.string.err_dialog_launch_again)
            // No game is installed, so launching again reports msg_not_installed and the report is
            // cleared.
            vm.said(R.string.msg_not_installed)
            assertNull(vm.errorReport)
        }
    }
}
