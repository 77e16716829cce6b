/*
 * Robolectric tests that drive LauncherViewModel's import, DLC, recheck, play and launch-option
 * jobs. The inputs are files built by VmKit helpers in a picked folder that Docs serves as
 * documents. Each test makes a fresh view-model after Docs.install and waits for its first install
 * check. It then calls a job and blocks in said() until the expected message arrives and busy
 * clears, because results arrive asynchronously. Outcomes are checked on the view-model's fields,
 * on files under AppPaths and DlcFiles, and on ShortcutManager and SharedPreferences.
 */
package com.calrelix.zandatsu.ui

import android.app.Application
import android.content.Context
import android.content.pm.ShortcutManager
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit.Blob
import com.calrelix.zandatsu.VmKit.Docs
import com.calrelix.zandatsu.VmKit.TITLE_ID
import com.calrelix.zandatsu.VmKit.XEX_SIZE
import com.calrelix.zandatsu.VmKit.dlc
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.VmKit.write
import com.calrelix.zandatsu.VmKit.xdvdfs
import com.calrelix.zandatsu.VmKit.xex
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.DlcFiles
import com.calrelix.zandatsu.data.ErrorKind
import com.calrelix.zandatsu.data.FileStatus
import com.calrelix.zandatsu.data.GameOrientation
import com.calrelix.zandatsu.game.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

/** Home's jobs (JOBS.md 9, 11-13, 17-23) through the view-model, as HomeScreen calls it. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds the files the tests create; Docs hands them out as if picked by the user.
     */
    private val picked = File(app.cacheDir, "picked")
    private lateinit var vm: LauncherViewModel

    @Before
    fun setUp() {
        Docs.install(picked.apply { mkdirs() })
        vm = LauncherViewModel(app)
        // The constructor starts an install check; waiting for it keeps that check from
        // overlapping the test's own jobs.
        waitFor("first install check") { vm.install != null }
    }

    /** Waits for the next message of a job and for its busy state to end. */
    private fun said(res: Int): UiMessage {
        // A message of another job, or the right one while still busy, keeps this waiting; the
        // resource entry name labels a timeout.
        waitFor("message ${app.resources.getResourceEntryName(res)}") {
            vm.message?.res == res && vm.busy == null
        }
        // Clearing the message makes the next said() wait for a new one instead of matching this
        // one again.
        return vm.message!!.also { vm.message = null }
    }

    @Test
    fun importIsoReachesTheOwnershipCheck() {
        // A disc of another title: read, default.xex found, refused by its title id, nothing copied.
        xdvdfs(File(picked, "other.iso"), mapOf(
            "default.xex" to Blob(xex(0x4D5307E6)),
            "media" to mapOf("data000.cpk" to Blob("CPK ".toByteArray())),
        ))
        vm.importIso(Docs.doc("other.iso"))
        // The refused title id travels as the message's single argument and is also kept in
        // importIssue, while no error report is raised for this case.
        assertEquals(listOf("4D5307E6"), said(R.string.err_import_other_game).args)
        assertEquals(R.string.err_import_other_game to "4D5307E6", vm.importIssue)
        assertNull(vm.errorReport)
        // A refusal still triggers a recheck; the xex stays MISSING because nothing was copied.
        waitFor("recheck") { vm.install?.xex?.status == FileStatus.MISSING }
        assertFalse(AppPaths.gameDir.resolve("media").exists())

        // A file that is no XDVDFS image: its message, the issue card and the error dialog.
        File(picked, "random.iso").writeBytes(Random(1).nextBytes(200_000))
        vm.importIso(Docs.doc("random.iso"))
        said(R.string.err_import_not_disc)
        assertEquals(R.string.err_import_not_disc, vm.importIssue?.first)
        assertEquals(ErrorKind.BAD_ISO, vm.errorReport?.kind)
        // The report keeps both a kind and an exact detail text for this failure.
        assertEquals("NOT_A_DISC: -", vm.errorReport?.detail)
    }

    @Test
    fun importFolderChecksItsDefaultXex() {
        // A folder with media but no default.xex.
        File(picked, "empty/media").mkdirs()
        vm.importGame(Docs.tree("empty"))
        said(R.string.err_import_no_xex)

        // This title, another build: the hash check refuses it and names both sides.
        write(File(picked, "dump/game/default.xex"), xex(TITLE_ID), XEX_SIZE)
        write(File(picked, "dump/game/media/data000.cpk"), "CPK ".toByteArray())
        vm.importGame(Docs.tree("dump"))
        val detail = said(R.string.err_import_unsupported).args.single().toString()
        // The found SHA-1 prefix depends on the bytes written, so only its form is matched; the
        // expected side is fixed text.
        assertTrue(detail, detail.matches(Regex("title ID 4B4E080A, media 12345678, SHA-1 [0-9a-f]{12}; " +
            "esperado title ID 4B4E080A, media 6CC18291, SHA-1 2dffd4d46e72")))
        assertFalse(AppPaths.xexFile.exists())
    }

    @Test
    fun importAndRemoveDlc() {
        write(File(picked, "dlc/Pack.bin"), dlc("LIVE", "Costume Pack"))
        File(picked, "dlc/readme.txt").writeText("not a package")
        // One package and one text file in a single batch: only the package is accepted, so the
        // added count is 1.
        vm.importDlc(listOf(Docs.doc("dlc/Pack.bin"), Docs.doc("dlc/readme.txt")))
        assertEquals(listOf(1), said(R.string.msg_dlc_added).args)
        // installed is false because no marker file exists yet; it is written further down.
        assertEquals(listOf(DlcFiles.Package("Pack.bin", "Costume Pack", 4096, installed = false)), vm.dlcs)
        assertTrue(File(picked, "dlc/Pack.bin").readBytes().contentEquals(File(DlcFiles.dir, "Pack.bin").readBytes()))

        vm.importDlc(listOf(Docs.doc("dlc/readme.txt")))
        // The rejected count is 1, and the earlier package stays the only file in DlcFiles.dir.
        assertEquals(listOf(1), said(R.string.err_dlc_bad).args)
        assertEquals(listOf("Pack.bin"), DlcFiles.dir.list()!!.toList())

        // As the game leaves an installed package: its marker, its folder and its header.
        val mgr = File(AppPaths.appDir, "mgr/0000000000000000/4B4E080A")
        File(DlcFiles.dir, "Pack.bin.instalado").writeText("Costume Pack")
        write(File(mgr, "00000002/Pack.bin/content.bin"), ByteArray(10))
        write(File(mgr, "Headers/00000002/Pack.bin.header"), ByteArray(10))
        vm.removeDlc("Pack.bin")
        said(R.string.msg_dlc_removed)
        assertEquals(emptyList<DlcFiles.Package>(), vm.dlcs)
        // The marker file is deleted too, so the folder ends empty.
        assertEquals(emptyList<String>(), DlcFiles.dir.list()!!.toList())
        assertFalse(File(mgr, "00000002/Pack.bin").exists())
        assertFalse(File(mgr, "Headers/00000002/Pack.bin.header").exists())
    }

    @Test
    fun recheckShowsTheChecklistAndDeletesStaleFiles() {
        val game = AppPaths.gameDir
        write(File(game, "default.xex"), xex(TITLE_ID), XEX_SIZE)
        write(File(game, "media/data000.cpk"), "CPK data".toByteArray())
        write(File(game, "media/data001.cpk"), "XXXX data".toByteArray())
        write(File(game, "media/sound/stream.cpk"), "CPK data".toByteArray())
        write(File(game, "media/sound/streamEnglish(US).cpk"), "CPK data".toByteArray())
        write(File(game, "media/sound/Init.bnk"), "bnk".toByteArray())
        File(game, "media/movie").mkdirs()
        File(game, ".swordman-install").writeText("999\tmedia/sound/stream.cpk")
        // An ISO is the source: the extracted media/ folder is left over.
        File(game, ".zandatsu-iso").writeText("${Docs.doc("gone.iso")}\n123\n")

        // With true the recheck ends in a message; playRefusesWhatIsNotPlayable calls it with
        // false and waits on state instead.
        vm.refreshInstall(true)
        said(R.string.msg_verify_problems)
        // media/movie exists but is empty and still counts as MISSING.
        assertEquals(mapOf(
            "default.xex" to FileStatus.DIFFERENT,
            "media/data000.cpk" to FileStatus.OK,
            "media/data001.cpk" to FileStatus.WRONG_SIZE,
            "media/sound/stream.cpk" to FileStatus.WRONG_SIZE,
            "media/sound/streamEnglish(US).cpk" to FileStatus.OK,
            "media/sound/Init.bnk" to FileStatus.OK,
            "media/movie" to FileStatus.MISSING,
            "media/movie_ui" to FileStatus.MISSING,
        ), vm.install!!.checks.associate { it.name to it.status })
        // The stale total is the sum of the written media files: 8 for data000 ("CPK data"), 9 for
        // data001 ("XXXX data"), 8 and 8 for the two stream files, and 3 for Init.bnk, giving 36.
        // default.xex, the markers and the empty movie folder add nothing.
        assertEquals(8 + 9 + 8 + 8 + 3L, vm.staleBytes)

        vm.deleteStaleFiles()
        // Three conditions together: the total reset, busy cleared, and a fresh check that no
        // longer finds data000. Any one alone could hold before the deletion is finished.
        waitFor("stale files deleted") { vm.staleBytes == 0L && vm.busy == null &&
            vm.install?.checks?.first { it.name == "media/data000.cpk" }?.status == FileStatus.MISSING }
        // Only the xex and the two marker files remain; the whole media tree is gone.
        assertEquals(setOf("default.xex", ".swordman-install", ".zandatsu-iso"), game.list()!!.toSet())
    }

    @Test
    fun playRefusesWhatIsNotPlayable() {
        vm.play(app)
        // Nothing is installed yet, and the refusal carries "-" as its argument.
        assertEquals(listOf("-"), said(R.string.msg_not_installed).args)

        // A dump of another region/build in place: default.xex is DIFFERENT, so nothing starts.
        val game = AppPaths.gameDir
        write(File(game, "default.xex"), xex(TITLE_ID), XEX_SIZE)
        for (f in listOf("data000.cpk", "data001.cpk", "sound/stream.cpk", "sound/streamEnglish(US).cpk", "movie/a.usm"))
            write(File(game, "media/$f"), "CPK ".toByteArray())
        write(File(game, "media/sound/Init.bnk"), "bnk".toByteArray())
        vm.refreshInstall(false)
        waitFor("install rechecked") { vm.install?.xex?.status == FileStatus.DIFFERENT }
        // No required check other than the xex is MISSING, so the refusal below comes from
        // default.xex alone.
        assertTrue(vm.install!!.checks.filter { it.name != "default.xex" }.all { it.status != FileStatus.MISSING || !it.required })
        vm.play(app)
        said(R.string.err_import_region)
        // No intent was sent, so play stopped before starting GameActivity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun launchOptions() {
        vm.createShortcut(app)
        said(R.string.msg_shortcut_requested)
        val sm = app.getSystemService(ShortcutManager::class.java)
        val pinned = sm.pinnedShortcuts.single()
        assertEquals("play_mgr", pinned.id)
        assertEquals(LauncherViewModel.PLAY_ACTION, pinned.intent!!.action)
        // The pinned shortcut opens GameActivity with PLAY_ACTION.
        assertEquals(GameActivity::class.java.name, pinned.intent!!.component!!.className)
        shadowOf(sm).setIsRequestPinShortcutSupported(false)
        vm.createShortcut(app)
        // With pin support turned off, the same call reports that shortcuts are unsupported.
        said(R.string.msg_shortcut_unsupported)

        // Orientation and skip logos land in the shared prefs that GameActivity and a new launcher read.
        vm.setOrientation(GameOrientation.PORTRAIT)
        vm.changeSkipLogos(true)
        // Read straight from the prefs file to check the exact keys and stored values.
        val prefs = app.getSharedPreferences("swordman", Context.MODE_PRIVATE)
        assertEquals("portrait", prefs.getString("game_orientation", null))
        assertTrue(prefs.getBoolean("cheat_skip_logos", false))
        // A second view-model reads the same prefs when created, so both settings carry over to a
        // new launcher.
        val again = LauncherViewModel(app)
        assertEquals(GameOrientation.PORTRAIT, again.gameOrientation)
        assertTrue(again.skipLogos)
    }
}
