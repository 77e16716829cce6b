package com.calrelix.zandatsu.data

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Backup/restore dos saves do jogo.
 *
 * Layout dos saves:
 *   <appDir>/mgr/<slot>/4B4E080A/00000001/SaveData/...
 * O zip guarda os arquivos como:
 *   <slot>/SaveData/<arquivos>
 * mais o marcador zandatsu_saves.txt na raiz.
 */
object SaveManager {
    private const val TITLE_ID = "4B4E080A"
    private const val MARKER = "zandatsu_saves.txt"

    /** Diretório local dos backups automáticos. */
    private val autoDir: File get() = File(AppPaths.internalDir, "save_backups")

    data class Backup(
        val name: String,      // "Zandatsu-saves-…zip" ou "auto-…zip"
        val size: Long,
        val time: Long,        // lastModified (ms)
        val uri: Uri?,         // null = source interna (autoDir)
        val file: File?
    )

    /** Pastas SaveData dos slots que têm save gravado (em appDir/mgr). */
    fun saveDirs(): List<File> {
        val mgr = File(AppPaths.appDir, "mgr")
        // If mgr is missing, listFiles is null and the result is an empty list.
        return mgr.listFiles()
            ?.mapNotNull { File(it, "$TITLE_ID/00000001/SaveData") }
            ?.filter { it.isDirectory }
            ?: emptyList()
    }

    private fun saveFiles(): List<Pair<File, String>> =
        // parentFile chain: .../<slot>/<TITLE>/00000001/SaveData → .parentFile.parentFile.parentFile = <slot>
        saveDirs().flatMap { dir ->
            val slot = dir.parentFile!!.parentFile!!.parentFile!!.name
            dir.walkTopDown()
                .filter { it.isFile && it.name != ".swordman_test" }
                .map { it to "$slot/SaveData/${File(it.toRelativeString(dir)).path}" }
                .toList()
        }

    fun hasSaves(): Boolean = saveFiles().isNotEmpty()

    /** Gera um .zip com todos os saves em OutputStream aberto (fecha o stream). */
    private fun writeZip(stream: OutputStream): Int {
        var n = 0
        ZipOutputStream(stream.buffered()).use { zip ->
            zip.putNextEntry(ZipEntry(MARKER))
            zip.write("Zandatsu saves ${stamp()}\n"
                .toByteArray())
            zip.closeEntry()
            for ((file, entry) in saveFiles()) {
                // Keeps each file's modification time in the zip.
                zip.putNextEntry(ZipEntry(entry).apply { time = file.lastModified() })
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
                n++
            }
        }
        // Counts save files only. The marker is not included.
        return n
    }

    private fun stamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    /** Backup automático local (save_backups). */
    fun autoBackup(): File? {
        if (!hasSaves()) return null
        autoDir.mkdirs()
        val out = File(autoDir, "auto-${stamp()}.zip")
        FileOutputStream(out).use { writeZip(it) }
        // Mantém só os 5 backups locais mais recentes.
        autoDir.listFiles()?.sortedByDescending { it.lastModified() }
            ?.drop(5)?.forEach { it.delete() }
        return out
    }

    /** Exporta os saves para uma pasta escolhida via SAF. Retorna o nome do arquivo. */
    fun exportTo(ctx: Context, tree: Uri): String {
        val dir = DocumentFile.fromTreeUri(ctx, tree)!!
        val name = "Zandatsu-saves-${stamp()}.zip"
        val doc = dir.createFile("application/zip", name) ?: error("createFile")
        val out = ctx.contentResolver.openOutputStream(doc.uri) ?: error("open")
        val count = out.use { writeZip(it) }
        AppLog.i("saves", "exportado $name: $count arquivos")
        return name
    }

    /** Lista backups exportados (pasta SAF escolhida) e automáticos (autoDir). */
    fun list(ctx: Context, tree: Uri?): List<Backup> {
        val found = mutableListOf<Backup>()
        tree?.let {
            try {
                DocumentFile.fromTreeUri(ctx, it)?.listFiles()?.forEach { doc ->
                    val n = doc.name ?: ""
                    if (n.startsWith("Zandatsu-saves-") && n.endsWith(".zip")) {
                        found += Backup(
                            n, doc.length(),
                            doc.lastModified(),
                            doc.uri, null
                        )
                    }
                }
            } catch (_: Throwable) {}
        }
        autoDir.listFiles()?.forEach { f ->
            found += Backup(f.name, f.length(), f.lastModified(), null, f)
        }
        // Newest first across both sources.
        return found.sortedByDescending { it.time }
    }

    private fun open(ctx: Context, b: Backup): InputStream =
        b.file?.inputStream() ?: ctx.contentResolver.openInputStream(b.uri!!) ?: error("open")

    /** Valida o conteúdo sem escrever nada no disco. Retorna o número de saves. */
    private fun validate(ctx: Context, b: Backup): Int {
        var saveCount = 0
        var markerOk = false
        open(ctx, b).use { input ->
            ZipInputStream(input).use { zip ->
                while (true) {
                    val e = zip.nextEntry ?: break
                    if (e.name == MARKER) { markerOk = true; continue }
                    if (e.isDirectory) continue
                    val n = e.name
                    // Entry names must stay relative, never climb with "..", and sit under a
                    // SaveData folder. Any other entry fails the whole backup before anything is
                    // written.
                    check(!n.contains("..") && !n.startsWith("/") && n.contains("/SaveData/")) {
                        "entry ${e.name}"
                    }
                    saveCount++
                }
            }
        }
        // A zip without the marker, or with only the marker, is refused.
        check(markerOk && saveCount > 0) { "not a Zandatsu backup" }
        return saveCount
    }

    fun gameRunning(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as not running.
        return am.runningAppProcesses?.any { it.processName.endsWith(":game") } == true
    }

    /**
     * Restaura os saves do [b] nos slots do jogo. Retorna o número de arquivos.
     * Recusa se o jogo está rodando.
     * Faz backup automático dos saves atuais ANTES de sobrescrever.
     */
    fun restore(ctx: Context, b: Backup): Int {
        check(!gameRunning(ctx)) { "game running" }
        // Validation comes before the auto backup and the unpacking, so a rejected zip leaves
        // saves and backups untouched.
        validate(ctx, b) // falha cedo: nada alterado até aqui

        // Keeps a copy of the current saves before they are overwritten. It does nothing when
        // there are no saves.
        autoBackup()

        val mgr = File(AppPaths.appDir, "mgr")
        // Descompacta para um diretório temporário primeiro, só então troca os slots.
        val staged = File(AppPaths.cacheDir, "save_restore").apply {
            // Clears leftovers from an earlier restore that was interrupted.
            deleteRecursively(); mkdirs()
        }
        var count = 0
        open(ctx, b).use { input ->
            ZipInputStream(input).use { zip ->
                while (true) {
                    val e = zip.nextEntry ?: break
                    if (e.isDirectory || e.name == MARKER) continue
                    val out = File(staged, e.name)
                    // The trailing separator also rejects sibling paths such as "save_restore2"
                    // that share the staging prefix.
                    check(out.canonicalPath.startsWith(staged.canonicalPath + File.separator)) {
                        "entry ${e.name}"
                    }
                    out.parentFile?.mkdirs()
                    // Copies only the current entry's bytes.
                    FileOutputStream(out).use { zip.copyTo(it) }
                    count++
                }
            }
        }
        // Aplica por slot: apaga o SaveData antigo e copia o restaurado.
        staged.listFiles()?.forEach { slot ->
            val src = File(slot, "SaveData")
            // Staged folders without SaveData are skipped, so that slot is not wiped.
            if (!src.isDirectory) return@forEach
            val dst = File(mgr, "${slot.name}/$TITLE_ID/00000001/SaveData")
            // SaveData is cleared first, so files missing from the backup do not survive. Slots
            // that are not in the backup are left alone.
            dst.deleteRecursively(); dst.mkdirs()
            src.copyRecursively(dst, overwrite = true)
        }
        staged.deleteRecursively()
        AppLog.i("saves", "restaurado ${b.name}: $count arquivos")
        return count
    }
}
