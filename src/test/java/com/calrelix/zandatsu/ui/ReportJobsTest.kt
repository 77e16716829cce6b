package com.calrelix.zandatsu.ui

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
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.VmKit.write
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.DriverBootFails
import com.calrelix.zandatsu.data.ErrorKind
import com.calrelix.zandatsu.data.Http
import com.calrelix.zandatsu.data.LauncherPrefs
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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

/** Logs, the update check and install, the last-run report (JOBS.md 60-65, 90-93) through the view-model. */
@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = LauncherPrefs(app)
    private val releases = File(app.cacheDir, "releases/example-owner/example-repo")
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        server?.stop(0)
        System.clearProperty(Http.RELEASES_API_PROPERTY)
    }

    /** A release on the releases replacement; each one newer than the last. */
    private fun release(tag: String, notes: String, vararg assets: Pair<String, ByteArray>) {
        val dir = File(releases, tag).apply { mkdirs() }
        File(dir, "notes.md").writeText(notes)
        for ((name, bytes) in assets) File(dir, name).writeBytes(bytes)
        dir.setLastModified(System.currentTimeMillis() + 1000L * releases.list()!!.size)
    }

    private fun serve() {
        server = ReleasesApiServer.start(releases.parentFile!!.parentFile, 0)
        System.setProperty(Http.RELEASES_API_PROPERTY, "http://127.0.0.1:${server!!.address.port}")
    }

    private fun LauncherViewModel.said(res: Int): UiMessage {
        waitFor("message ${app.resources.getResourceEntryName(res)}") { message?.res == res && busy == null }
        return message!!.also { message = null }
    }

    /** The system's Downloads collection (MediaStore), a host: what is inserted lands in Download/. */
    class Downloads : ContentProvider() {
        private val names = HashMap<Uri, String>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, names.size + 1L).also { names[it] = values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), names.getValue(uri))
                .apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun logsCopyAllAndSaveAsText() {
        write(File(AppPaths.logsDir, "swordman_last.log"), "I boot\n[E] vk: device lost\n".toByteArray())
        Robolectric.buildContentProvider(Downloads::class.java).create(MediaStore.AUTHORITY)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val vm = LauncherViewModel(app)
        // Download/ can't be written (a file stands in its place): the export fails and says so.
        downloads.delete()
        write(downloads, ByteArray(1))
        vm.exportLogs(app)
        vm.said(R.string.err_logs_export)

        downloads.delete()
        vm.exportLogs(app)
        val name = vm.said(R.string.msg_logs_exported).args.single() as String
        assertTrue(name, name.matches(Regex("Zandatsu-logs-\\d{8}-\\d{6}\\.txt")))
        val saved = File(downloads, name).readText()
        assertTrue(saved.contains("(API 35)"))
        assertTrue(saved.contains("===== logs/swordman_last.log =====\nI boot\n[E] vk: device lost\n"))
        assertTrue(saved.contains("===== logs/app.log ====="))

        // Save as .txt to the document the picker returned.
        val chosen = File(app.cacheDir, "chosen.txt")
        vm.saveLogTo(app, Uri.fromFile(chosen))
        vm.said(R.string.msg_log_saved)
        assertTrue(chosen.readText().contains("[E] vk: device lost"))
    }

    @Test
    fun manualUpdateCheckAndInstall() {
        val apk = Random(3).nextBytes(300_000)
        release("v1.5.0", "## English\nFaster boot.\n## Português\nArranque mais rápido.", "Zandatsu-1.5.0.apk" to apk)
        serve()
        val vm = LauncherViewModel(app)
        vm.checkUpdates(true)
        waitFor("update found") { vm.updateState == UpdateState.AVAILABLE }
        val info = vm.updateInfo!!
        assertEquals("1.5.0", info.version)
        assertEquals("Faster boot.", info.changelog("en"))
        assertEquals("Arranque mais rápido.", info.changelog("pt"))
        assertTrue(vm.showUpdateDialog)

        // Install: the APK downloaded with progress, then handed to the package installer.
        val progress = ArrayList<Float>()
        val watch = Snapshot.registerGlobalWriteObserver { vm.busy?.progress?.let { synchronized(progress) { progress += it } } }
        vm.downloadUpdate(app)
        waitFor("installer started") { shadowOf(app).peekNextStartedActivity() != null && vm.busy == null }
        watch.dispose()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.calrelix.zandatsu.files/cache/updates/Zandatsu-1.5.0.apk", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(AppPaths.updatesDir, "Zandatsu-1.5.0.apk").readBytes().contentEquals(apk))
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
        release("v1.5.0", "## English\nFaster boot.", "Zandatsu-1.5.0.apk" to ByteArray(100))
        serve()
        prefs.gpuNoticeShown = true
        prefs.profileChosen = true
        prefs.whatsNewSeen = "1.4.1"
        ActivityScenario.launch(LauncherActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Faster boot.").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(app.getString(R.string.update_title, "1.5.0")).assertExists()
            compose.onNodeWithText(app.getString(R.string.update_current, "1.4.1")).assertExists()
            compose.onNodeWithText(app.getString(R.string.update_later)).performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Faster boot.").assertDoesNotExist()
        }

        // The switch off: no check at all. A skipped version: found, silently.
        val off = LauncherViewModel(app).apply { changeCheckUpdatesOnStart(false); checkUpdatesOnLaunch() }
        prefs.checkUpdatesOnStart = true
        prefs.skippedUpdate = "1.5.0"
        val skipped = LauncherViewModel(app).apply { checkUpdatesOnLaunch() }
        waitFor("silent check") { skipped.updateState == UpdateState.AVAILABLE }
        assertFalse(skipped.showUpdateDialog)
        assertNull(skipped.message)
        assertEquals(UpdateState.IDLE, off.updateState)
    }

    @Test
    fun lastRunReportAfterThreeCustomDriverBootFailures() {
        // An Adreno device with a Turnip driver active, which failed to boot the game twice already.
        ShadowBuild.setHardware("qcom")
        val driver = AppPaths.activeDriverDir
        write(File(driver, "libvulkan_freedreno.so"), ByteArray(4))
        File(driver, ".source").writeText("turnip-25")
        write(File(AppPaths.logsDir, "driver_fails.txt"), "2".toByteArray())
        // The game's third start: its markers, its log and the exit the system recorded.
        val t = System.currentTimeMillis()
        write(File(AppPaths.logsDir, "session.txt"), "STARTING $t".toByteArray())
        write(File(AppPaths.logsDir, "swordman_last.log"), "I loading driver\n[E] vkCreateDevice failed\n".toByteArray())
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName("com.calrelix.zandatsu:game").setTimestamp(t + 500)
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setDescription("SIGSEGV").build()
        )

        val vm = LauncherViewModel(app)
        vm.checkLastRun()
        waitFor("error report") { vm.errorReport != null }
        val report = vm.errorReport!!
        assertEquals(ErrorKind.DRIVER_BOOT, report.kind)
        assertEquals("crash nativo - SIGSEGV | driver alternativo: falha 3/3", report.detail)
        assertTrue(report.tail, report.tail.startsWith("[E] vkCreateDevice failed\n"))
        assertEquals("turnip-25", vm.driverBootFailed)

        // The dialog's "use the system driver", then close.
        vm.useSystemDriver()
        vm.dismissError()
        vm.said(R.string.msg_driver_system)
        assertEquals("", vm.driverBootFailed)
        assertNull(vm.errorReport)
        assertFalse(driver.exists())
        assertEquals(0, DriverBootFails.read())
    }
}
