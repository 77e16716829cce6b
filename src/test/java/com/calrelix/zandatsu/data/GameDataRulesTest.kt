/*
 * Exercises the data layer under Robolectric, sharing the app's real AppPaths folders and a
 * LauncherPrefs instance. Disc tests build XDVDFS images with the VmKit helpers, then either read
 * them directly through Xdvdfs or send them through GameFiles.importIso and check the
 * ImportException reason. DLC tests route picked files through the fake document provider into
 * DlcFiles. Last-exit tests pair a session.txt line with a shadowed ApplicationExitInfo for the
 * ":game" process, then read CrashReports.lastGameExit; each call there can consume state, so the
 * order of calls within a test matters. The last test checks how AppLog trims an oversized log.
 */
package com.calrelix.zandatsu.data

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.VmKit.Blob
import com.calrelix.zandatsu.VmKit.Docs
import com.calrelix.zandatsu.VmKit.TITLE_ID
import com.calrelix.zandatsu.VmKit.XEX_SIZE
import com.calrelix.zandatsu.VmKit.dlc
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.VmKit.write
import com.calrelix.zandatsu.VmKit.xdvdfs
import com.calrelix.zandatsu.VmKit.xex
import com.calrelix.zandatsu.data.ImportException.Reason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile

/** The rules Home's and the reports' jobs rest on: the disc reader, the xex checks, DLC headers, the last-run classification, the app log. */
@RunWith(RobolectricTestRunner::class)
class GameDataRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = LauncherPrefs(app)

    /**
     * Expects the import to fail and returns the exception so callers can check its reason and
     * detail. The progress callback is ignored.
     */
    private fun importIso(image: File): ImportException =
        assertThrows(ImportException::class.java) { GameFiles.importIso(app, Uri.fromFile(image)) {} }

    @Test
    fun xdvdfsReadsTheTreeAndRefusesBadImages() {
        val iso = File(app.cacheDir, "disc.iso")
        // The returned map gives each path's byte offset in the image. Later steps cut the image
        // at these offsets to build damaged discs.
        val at = xdvdfs(iso, mapOf(
            "default.xex" to Blob(xex(TITLE_ID), XEX_SIZE),
            "media" to mapOf("movie" to mapOf("op.usm" to Blob("usm".toByteArray())), "data000.cpk" to Blob("CPK ".toByteArray(), 5000)),
        ))
        FileInputStream(iso).channel.use { ch ->
            val disc = Xdvdfs.open(ch)!!
            // The declared Blob sizes are listed, not the content lengths: data000.cpk holds 4
            // bytes but reports 5000.
            assertEquals(listOf("default.xex" to XEX_SIZE, "media/movie/op.usm" to 3L, "media/data000.cpk" to 5000L),
                disc.files.map { it.path to it.size })
            assertEquals(at["media/movie/op.usm"], disc.files[1].offset)
            val got = ByteArrayOutputStream()
            // The reader streams the file through a callback that receives a buffer and the count
            // of valid bytes in it.
            disc.read(ch, disc.files[1]) { b, n -> got.write(b, 0, n) }
            assertEquals("usm", got.toString())
        }
        // A file whose extent runs past the end of the image: a cut dump, named.
        RandomAccessFile(iso, "rw").use { it.setLength(at.getValue("media/data000.cpk") + 100) }
        // The image ends 100 bytes past the start of data000.cpk, but that file's 5000-byte extent
        // runs on past the end. The detail names the file first.
        with(importIso(iso)) {
            assertEquals(Reason.TRUNCATED, reason)
            assertTrue(detail, detail.startsWith("media/data000.cpk, "))
        }
        // A folder on a sector past the end: the reader gives up, no disc.
        RandomAccessFile(iso, "rw").use { it.setLength(at.getValue("media")) }
        // Cutting the image at the folder's own offset leaves its sector outside the file, so open
        // returns null instead of throwing.
        FileInputStream(iso).channel.use { assertNull(Xdvdfs.open(it)) }
        assertEquals(Reason.NOT_A_DISC, importIso(iso).reason)
        // A folder whose entry gives it 2.25 GiB: not a disc, not an allocation that fails.
        xdvdfs(iso, mapOf("media" to mapOf("data000.cpk" to Blob("CPK ".toByteArray()))))
        RandomAccessFile(iso, "rw").use { it.seek(33 * 2048 + 8); it.write(byteArrayOf(0, 0, 0, 0x90.toByte())) }
        assertEquals(Reason.NOT_A_DISC, importIso(iso).reason)
        // A disc without default.xex.
        xdvdfs(iso, mapOf("media" to mapOf("data000.cpk" to Blob("CPK ".toByteArray()))))
        assertEquals(Reason.NO_XEX, importIso(iso).reason)
        // A refused disc leaves nothing copied into the game folder.
        assertFalse(AppPaths.gameDir.resolve("media").exists())
    }

    @Test
    fun xexWithoutItsHeaderIsRefused() {
        // (Another title's id gives OTHER_GAME, another build UNSUPPORTED_VERSION: HomeJobsTest.)
        val iso = File(app.cacheDir, "disc.iso")
        xdvdfs(iso, mapOf("default.xex" to Blob("MZ not a xex".toByteArray())))
        with(importIso(iso)) {
            assertEquals(Reason.BAD_XEX, reason)
            // "MZ not a xex" is 12 bytes, and the detail reports the size that was read.
            assertEquals("size 12", detail)
        }
        assertFalse(AppPaths.xexFile.exists())
    }

    @Test
    fun dlcHeaderKinds() {
        val picked = File(app.cacheDir, "picked").apply { mkdirs() }
        // Points the fake document picker at this folder, so Docs.doc(name) resolves to files
        // inside it.
        Docs.install(picked)
        // All three header magics are accepted, including "CON " with its trailing space.
        for ((file, magic) in listOf("a" to "LIVE", "b" to "PIRS", "c" to "CON ")) {
            write(File(picked, file), dlc(magic, "Pack $file"))
            DlcFiles.import(app, Docs.doc(file)) { _, _, _ -> }
        }
        // These are refused: "CON!" differs from "CON " in one byte, an xex has no package magic,
        // and "LIV" is too short to hold one.
        for ((file, bytes) in listOf("d" to dlc("CON!", "x"), "e" to xex(TITLE_ID), "f" to "LIV".toByteArray())) {
            write(File(picked, file), bytes)
            assertThrows(DlcFiles.NotAPackage::class.java) { DlcFiles.import(app, Docs.doc(file)) { _, _, _ -> } }
        }
        assertEquals(listOf("a", "b", "c"), DlcFiles.dir.list()!!.sorted())
        // Files are stored under their picked names, but listed under the display name read from
        // each header.
        assertEquals(listOf("Pack a", "Pack b", "Pack c"), DlcFiles.list().map { it.name })
        // Beside its installed or damaged marker a package is listed once, as the marker tells,
        // whatever order the folder lists them in.
        val extracted = File(AppPaths.appDir, "mgr/0000000000000000/${DlcFiles.TITLE_ID}/00000002")
        // Odd packages get an installed marker and extracted content of 1000·i bytes. Even
        // packages get a damaged marker. Both kinds also leave a raw package file in the folder.
        for (i in 1..12) {
            File(DlcFiles.dir, if (i % 2 == 1) "p$i.instalado" else "p$i.danificado").writeText("Pack p$i")
            write(File(extracted, "p$i/content.bin"), ByteArray(1), 1000L * i)
            write(File(DlcFiles.dir, "p$i"), dlc("LIVE", "Pack p$i"))
        }
        // An installed package reports the size of its extracted folder, for example p3 gives
        // 3000. A damaged package reports 0. The list is ordered by name, so "Pack p10" comes
        // before "Pack p2", and drop(3) skips packs a, b and c.
        assertEquals((1..12).map { i ->
            if (i % 2 == 1) DlcFiles.Package("p$i", "Pack p$i", 1000L * i, installed = true)
            else DlcFiles.Package("p$i", "Pack p$i", 0, installed = false, damaged = true)
        }.sortedBy { it.name }, DlcFiles.list().drop(3))
    }

    /**
     * Writes the session state and timestamp that lastGameExit compares exit times against.
     */
    private fun session(state: String, at: Long) = write(File(AppPaths.logsDir, "session.txt"), "$state $at".toByteArray())
    /**
     * Registers a fake exit record for the game process with the given timestamp, reason, status
     * and description.
     */
    private fun exit(at: Long, reason: Int, status: Int = 0, why: String? = null) =
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName("com.calrelix.zandatsu:game").setTimestamp(at)
                .setReason(reason).setStatus(status).setDescription(why).build()
        )
    private fun last() = CrashReports.lastGameExit(app, prefs)

    @Test
    fun lastGameExitClassifies() {
        val t = System.currentTimeMillis()
        assertNull(last())
        // Killed (SIGKILL) while running: a normal end, acknowledged.
        session("RUNNING", t); exit(t + 10, ApplicationExitInfo.REASON_SIGNALED, 9)
        assertNull(last())
        assertEquals(SessionState.State.ENDED, SessionState.read())
        // Died while starting: NO_BOOT, with the run log's error lines as its tail.
        write(File(AppPaths.logsDir, "swordman_last.log"), "I start\n[E] vulkan: device lost\nframe 1\n".toByteArray())
        // A native crash while STARTING is a failed boot. The description SIGABRT is appended to
        // the detail.
        session("STARTING", t + 20); exit(t + 30, ApplicationExitInfo.REASON_CRASH_NATIVE, 6, "SIGABRT")
        with(last()!!) {
            assertEquals(ErrorKind.NO_BOOT, kind)
            assertEquals("crash nativo - SIGABRT", detail)
            assertTrue(tail, tail.startsWith("[E] vulkan: device lost\n"))
            // The reported time is the exit's timestamp, not the session's.
            assertEquals(t + 30, time)
        }
        // Each exit is reported once; a crash while running is CRASH.
        session("RUNNING", t + 40)
        // The exit at t+30 was already reported, so the new session sees nothing until a newer
        // exit arrives.
        assertNull(last())
        exit(t + 50, ApplicationExitInfo.REASON_CRASH)
        // With no description, the detail is only the crash kind.
        assertEquals(ErrorKind.CRASH to "crash (Java)", last()!!.let { it.kind to it.detail })
        // An exit from before this session is not this session's.
        session("RUNNING", t + 10_000); exit(t + 60, ApplicationExitInfo.REASON_ANR)
        // The exit at t+60 is older than the session started at t+10_000, so it is ignored.
        assertNull(last())
        // A GPU reset marker comes first, and once.
        write(File(AppPaths.logsDir, "gpu_reset.txt"), "${t + 10_100}\nkgsl: GPU hang\n".toByteArray())
        exit(t + 10_200, ApplicationExitInfo.REASON_CRASH_NATIVE)
        with(last()!!) {
            assertEquals(ErrorKind.GPU_RESET, kind)
            assertTrue(detail, detail.startsWith("kgsl: GPU hang"))
        }
        assertNull(last())
    }

    @Test
    fun bootFailuresCountOnlyStartsOnACustomDriver() {
        val t = System.currentTimeMillis()
        // Without an active custom driver, a failed boot is reported but not counted.
        session("STARTING", t); exit(t + 1, ApplicationExitInfo.REASON_CRASH_NATIVE)
        assertEquals(ErrorKind.NO_BOOT, last()!!.kind)
        assertEquals(0, DriverBootFails.read())
        write(File(AppPaths.activeDriverDir, "libvulkan_freedreno.so"), ByteArray(4))
        File(AppPaths.activeDriverDir, ".source").writeText("turnip-25")
        // With the driver installed, a crash while RUNNING still does not count, because only
        // failed starts do.
        session("RUNNING", t + 2); exit(t + 3, ApplicationExitInfo.REASON_CRASH_NATIVE)
        assertEquals(ErrorKind.CRASH, last()!!.kind)
        assertEquals(0, DriverBootFails.read())
        for (i in 1..3) {
            session("STARTING", t + 10L * i); exit(t + 10L * i + 1, ApplicationExitInfo.REASON_CRASH_NATIVE)
            with(last()!!) {
                // Failures 1 and 2 stay NO_BOOT. The third reaches the limit and becomes
                // DRIVER_BOOT, and every detail carries the running count.
                assertEquals(if (i < 3) ErrorKind.NO_BOOT else ErrorKind.DRIVER_BOOT, kind)
                assertTrue(detail, detail.endsWith("falha $i/3"))
            }
        }
        // The driver's .source text is recorded as the one that failed to boot.
        assertEquals("turnip-25", prefs.driverBootFailed)
        prefs.clearDriverBootState()
        assertEquals(0, DriverBootFails.read())
        assertEquals("", prefs.driverBootFailed)
    }

    @Test
    fun appLogIsTrimmedAtItsLimit() {
        val log = AppPaths.appLog
        // The start-up line shows the logger has created its file before this test overwrites it.
        waitFor("the start-up line") { log.isFile && log.readText().contains("arranque") }
        // Grows the file just past 2 MiB so the next write crosses the limit.
        log.writeText(buildString { var i = 0; while (length <= 2 * 1024 * 1024) append("old line ${i++}\n") })
        AppLog.i("test", "after the limit")
        waitFor("the new line") { log.readText().contains("[test] after the limit\n") }
        val text = log.readText()
        // After trimming, about 1 MB remains. The file starts on a whole old line, and the new
        // entry follows with its timestamp and level prefix.
        assertTrue("${text.length}", text.length in 1_000_000..1_100_000)
        assertTrue(text.startsWith("old line "))
        assertTrue(text.lines().any { it.endsWith(" I app [test] after the limit") })
    }
}
