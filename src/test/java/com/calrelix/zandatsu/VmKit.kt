package com.calrelix.zandatsu

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.util.ReflectionHelpers

/** What the view-model and import tests build on: bounded waits, made-up game files, a SAF host. */
object VmKit {
    const val TITLE_ID = 0x4B4E080AL
    const val XEX_SIZE = 7_446_528L

    /**
     * Runs the main looper until [cond] holds, for at most [seconds], then once more. With [stepMs]
     * each round also moves the main looper's clock on by that much, for work posted with a delay.
     */
    fun waitFor(what: String, stepMs: Long = 0, seconds: Long = 10, cond: () -> Boolean) {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            if (stepMs > 0) main.idleFor(Duration.ofMillis(stepMs)) else main.idle()
            Thread.sleep(10)
        }
        main.idle()
    }

    /**
     * As in a new process: lifecycle's view-model factory keeps the Application it was first given,
     * and Robolectric keeps the factory across tests while it makes a new Application for each.
     */
    fun newProcess() =
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)

    /** File contents: [head] at the start, zeros up to [size] (sparse on disk). */
    class Blob(val head: ByteArray, val size: Long = head.size.toLong())

    /** A default.xex header: "XEX2", one optional header (execution info) with media and title id. */
    fun xex(titleId: Long, mediaId: Long = 0x12345678L): ByteArray =
        ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN).apply {
            put("XEX2".toByteArray())
            putInt(20, 1).putInt(24, 0x40006).putInt(28, 32)
            putInt(32, mediaId.toInt()).putInt(44, titleId.toInt())
        }.array()

    /** A package header of [magic] with its display name in UTF-16BE at 1041. */
    fun dlc(magic: String, name: String): ByteArray = ByteArray(4096).also { b ->
        magic.toByteArray().copyInto(b)
        name.toByteArray(Charsets.UTF_16BE).copyInto(b, 1041)
    }

    /**
     * Writes an XDVDFS image of [tree] (name -> Blob, or name -> map for a folder): the volume
     * descriptor at 0x10000, each folder's entry table in its own sectors, linked through right
     * children. Returns each path's byte offset in the image.
     */
    fun xdvdfs(out: File, tree: Map<String, Any>): Map<String, Long> {
        val offsets = LinkedHashMap<String, Long>()
        RandomAccessFile(out, "rw").use { raf ->
            raf.setLength(0)
            var next = 33L
            fun alloc(bytes: Long) = next.also { next += maxOf(1L, (bytes + 2047) / 2048) }
            fun dir(path: String, entries: Map<String, Any>): Pair<Long, Long> {
                val sizes = entries.keys.map { (14 + it.length + 3) / 4 * 4 }
                val at = alloc(sizes.sum().toLong())
                val table = ByteBuffer.allocate(sizes.sum()).order(ByteOrder.LITTLE_ENDIAN)
                var pos = 0
                entries.entries.forEachIndexed { i, (name, v) ->
                    val full = if (path.isEmpty()) name else "$path/$name"
                    val (sector, size) = if (v is Blob) {
                        alloc(v.size).also { raf.seek(it * 2048); raf.write(v.head) } to v.size
                    } else dir(full, @Suppress("UNCHECKED_CAST") (v as Map<String, Any>))
                    offsets[full] = sector * 2048
                    val right = if (i + 1 < sizes.size) (pos + sizes[i]) / 4 else 0
                    table.putShort(pos + 2, right.toShort()).putInt(pos + 4, sector.toInt())
                        .putInt(pos + 8, size.toInt()).put(pos + 12, (if (v is Blob) 0x80 else 0x10).toByte())
                        .put(pos + 13, name.length.toByte())
                    name.toByteArray(Charsets.ISO_8859_1).forEachIndexed { k, c -> table.put(pos + 14 + k, c) }
                    pos += sizes[i]
                }
                raf.seek(at * 2048)
                raf.write(table.array())
                return at to sizes.sum().toLong()
            }
            val (root, rootSize) = dir("", tree)
            raf.seek(0x10000)
            raf.write("MICROSOFT*XBOX*MEDIA".toByteArray())
            raf.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(root.toInt()).putInt(rootSize.toInt()).array())
            raf.setLength(maxOf(raf.length(), next * 2048))
        }
        return offsets
    }

    /** Writes [size] bytes at [file] starting with [head] (sparse). */
    fun write(file: File, head: ByteArray, size: Long = head.size.toLong()): File {
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { it.setLength(0); it.write(head); it.setLength(size) }
        return file
    }

    /**
     * The documents host (SAF) that the pickers hand uris from: a provider over a folder that
     * answers DocumentsContract uris, document id = path below it. [tree] and [doc] give the uris
     * that OpenDocumentTree and OpenDocument (or CreateDocument) would return; DocumentFile lists a
     * tree's documents by query and makes new ones by call. (A plain provider: Robolectric calls the
     * query form that DocumentsProvider refuses.)
     */
    class Docs : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val c = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME))
            val id = DocumentsContract.getDocumentId(uri)
            val ids = if (uri.lastPathSegment == "children") File(root, id).list()!!.sorted().map { "$id/$it" } else listOf(id)
            for (doc in ids) {
                val f = File(root, doc)
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, doc).add(Document.COLUMN_DISPLAY_NAME, f.name)
                    .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                    .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE or Document.FLAG_DIR_SUPPORTS_CREATE)
            }
            return c
        }

        /** DocumentsContract.createDocument: an empty file in the parent folder. */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            check(method == "android:createDocument") { method }
            @Suppress("DEPRECATION")
            val parent = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
            val id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME)
            File(root, id).createNewFile()
            return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id)) }
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

        companion object {
            const val AUTHORITY = "com.calrelix.zandatsu.test.documents"
            lateinit var root: File

            fun install(folder: File) {
                root = folder.apply { mkdirs() }
                Robolectric.buildContentProvider(Docs::class.java).create(AUTHORITY)
            }

            fun doc(path: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, path)
            fun tree(path: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, path)
        }
    }
}
