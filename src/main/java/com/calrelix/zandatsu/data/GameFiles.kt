package com.calrelix.zandatsu.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.security.MessageDigest

/**
 * The game data on storage: checking the install and importing it, either
 * from a picked folder (SAF) or from an ISO.
 *
 * default.xex is always copied; media files already on disk with the right
 * length are skipped. Every import writes a manifest of what it copied.
 */
object GameFiles {

    /** Status of every game file (always recalculated). */
    fun check(
        onProgress: (ImportProgress) -> Unit = {},
    ): GameInstall = GameInstall(buildList {
        val xex = AppPaths.xexFile
        add(
            FileCheck(
                "default.xex",
                true,
                when {
                    !xex.isFile -> FileStatus.MISSING
                    xex.length() != 7446528L -> FileStatus.WRONG_SIZE
                    // Hashing only runs once the length matches.
                    sha1(xex.inputStream(), xex.length()) { d, t ->
                        onProgress(ImportProgress.Hashing(xex.name, d, t))
                    } != "2dffd4d46e727d4a64c331d54251c4d9a0a26edf" -> FileStatus.DIFFERENT
                    else -> FileStatus.OK
                },
            )
        )

        // Paths whose length no longer matches the manifest. Read once, not per row.
        val committed = manifestProblems()
        val iso = IsoSource.current()
        val inIso = if (iso != null) IsoSource.files() else null
        for (entry in BaseRom.FILES) {
            val file = File(AppPaths.gameDir, entry.path)
            // An empty folder counts as missing; list() returns null when the folder can't be
            // read.
            val exists = if (entry.directory) file.isDirectory && !file.list().isNullOrEmpty()
            else file.isFile

            // A file read straight from the chosen ISO counts as present.
            val fromDisc = iso != null && inIso != null &&
                (if (entry.directory) inIso.any { it.startsWith("${entry.path.lowercase()}/") }
                 else inIso.contains(entry.path.lowercase()))

            // "Exists" isn't enough: compare against the manifest from the
            // import, and check the magic of .CPK files on disk.
            val listed = committed.any {
                // A directory entry matches any manifest path below it.
                if (entry.directory) it.lowercase().startsWith("${entry.path.lowercase()}/")
                else it.equals(entry.path, ignoreCase = true)
            }
            val truncated = listed ||
                (exists && !entry.directory &&
                    entry.path.endsWith(".CPK", ignoreCase = true) &&
                    !cpkLooksOk(file))

            add(
                FileCheck(
                    entry.path, entry.required,
                    when {
                        // A file is missing only if it is neither on disk nor readable from the
                        // ISO.
                        !exists && !fromDisc -> FileStatus.MISSING
                        truncated -> FileStatus.WRONG_SIZE
                        else -> FileStatus.OK
                    }
                )
            )
        }
    })

    // ----- SAF -----

    fun importFolder(
        context: Context,
        tree: Uri,
        onProgress: (ImportProgress) -> Unit,
    ) {
        var root = DocumentFile.fromTreeUri(context, tree)!!
        // Accept the folder with the game inside, or one level up.
        root = root.child("game")?.takeIf { it.isDirectory } ?: root

        val xex = root.child("default.xex")
            ?: throw ImportException(ImportException.Reason.NO_XEX)
        val mediaDir = root.child("media")?.takeIf { it.isDirectory }
            ?: throw ImportException(ImportException.Reason.NO_DATA_FOLDER)

        // Reject by length before hashing.
        if (xex.length() != 7446528L) {
            throw ImportException(
                ImportException.Reason.BAD_XEX,
                xex.name.orEmpty()
            )
        }

        val cr = context.contentResolver
        val xexHash = sha1(cr.openInputStream(xex.uri)!!, xex.length()) { d, t ->
            onProgress(ImportProgress.Hashing("default.xex", d, t))
        }
        if (xexHash != "2dffd4d46e727d4a64c331d54251c4d9a0a26edf") {
            // Only the header is needed to tell what the file is.
            val header = cr.openInputStream(xex.uri)!!.use { input ->
                val out = ByteArray(64 * 1024)
                var at = 0
                while (at < 64 * 1024) {
                    val n = input.read(out, at, 64 * 1024 - at)
                    if (n < 0) break
                    at += n
                }
                out.copyOf(at)
            }
            rejectXex(header, xexHash)
        }

        val mediaFiles = mutableListOf<Pair<DocumentFile, String>>() // (doc, relative path)
        onProgress(ImportProgress.Reading("media"))
        // The "media" prefix makes folder paths look like disc paths.
        mediaDir.walk("media", mediaFiles)
        requireFiles(mediaFiles.map { it.second })

        // total counts every file because skipped files still advance the meter. The space check
        // counts only what will be written, and default.xex always is.
        val total = xex.length() + mediaFiles.sumOf { it.first.length() }
        ensureSpace(xex.length() + mediaFiles
            .filterNot { (doc, rel) -> sameSize(rel, doc.length()) }
            .sumOf { it.first.length() }
        )

        val meter = Meter(total, onProgress)
        val buffer = ByteArray(1 shl 20)
        // default.xex is removed before media is copied and is written last, so an import that
        // stops partway leaves no default.xex and check() reports it missing.
        AppPaths.xexFile.delete()
        for ((doc, rel) in mediaFiles) {
            copyFolderEntry(meter, cr, buffer, doc, rel)
        }
        copyFolderEntry(meter, cr, buffer, xex, "default.xex")

        writeManifest(
            mediaFiles.map { (doc, rel) -> rel to doc.length() } +
                ("default.xex" to xex.length())
        )

        onProgress(ImportProgress.Copying("", total, total))
        // The folder is now the source, so a previously chosen ISO must no longer count files as
        // present.
        IsoSource.clear()
        GameLib.install(context, onProgress)
    }

    /**
     * Copies a folder file, skipping what is already on disk with the right
     * size (default.xex is always copied).
     */
    private fun copyFolderEntry(
        meter: Meter,
        cr: ContentResolver,
        buffer: ByteArray,
        doc: DocumentFile,
        rel: String,
    ) {
        val dest = gameFile(rel)
        val shortcut = rel != "default.xex"
        // Only the length is compared, not the content.
        if (dest.isFile && dest.length() == doc.length() && shortcut) {
            meter.add(rel, doc.length())
            return
        }
        dest.parentFile?.mkdirs()
        // The copy goes to a .part file and is renamed only when complete, so dest never holds a
        // partial file. On failure the .part is deleted.
        val part = File(dest.parentFile, dest.name + ".part")
        try {
            // If no descriptor can be had, the stream copy below takes over.
            val pfd = try {
                cr.openFileDescriptor(doc.uri, "r")
            } catch (e: Exception) {
                null
            }
            if (pfd != null) pfd.use { p ->
                FileInputStream(p.fileDescriptor).channel.use { src ->
                    FileOutputStream(part).use { out ->
                        copyRange(
                            src, 0, doc.length(), out.channel,
                            onBytes = { meter.add(rel, it) }
                        )
                    }
                }
            } else cr.openInputStream(doc.uri)!!.use { input ->
                part.outputStream().use { out ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        meter.add(rel, n.toLong())
                    }
                }
            }
            // renameTo is not guaranteed to replace an existing file.
            if (dest.exists()) dest.delete()
            if (!part.renameTo(dest)) throw ImportException(ImportException.Reason.IO, rel)
        } catch (e: ImportException) {
            part.delete()
            throw e
        } catch (e: Exception) {
            part.delete()
            // Name the file in the error.
            throw ImportException(ImportException.Reason.IO, "$rel: ${e.message}")
        }
    }

    /** Collects every file below this folder as (doc, relative path). */
    private fun DocumentFile.walk(prefix: String, out: MutableList<Pair<DocumentFile, String>>) {
        for (child in listFiles()) {
            // Documents without a name are skipped.
            val name = child.name ?: continue
            if (
                child.isDirectory
            ) child.walk("$prefix/$name", out)
            else out += child to "$prefix/$name"
        }
    }

    /**
     * Case-insensitive; the first match wins if names differ only in case.
     */
    private fun DocumentFile.child(fileName: String): DocumentFile? =
        listFiles().firstOrNull {
            it.name.equals(
                fileName,
                ignoreCase = true
            )
        }

    // ----- ISO -----

    /**
     * Imports from an ISO. When the disc can be kept as a source, only
     * default.xex is copied; otherwise the whole media/ tree is copied too.
     */
    @Throws(ImportException::class)
    fun importIso(
        context: Context, uri: Uri,
        onProgress: (ImportProgress) -> Unit,
    ) {
        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
             ?: throw ImportException(ImportException.Reason.IO, "iso")
        pfd.use {
            val ch = FileInputStream(pfd.fileDescriptor).channel
            ch.use {
                onProgress(ImportProgress.Reading("ISO"))
                val xdvdfs = Xdvdfs.open(ch) ?: throw ImportException(ImportException.Reason.NOT_A_DISC)
                // Written as default.xex whatever case the disc gives it, where check() looks.
                val xex = xdvdfs.files.firstOrNull { it.path.equals("default.xex", ignoreCase = true) }
                     ?.copy(path = "default.xex") ?: throw ImportException(ImportException.Reason.NO_XEX)
                // A wrong length already rules the disc out: judge it from the header alone.
                if (xex.size != 7446528L) {
                    val head = ByteBuffer.allocate(minOf(xex.size, 64L * 1024).toInt())
                    // An offset past the end reads nothing, leaving an empty header that rejectXex
                    // turns into BAD_XEX. One read may fill less than the buffer; only the bytes
                    // read are passed on.
                    if (xex.offset < ch.size()) ch.read(head, xex.offset)
                    rejectXex(head.array().copyOf(head.position()), "size ${xex.size}")
                }

                // An extent past the end of the image means a cut dump.
                val end = ch.size()
                // Example: a 4.00 GB image with an entry ending at 4.50 GB gives "path, 4.00 /
                // 4.50 GB".
                xdvdfs.files.firstOrNull { it.offset + it.size > end }?.let {
                    throw ImportException(
                        ImportException.Reason.TRUNCATED,
                        "%s, %.2f / %.2f GB".format(it.path, end / 1e9, (it.offset + it.size) / 1e9)
                    )
                }

                // Hash default.xex, keeping its first 64 KB for the rejection message.
                val sha1 = MessageDigest.getInstance("SHA-1")
                val raw = ByteArrayOutputStream()
                xdvdfs.read(ch, xex) { b, n ->
                    sha1.update(b, 0, n)
                    // Caps the kept header at 65536 bytes. With 61440 kept and a 1048576-byte
                    // chunk, only 4096 more are written.
                    if (raw.size() < 64 * 1024) raw.write(b, 0, minOf(n, 64 * 1024 - raw.size()))
                }
                // Lowercase hex, to match the expected digest.
                val got = sha1.digest().joinToString("") { "%02x".format(it) }

                if (got != "2dffd4d46e727d4a64c331d54251c4d9a0a26edf") rejectXex(raw.toByteArray(), got)

                // media/ in disc order, then default.xex last.
                val mediaEntries = xdvdfs.files
                    .filter { it.path.startsWith("media/", ignoreCase = true) && it !== xex }
                    .sortedBy { it.offset }
                val layout = mediaEntries + xex
                requireFiles(layout.map { it.path })

                // As in the folder import, default.xex stays absent until the end, so an
                // interrupted import shows as missing.
                AppPaths.xexFile.delete()

                // A statSize of 0 or less means the size is unknown, and the disc is not kept as a
                // source.
                if (pfd.statSize > 0 && IsoSource.save(uri, end)) {
                    // The disc stays the source of media/: only default.xex is copied.
                    ensureSpace(xex.size)
                    copyEntry(ch, xex, Meter(xex.size, onProgress))
                    writeManifest(listOf(xex.path to xex.size))
                    AppLog.i("import", "ISO lida no lugar: so o default.xex copiado")
                    onProgress(ImportProgress.Copying("", xex.size, xex.size))
                } else {
                    IsoSource.clear()
                    val grand = layout.sumOf { it.size }
                    // grand covers every entry for the meter, while the space check covers only
                    // entries to be written.
                    ensureSpace(xex.size + layout.filter { it !== xex && !sameSize(it.path, it.size) }.sumOf { it.size })
                    val meter = Meter(grand, onProgress)
                    for (f in layout) {
                        val done = File(AppPaths.gameDir, f.path)
                        // Entries already on disk with the same length are skipped; default.xex is
                        // always copied.
                        if (f === xex || !done.isFile || done.length() != f.size) copyEntry(ch, f, meter)
                        else meter.add(f.path, f.size)
                    }
                    // Only the four-byte magic is checked, after copying.
                    for (m in layout.filter { it.path.endsWith(".cpk", true) }) {
                        if (!cpkLooksOk(File(AppPaths.gameDir, m.path))) throw ImportException(ImportException.Reason.BAD_DATA, m.path)
                    }
                    writeManifest(layout.map { it.path to it.size })
                    onProgress(ImportProgress.Copying("", grand, grand))
                }
            }
        }
        // Runs after the ISO descriptor and channel are closed.
        GameLib.install(context, onProgress)
    }

    // ----- helpers -----

    class Meter(
        val total: Long, val onProgress: (ImportProgress) -> Unit,
    ) {
        var done = 0L
        private var last = 0L
        private val start = System.nanoTime()
        fun add(file: String, n: Long) {
            done += n
            // Report every ~8 MB to not flood the UI.
            if (done - last >= 8L shl 20 || done >= total) {
                last = done
                val sec = (System.nanoTime() - start) / 1e9
                // Under 0.2 s the rate is reported as 0. Example: 83886080 bytes after 2 s gives
                // 41943040 B/s.
                val bps = if (sec > 0.2) (done / sec).toLong() else 0L
                onProgress(ImportProgress.Copying(file, done, total, bps))
            }
        }
    }

    /** Copies one disc entry to the game folder through a .part file. */
    private fun copyEntry(ch: FileChannel, entry: Xdvdfs.FileEntry, meter: Meter) {
        val dest = gameFile(entry.path)
        dest.parentFile?.mkdirs()
        val part = File(dest.parentFile, dest.name + ".part")
        try {
            FileOutputStream(part).use { out ->
                copyRange(
                    ch, entry.offset, entry.size, out.channel,
                    onBytes = { meter.add(entry.path, it) }
                )
            }
            if (dest.exists()) dest.delete()
            if (!part.renameTo(dest)) throw ImportException(ImportException.Reason.IO, entry.path)
        } catch (e: ImportException) {
            part.delete()
            throw e
        } catch (e: Exception) {
            part.delete()
            throw ImportException(ImportException.Reason.IO, "${entry.path}: ${e.message}")
        }
    }

    /**
     * Copies [length] bytes from [offset] of [src] into [dst], with
     * transferTo in 64 MB steps and a buffered read as fallback.
     */
    private fun copyRange(
        src: FileChannel,
        offset: Long,
        length: Long,
        dst: FileChannel,
        onBytes: (Long) -> Unit,
    ) {
        var pos = offset
        var left = length
        while (left > 0) {
            val n = try {
                // transferTo may move fewer bytes than asked, none, or throw. A zero result drops
                // to the buffered copy, which resumes at pos. Each call moves at most 67108864
                // bytes.
                src.transferTo(pos, minOf(left, 64L shl 20), dst)
            } catch (e: IOException) {
                0L
            }
            if (n <= 0) break
            pos += n
            left -= n
            onBytes(n)
        }
        if (left > 0) {
            val buffer = ByteBuffer.allocateDirect(8 shl 20)
            while (left > 0) {
                buffer.clear()
                // Fits an Int, since the limit is at most the 8388608-byte capacity.
                buffer.limit(minOf(left, buffer.capacity().toLong()).toInt())
                val n = src.read(buffer, pos)
                // The source ended before length bytes were read.
                if (n <= 0) throw ImportException(ImportException.Reason.TRUNCATED, "")
                buffer.flip()
                // A channel write can take only part of the buffer.
                while (buffer.hasRemaining()) dst.write(buffer)
                pos += n
                left -= n
                onBytes(n.toLong())
            }
        }
    }

    /** Total bytes of the files in the game folder. */
    fun installedSizeBytes(): Long =
        AppPaths.gameDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    // ----- SHA-1 -----

    /** SHA-1 of a stream with progress. */
    private fun sha1(
        stream: InputStream,
        total: Long,
        onProgress: (done: Long, total: Long) -> Unit,
    ): String {
        val md = MessageDigest.getInstance("SHA-1")
        val buffer = ByteArray(1 shl 20)
        var done = 0L
        stream.use {
            while (true) {
                val n = it.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
                done += n
                onProgress(done, total)
            }
        }
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }

    /** SHA-1 of a regular file with no progress. */
    @Throws(FileNotFoundException::class)
    fun sha1File(f: File): String = sha1(f.inputStream(), f.length()) { _, _ -> }

    // ----- sanity check -----

    /** Whether a file carries the "CPK " magic. */
    private fun cpkLooksOk(f: File): Boolean = try {
        f.inputStream().use {
            val magic = ByteArray(4)
            // False for a file under 4 bytes; any read error also gives false.
            it.read(magic) == 4 && String(magic, Charsets.US_ASCII) == "CPK "
        }
    } catch (e: Exception) {
        false
    }

    /**
     * Every path in the manifest that is missing or has the wrong length.
     * Lines that cannot be parsed are skipped; an unreadable manifest counts
     * as none.
     */
    private fun manifestProblems(): List<String> {
        val m = getManifestFile()
        if (!m.isFile) return emptyList()
        return try {
            val bad = ArrayList<String>()
            for (line in m.readLines()) {
                val tab = line.indexOf('\t')
                // Format is "len\trel". Lines with no tab or an empty length are skipped, and the
                // path is everything after the first tab.
                if (tab <= 0) continue
                val len = line.substring(0, tab).toLongOrNull() ?: continue
                val rel = line.substring(tab + 1)
                val done = File(AppPaths.gameDir, rel)
                if (!(done.isFile && done.length() == len)) bad.add(rel)
            }
            bad
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * default.xex's own identity: title ID and media id from its `XEX2`
     * execution info. Null unless the header can be parsed.
     */
    fun xexIds(header: ByteArray): Pair<Long, Long>? {
        // Read big-endian: "XEX2" at 0, header count at 20, then 8-byte (key, value) pairs from
        // 24.
        if (header.size < 24 || String(header, 0, 4, Charsets.US_ASCII) != "XEX2") return null
        val bb = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
        val count = bb.getInt(20)
        // Bounds the loop so a corrupt count can't walk far.
        if (count !in 0..64) return null
        for (i in 0 until count) {
            val off = 24 + i * 8
            if (off + 8 > header.size) return null
            if (bb.getInt(off) == 0x40006) {
                val v = bb.getInt(off + 4)
                // The value is used as an offset into header, and 16 bytes from it must be
                // present.
                if (v < 0 || v + 16 > header.size) return null
                // Masking reads the fields as unsigned, so an int of -1 becomes 4294967295.
                return (bb.getInt(v + 12).toLong() and 0xFFFFFFFFL) to
                    (bb.getInt(v).toLong() and 0xFFFFFFFFL)
            }
        }
        return null
    }

    /**
     * Always throws: BAD_XEX when the header can't be parsed, OTHER_GAME when the title ID
     * differs, otherwise UNSUPPORTED_VERSION with both sides.
     */
    private fun rejectXex(header: ByteArray, sha1: String): Nothing {
        val ids = xexIds(header)
            ?: throw ImportException(ImportException.Reason.BAD_XEX, sha1.take(12))
        if (ids.first != 1263405066L) {
            throw ImportException(ImportException.Reason.OTHER_GAME, "%08X".format(ids.first))
        }
        throw ImportException(
            ImportException.Reason.UNSUPPORTED_VERSION,
            "title ID %08X, media %08X, SHA-1 %s; esperado title ID %08X, media %08X, SHA-1 %s".format(
                ids.first, ids.second, sha1.take(12),
                1263405066L, 1824621201L, "2dffd4d46e727d4a64c331d54251c4d9a0a26edf".take(12)
            )
        )
    }

    /**
     * The required files must all be present. Case-insensitive.
     */
    private fun requireFiles(present: List<String>) {
        val names = present.map { it.lowercase() }
        val gone = BaseRom.FILES.filter {
            // Directory entries are satisfied by any path below them. Both sides are compared
            // lowercase.
            it.required && names.none { n ->
                if (it.directory) n.startsWith("${it.path.lowercase()}/") else n == it.path.lowercase()
            }
        }.map { it.path }
        if (gone.isNotEmpty()) {
            throw ImportException(
                ImportException.Reason.MISSING_REQUIRED,
                gone.joinToString()
            )
        }
    }

    /** Checks there is room for [need] bytes before copying, and says by how much. */
    private fun ensureSpace(need: Long) {
        AppPaths.gameDir.mkdirs()
        val free = AppPaths.gameDir.usableSpace
        // Keep 64 MB of headroom.
        if (free < need + (64L shl 20)) {
            throw ImportException(
                ImportException.Reason.NO_SPACE,
                "%.1f GB / %.1f GB".format(need / 1e9, free / 1e9)
            )
        }
    }

    private fun getManifestFile() = File(AppPaths.gameDir, ".swordman-install")

    /** The file for [rel] below the game folder; a path that leads outside it is refused. */
    private fun gameFile(rel: String): File {
        val dest = File(AppPaths.gameDir, rel)
        val base = AppPaths.gameDir.canonicalFile
        // Trimming and re-adding the separator stops a sibling such as "gameX" from passing as
        // inside "game", and refuses rel naming the game folder itself. canonicalFile resolves
        // ".." and symlinks first.
        if (!dest.canonicalFile.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)) {
            throw ImportException(ImportException.Reason.IO, rel)
        }
        return dest
    }

    private fun sameSize(rel: String, size: Long) =
        File(AppPaths.gameDir, rel).let { it.isFile && it.length() == size }

    private fun writeManifest(entries: List<Pair<String, Long>>) {
        try {
            // One "len\trel" line per entry, the format manifestProblems parses.
            getManifestFile().writeText(entries.joinToString("\n") { (rel, len) -> "$len\t$rel" })
        } catch (e: Exception) {
            // Best effort: a missing manifest never fails the import.
        }
    }
}
