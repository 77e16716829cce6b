/*
 * Covers save backups under Robolectric, using real save folders at
 * mgr/<slot>/4B4E080A/<n>/SaveData. Exports go through the fake document tree and come back as
 * zips. Restores read backups listed from the internal automatic backups folder. restore either
 * refuses with an IllegalStateException and touches nothing, or first writes an automatic backup
 * and then replaces whole slots. autoBackup rotates the automatic backups by modification time.
 */
package com.calrelix.zandatsu.data

import android.app.ActivityManager
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.VmKit.Docs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** The rules of SaveManager: the zip layout, restore's refusals and what a restore replaces. */
@RunWith(RobolectricTestRunner::class)
class SaveManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Builds a slot's SaveData folder if it is missing and returns it.
     */
    private fun slot(name: String) = File(AppPaths.appDir, "mgr/$name/4B4E080A/00000001/SaveData").apply { mkdirs() }

    @Test
    fun exportZipLayout() {
        slot("slot0").resolve("save.bin").writeText("s0")
        slot("slot0").resolve("sub").mkdirs(); slot("slot0").resolve("sub/extra.bin").writeText("e0")
        // The probe file and slot2, which has no SaveData folder, must both stay out of the zip.
        slot("slot0").resolve(".swordman_test").writeText("probe")
        slot("slot1").resolve("save.bin").writeText("s1")
        File(AppPaths.appDir, "mgr/slot2/4B4E080A/00000002").mkdirs()
        Docs.install(File(app.cacheDir, "picked"))
        val folder = File(app.cacheDir, "picked/backups").apply { mkdirs() }
        val tree = Docs.tree("backups")

        // Returns the file name created in the tree. The pattern below is a date and a time.
        val name = SaveManager.exportTo(app, tree)
        assertTrue(name, Regex("""Zandatsu-saves-\d{8}-\d{6}\.zip""").matches(name))
        ZipFile(File(folder, name)).use { z ->
            assertEquals(listOf("zandatsu_saves.txt", "slot0/SaveData/save.bin", "slot0/SaveData/sub/extra.bin", "slot1/SaveData/save.bin"),
                z.entries().toList().map { it.name }.let { listOf(it[0]) + it.drop(1).sorted() })
            assertEquals("s1", String(z.getInputStream(z.getEntry("slot1/SaveData/save.bin")).readBytes()))
        }
        assertEquals(listOf(name), SaveManager.list(app, tree).map { it.name })
    }

    /** A backup dropped into the automatic backups folder, read back through list() as the screen does. */
    private fun backup(name: String, vararg entries: Pair<String, String>): SaveManager.Backup {
        // Backups listed with a null tree are read from this folder.
        val dir = File(AppPaths.internalDir, "save_backups").apply { mkdirs() }
        ZipOutputStream(File(dir, name).outputStream()).use { z ->
            for ((n, text) in entries) { z.putNextEntry(ZipEntry(n)); z.write(text.toByteArray()); z.closeEntry() }
        }
        return SaveManager.list(app, null).first { it.name == name }
    }

    /**
     * Returns the refusal message, or null if the restore went through.
     */
    private fun refused(b: SaveManager.Backup): String? = try { SaveManager.restore(app, b); null } catch (e: IllegalStateException) { e.message }

    @Test
    fun restoreRefusals() {
        slot("slot0").resolve("save.bin").writeText("mine")
        val marker = "zandatsu_saves.txt" to "Zandatsu saves"
        val good = backup("good.zip", marker, "slot0/SaveData/save.bin" to "theirs")
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // A fake ":game" process makes gameRunning true. The check below confirms it is the first
        // refusal.
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:game", 77, arrayOf())))
        assertTrue(SaveManager.gameRunning(app))
        assertEquals("game running", refused(good))
        am.setProcesses(emptyList())

        // A backup needs both the marker and at least one save entry.
        assertEquals("not a Zandatsu backup", refused(backup("nomarker.zip", "slot0/SaveData/save.bin" to "x")))
        assertEquals("not a Zandatsu backup", refused(backup("onlymarker.zip", marker)))
        // A climbing path and a file outside SaveData are both refused, and the message names the
        // offending entry.
        assertEquals("entry ../slot0/SaveData/save.bin", refused(backup("climb.zip", marker, "../slot0/SaveData/save.bin" to "x")))
        assertEquals("entry slot0/other.bin", refused(backup("outside.zip", marker, "slot0/other.bin" to "x")))
        // Nothing was touched, not even an automatic backup.
        assertEquals("mine", slot("slot0").resolve("save.bin").readText())
        // Refusals happen before the automatic backup, which no "auto-" file confirms.
        assertTrue(File(AppPaths.internalDir, "save_backups").list()!!.none { it.startsWith("auto-") })
    }

    @Test
    fun restoreReplacesSlots() {
        slot("slot0").resolve("save.bin").writeText("mine")
        slot("slot0").resolve("stale.bin").writeText("stale")
        slot("slot1").resolve("save.bin").writeText("other slot")
        val b = backup("b.zip", "zandatsu_saves.txt" to "Zandatsu saves",
            "slot0/SaveData/save.bin" to "theirs", "slot3/SaveData/deep/x.bin" to "new slot")

        // The count is the number of restored slots: slot0 and slot3.
        assertEquals(2, SaveManager.restore(app, b))
        // A restored slot holds exactly the backup's files; slots not in it stay; new slots appear.
        assertEquals(listOf("save.bin"), slot("slot0").list()!!.toList())
        assertEquals("theirs", slot("slot0").resolve("save.bin").readText())
        assertEquals("other slot", slot("slot1").resolve("save.bin").readText())
        assertEquals("new slot", slot("slot3").resolve("deep/x.bin").readText())
        // The staging folder is removed after the restore.
        assertFalse(File(AppPaths.cacheDir, "save_restore").exists())
        // The saves it replaced went to an automatic backup first.
        val auto = SaveManager.list(app, null).single { it.name.startsWith("auto-") }
        ZipFile(auto.file!!).use { z ->
            assertEquals("stale", String(z.getInputStream(z.getEntry("slot0/SaveData/stale.bin")).readBytes()))
        }
    }

    @Test
    fun autoBackupKeepsFiveNewest() {
        // With no save slots there is nothing to back up, so the result is null.
        assertEquals(null, SaveManager.autoBackup())
        slot("slot0").resolve("save.bin").writeText("s")
        val dir = File(AppPaths.internalDir, "save_backups").apply { mkdirs() }
        (1..5).forEach { File(dir, "auto-old$it.zip").apply { writeText("z"); setLastModified(1_000_000L * it) } }
        val made = SaveManager.autoBackup()!!
        // Listing is newest first. Adding one backup drops old1, the oldest, so five remain.
        assertEquals((listOf(made.name) + (5 downTo 2).map { "auto-old$it.zip" }), SaveManager.list(app, null).map { it.name })
    }
}
