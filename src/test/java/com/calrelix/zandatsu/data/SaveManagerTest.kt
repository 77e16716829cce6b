package com.calrelix.zandatsu.data

import android.app.ActivityManager
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * A document tree over a plain folder: the host side of a folder picked with the document-tree
 * picker, answering the documents protocol that DocumentFile speaks (create by call, the document
 * and its children by query). Its documents' streams are handed to the content resolver directly
 * (Robolectric's stream registry): closing a ParcelFileDescriptor needs java.io opened to
 * Robolectric, which this build's JVM lacks.
 */
class FolderDocuments : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.calrelix.zandatsu.test.folder"
        lateinit var root: File

        /** Serves [dir] and returns the tree uri that the picker would hand back. */
        fun install(dir: File): Uri {
            root = dir.apply { mkdirs() }
            Robolectric.buildContentProvider(FolderDocuments::class.java).create(AUTHORITY)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
        }
    }

    private fun file(id: String) = if (id == "root") root else File(root, id.removePrefix("root/"))
    private fun idOf(f: File): String {
        val id = if (f == root) "root" else "root/" + f.relativeTo(root).path
        val uri = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"), id)
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(f) }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(f) }
        return id
    }

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        check(method == "android:createDocument") { method }
        @Suppress("DEPRECATION")
        val parent = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        val f = File(file(DocumentsContract.getDocumentId(parent)), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
        f.createNewFile()
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, idOf(f))) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val dir = file(DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") dir.listFiles().orEmpty().toList() else listOf(dir)
        val c = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME))
        for (f in files) c.newRow().add(Document.COLUMN_DOCUMENT_ID, idOf(f)).add(Document.COLUMN_DISPLAY_NAME, f.name)
            .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/zip")
            .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
            .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE or Document.FLAG_DIR_SUPPORTS_CREATE)
        return c
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()
}

/** The rules of SaveManager: the zip layout, restore's refusals and what a restore replaces. */
@RunWith(RobolectricTestRunner::class)
class SaveManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun slot(name: String) = File(AppPaths.appDir, "mgr/$name/4B4E080A/00000001/SaveData").apply { mkdirs() }

    @Test
    fun exportZipLayout() {
        slot("slot0").resolve("save.bin").writeText("s0")
        slot("slot0").resolve("sub").mkdirs(); slot("slot0").resolve("sub/extra.bin").writeText("e0")
        slot("slot0").resolve(".swordman_test").writeText("probe")
        slot("slot1").resolve("save.bin").writeText("s1")
        File(AppPaths.appDir, "mgr/slot2/4B4E080A/00000002").mkdirs()
        val folder = Files.createTempDirectory("tree").toFile()
        val tree = FolderDocuments.install(folder)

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
        val dir = File(AppPaths.internalDir, "save_backups").apply { mkdirs() }
        ZipOutputStream(File(dir, name).outputStream()).use { z ->
            for ((n, text) in entries) { z.putNextEntry(ZipEntry(n)); z.write(text.toByteArray()); z.closeEntry() }
        }
        return SaveManager.list(app, null).first { it.name == name }
    }

    private fun refused(b: SaveManager.Backup): String? = try { SaveManager.restore(app, b); null } catch (e: IllegalStateException) { e.message }

    @Test
    fun restoreRefusals() {
        slot("slot0").resolve("save.bin").writeText("mine")
        val marker = "zandatsu_saves.txt" to "Zandatsu saves"
        val good = backup("good.zip", marker, "slot0/SaveData/save.bin" to "theirs")
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:game", 77, arrayOf())))
        assertTrue(SaveManager.gameRunning(app))
        assertEquals("game running", refused(good))
        am.setProcesses(emptyList())

        assertEquals("not a Zandatsu backup", refused(backup("nomarker.zip", "slot0/SaveData/save.bin" to "x")))
        assertEquals("not a Zandatsu backup", refused(backup("onlymarker.zip", marker)))
        assertEquals("entry ../slot0/SaveData/save.bin", refused(backup("climb.zip", marker, "../slot0/SaveData/save.bin" to "x")))
        assertEquals("entry slot0/other.bin", refused(backup("outside.zip", marker, "slot0/other.bin" to "x")))
        // Nothing was touched, not even an automatic backup.
        assertEquals("mine", slot("slot0").resolve("save.bin").readText())
        assertTrue(File(AppPaths.internalDir, "save_backups").list()!!.none { it.startsWith("auto-") })
    }

    @Test
    fun restoreReplacesSlots() {
        slot("slot0").resolve("save.bin").writeText("mine")
        slot("slot0").resolve("stale.bin").writeText("stale")
        slot("slot1").resolve("save.bin").writeText("other slot")
        val b = backup("b.zip", "zandatsu_saves.txt" to "Zandatsu saves",
            "slot0/SaveData/save.bin" to "theirs", "slot3/SaveData/deep/x.bin" to "new slot")

        assertEquals(2, SaveManager.restore(app, b))
        // A restored slot holds exactly the backup's files; slots not in it stay; new slots appear.
        assertEquals(listOf("save.bin"), slot("slot0").list()!!.toList())
        assertEquals("theirs", slot("slot0").resolve("save.bin").readText())
        assertEquals("other slot", slot("slot1").resolve("save.bin").readText())
        assertEquals("new slot", slot("slot3").resolve("deep/x.bin").readText())
        assertFalse(File(AppPaths.cacheDir, "save_restore").exists())
        // The saves it replaced went to an automatic backup first.
        val auto = SaveManager.list(app, null).single { it.name.startsWith("auto-") }
        ZipFile(auto.file!!).use { z ->
            assertEquals("stale", String(z.getInputStream(z.getEntry("slot0/SaveData/stale.bin")).readBytes()))
        }
    }

    @Test
    fun autoBackupKeepsFiveNewest() {
        assertEquals(null, SaveManager.autoBackup())
        slot("slot0").resolve("save.bin").writeText("s")
        val dir = File(AppPaths.internalDir, "save_backups").apply { mkdirs() }
        (1..5).forEach { File(dir, "auto-old$it.zip").apply { writeText("z"); setLastModified(1_000_000L * it) } }
        val made = SaveManager.autoBackup()!!
        assertEquals((listOf(made.name) + (5 downTo 2).map { "auto-old$it.zip" }), SaveManager.list(app, null).map { it.name })
    }
}
