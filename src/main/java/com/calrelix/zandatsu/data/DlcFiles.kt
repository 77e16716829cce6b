/*
 * Imports, lists and removes DLC package files kept in a dlc folder under the app directory.
 * import copies a content Uri into a ".part" file after checking its four-byte header, clears
 * earlier state for the same name, then renames the copy into place. State lives in sidecar files
 * named after the package plus a suffix: list reads them to report installed or damaged packages
 * even when the package file is gone. remove deletes the package, every sidecar, the installed
 * folder and its header file.
 */
package com.calrelix.zandatsu.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object DlcFiles {

    /**
     * file is the name inside dir and the key shared with sidecars; bytes is the file size, or the
     * summed install size when installed.
     */
    data class Package(val file: String, val name: String, val bytes: Long,
                            val installed: Boolean, val damaged: Boolean = false)
    /**
     * Carries the sanitised file name of the rejected input.
     */
    class NotAPackage(val fileName: String) : Exception(fileName)

    private const val DAMAGED = ".danificado"
    private const val INSTALLING = ".a_instalar"
    private const val MARKER = ".instalado"
    const val TITLE_ID = "4B4E080A"

    val dir: File
        get() = File(AppPaths.appDir, "dlc")

    private val installRoot: File
        get() = File(
            AppPaths.appDir,
            "mgr/0000000000000000/$TITLE_ID/00000002"
        )

    // Cabeçalhos de pacote: LIVE, PIRS ou CON
    private fun isPackage(bs: ByteArray): Boolean =
        when (String(bs, 0, 4, Charsets.US_ASCII)) {
            "LIVE", "PIRS", "CON " -> true
            else -> false
        }

    /**
     * Needs the whole 1280-byte prefix, looping because read may return fewer bytes. A shorter
     * file or a bad header gives null. Otherwise 128 bytes at offset 1041 are decoded, cut at the
     * first NUL and trimmed. A blank result or any exception also gives null.
     */
    fun displayName(file: File): String? = try {
        file.inputStream().use { ins ->
            val buf = ByteArray(1280)
            var n = 0
            while (n < buf.size) {
                val k = ins.read(buf, n, buf.size - n)
                if (k < 0) break
                n += k
            }
            // Nome de exibição em UTF-16BE dentro do cabeçalho
            if (n < buf.size || !isPackage(buf)) null
            else String(buf, 1041, 128, Charsets.UTF_16BE)
                .substringBefore('\u0000').trim().ifEmpty { null }
        }
    } catch (e: Exception) {
        null
    }

    @Throws(NotAPackage::class, IOException::class)
    fun `import`(context: Context, uri: Uri, progress: (Long, Long, String) -> Unit): Package {
        val cr = context.contentResolver
        // The timestamp name is used only when the provider gives no display name. total stays -1
        // when the size is unknown and reaches progress that way.
        var nome = "dlc_" + System.currentTimeMillis()
        var total = -1L
        cr.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                c.getString(0)?.let { nome = it }
                if (!c.isNull(1)) total = c.getLong(1)
            }
        }
        // Slashes become underscores so the name stays a single file inside dir.
        val pkg = nome.replace('/', '_')
        dir.mkdirs()
        val part = File(dir, "$pkg.part")
        // A provider that returns no stream is reported like a non-package.
        val input = cr.openInputStream(uri) ?: throw NotAPackage(pkg)
        input.use { ins ->
            val head = ByteArray(4)
            var n = 0
            while (n < 4) {
                val k = ins.read(head, n, 4 - n)
                if (k < 0) break
                n += k
            }
            if (n < 4 || !isPackage(head)) throw NotAPackage(pkg)
            FileOutputStream(part).use { out ->
                out.write(head)
                val buf = ByteArray(1048576)
                var done = 4L
                while (true) {
                    val k = ins.read(buf)
                    if (k < 0) break
                    out.write(buf, 0, k)
                    done += k
                    // Called after every chunk with bytes so far, total (possibly -1) and the file
                    // name.
                    progress(done, total, pkg)
                }
            }
        }
        val dest = File(dir, pkg)
        // Re-importing a name wipes its sidecars and installed content, so list shows it as fresh
        // and not installed.
        dest.delete()
        File(dir, "$pkg$MARKER").delete()
        File(dir, "$pkg$DAMAGED").delete()
        File(dir, "$pkg$INSTALLING").delete()
        File(installRoot, pkg).deleteRecursively()
        part.renameTo(dest)
        return Package(pkg, displayName(dest) ?: pkg, dest.length(), installed = false)
    }

    fun list(): List<Package> = dir.listFiles().orEmpty()
        .filter { it.isFile && !it.name.endsWith(".part") && !it.name.endsWith(INSTALLING) }
        // Markers first, whatever order the folder lists in, so distinctBy keeps their entry.
        .sortedBy { if (it.name.endsWith(DAMAGED)) 0 else if (it.name.endsWith(MARKER)) 1 else 2 }
        .map { f ->
            when {
                f.name.endsWith(DAMAGED) -> {
                    val pkg = f.name.removeSuffix(DAMAGED)
                    // Damaged entries take their name from the sidecar's text and report size 0.
                    val nome = runCatching { f.readText().trim() }
                        .getOrNull().orEmpty().ifEmpty { pkg }
                    Package(pkg, nome, 0, installed = false, damaged = true)
                }
                f.name.endsWith(MARKER) -> {
                    val pkg = f.name.removeSuffix(MARKER)
                    val nome = runCatching { f.readText().trim() }
                        .getOrNull().orEmpty().ifEmpty { pkg }
                    // Installed size is the sum of files under the package's install folder.
                    val bytes = File(installRoot, pkg).walkBottomUp()
                        .filter { it.isFile }
                        .sumOf { it.length() }
                    Package(pkg, nome, bytes, installed = true)
                }
                else -> Package(
                    file = f.name,
                    name = displayName(f) ?: f.name,
                    bytes = f.length(),
                    installed = File(dir, "${f.name}$MARKER").isFile,
                )
            }
        }
        .distinctBy { it.file }
        .sortedBy { it.name.lowercase() }

    fun remove(file: String) {
        File(dir, file).delete()
        File(dir, "$file$MARKER").delete()
        File(dir, "$file$DAMAGED").delete()
        File(dir, "$file$INSTALLING").delete()
        File(installRoot, file).deleteRecursively()
        // The header file sits beside the install root's parent, under Headers.
        File(installRoot.parentFile, "Headers/00000002/$file.header").delete()
    }
}
