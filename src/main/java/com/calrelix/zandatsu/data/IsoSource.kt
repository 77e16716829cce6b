package com.calrelix.zandatsu.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.FileInputStream

/**
 * Guarda só a MARCA da ISO escolhida pelo utilizador (SAF URI). Marca:
 * primeira linha = URI, segunda = tamanho esperado.
 */
object IsoSource {
    private lateinit var context: Context
    private val marker get() = File(AppPaths.gameDir, ".zandatsu-iso")

    fun init(ctx: Context) {
        context = ctx.applicationContext
    }

    /**
     * Without a persistable read grant the URI would not reopen later, so no marker is written.
     */
    fun save(uri: Uri, len: Long): Boolean {
        try {
            context.contentResolver
                .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            AppLog.w("import", "ISO sem permissao persistente: $uri", e)
            return false
        }
        marker.parentFile?.mkdirs()
        marker.writeText("$uri\n$len\n")
        return true
    }

    fun clear() {
        marker.delete()
    }

    /**
     * A missing, short or malformed marker gives null instead of throwing.
     */
    fun current(): Pair<Uri, Long>? = try {
        val lines = marker.readLines()
        Uri.parse(lines[0]) to lines[1].toLong()
    } catch (_: Exception) {
        null
    }

    /** Abre a ISO e devolve o fd destacado, ou -1 se não houver ISO ou o tamanho não bater. */
    @JvmStatic
    fun openFd(ctx: Context): Int {
        val (uri, expected) = current() ?: return -1
        return try {
            val pfd = ctx.contentResolver.openFileDescriptor(uri, "r") ?: return -1
            // The file behind the URI no longer has the size recorded when it was chosen, so it is
            // refused.
            if (pfd.statSize != expected) {
                AppLog.w("game", "ISO com outro tamanho (${pfd.statSize}, esperado $expected): $uri")
                pfd.close()
                return -1
            }
            // detachFd hands the descriptor to the caller, who must close it; pfd is not closed
            // here.
            pfd.detachFd().also { AppLog.i("game", "jogo lido da ISO (fd $it): $uri") }
        } catch (e: Exception) {
            AppLog.w("game", "ISO nao abre: $uri", e)
            -1
        }
    }

    // Restos extraídos em game/ (tudo menos default.xex e ficheiros ocultos),
    // só considerados quando há uma ISO marcada.
    private fun staleFiles(): List<File> {
        // With no marked ISO nothing counts as stale, so deleteStale leaves game/ untouched.
        if (current() == null) return emptyList()
        return AppPaths.gameDir.listFiles()
            ?.filter { it.name != "default.xex" && !it.name.startsWith(".") }
            .orEmpty()
    }

    fun staleBytes(): Long =
        staleFiles().sumOf { f -> f.walkTopDown().filter { it.isFile }.sumOf { it.length() } }

    /**
     * Returns the bytes measured before deleting, not what the deletion actually freed.
     */
    fun deleteStale(): Long = staleBytes().also {
        staleFiles().forEach { f -> f.deleteRecursively() }
        AppLog.i("import", "ficheiros extraidos antigos apagados: ${it / 1_000_000} MB")
    }

    /**
     * Caminhos em minúsculas dos ficheiros do XDVDFS da ISO, via `Xdvdfs.open`.
     * Volta `null` se a fonte não estiver acessível.
     */
    fun files(): List<String>? {
        val (uri, expected) = current() ?: return null
        return try {
            val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: return null
            pfd.use {
                // This return leaves files() with null; pfd.use still closes the descriptor.
                if (it.statSize != expected) return null
                FileInputStream(it.fileDescriptor).channel.use { ch ->
                    Xdvdfs.open(ch)?.files?.map { f -> f.path.lowercase() }
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}
