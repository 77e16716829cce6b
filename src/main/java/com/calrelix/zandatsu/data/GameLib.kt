package com.calrelix.zandatsu.data

import android.content.Context

import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.Inflater

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.min

import org.json.JSONObject

// Instala o libgame.so a partir de um asset cifrado (AES-GCM por bloco, com
// ZLIB opcional). A chave e o SHA-256 da imagem do XEX do jogo, por isso sem
// o jogo original o asset nao se decifra.
object GameLib {

    class Meta(
        val titleId: String,
        val xexSha1: String,
        val keySha256: String,
        val id: String,
        val size: Long,
    )

    private var cachedVariant: String? = null

    // Duas variantes do libgame: v80 (ARMv8.0) e v82 ("libgame"). Escolhe-se por
    // deteccao de CPU e, se existir, pelo override no ficheiro libgame-variant em
    // getExternalFilesDir ("v80" ou "v82").
    private const val V80 = "libgame-v80"
    private const val V82 = "libgame"

    private fun meta(context: Context): Meta =
        context.assets.open("${variant(context)}.json").use { stream ->
            val json = JSONObject(String(stream.readBytes(), Charsets.UTF_8))
            Meta(
                json.getString("title_id"),
                json.getString("xex_sha1"),
                json.getString("key_sha256"),
                json.getString("id"),
                json.getLong("size"),
            )
        }

    private fun stamp(context: Context) = File(context.filesDir, "libgame.id")

    fun file(context: Context) = File(context.filesDir, "libgame.so")

    // Instalado? Compara o tamanho e o id gravado com os do JSON da variante.
    fun ready(context: Context): Boolean =
        try {
            // A missing stamp makes readText throw, which counts as not installed.
            file(context).length() == meta(context).size &&
                stamp(context).readText() == meta(context).id
        } catch (_: Exception) {
            false
        }

    // Instala o libgame para este jogo; no-op imediato se ja estiver pronto.
    //
    // O asset (<variante>.zdat) e decifrado em streaming para o filesDir, via
    // ficheiro .part renomeado no fim, e so entao se grava o id. O SHA-256 da
    // chave tem de bater com key_sha256 do JSON; cada bloco e autenticado pelo GCM.
    @JvmStatic
    @JvmOverloads
    fun install(
        context: Context,
        onProgress: (ImportProgress) -> Unit = {},
    ) {
        val meta = meta(context)
        if (ready(context)) return
        val xex = AppPaths.xexFile
        if (!xex.isFile) throw ImportException(ImportException.Reason.NO_XEX)
        System.loadLibrary("main")

        onProgress(ImportProgress.Reading("default.xex"))
        // Single-element arrays act as out-parameters for the native call.
        val xexAudit = IntArray(1)
        val titleName = arrayOfNulls<String>(1)
        val key = nativeXexImage(xex.absolutePath, xexAudit, titleName)?.let(::sha256)
        // The JSON holds only the hash of the key, so a wrong XEX is rejected here, before any
        // decryption.
        if (key == null || hex(sha256(key)) != meta.keySha256) {
            val sample = try {
                GameFiles.sha1File(xex)
            } catch (_: Exception) {
                "-"
            }
            throw ImportException(
                ImportException.Reason.UNSUPPORTED_VERSION,
                "title ID %08X, SHA-1 %s%s; esperado title ID %s, SHA-1 %s".format(
                    xexAudit[0], sample.take(12),
                    titleName[0]?.let { " ($it)" }.orEmpty(),
                    meta.titleId, meta.xexSha1.take(12),
                ),
            )
        }

        val dest = file(context)
        val part = File(dest.parentFile, dest.name + ".part")
        // The id is written only after the rename, so an interrupted install never satisfies
        // ready().
        stamp(context).delete()
        try {
            context.assets.open("${variant(context)}.zdat").use { asset ->
                val input = DataInputStream(asset.buffered(1 shl 20))
                val header = ByteArray(24).also { input.readFully(it) }
                val hb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                val legacy = when (hb.getInt(0)) {
                    0x3154445A -> false // "ZDT1"
                    0x3254445A -> true // "ZDT2": blocos com ZLIB
                    else -> throw ImportException(
                        ImportException.Reason.IO, "libgame.zdat")
                }
                val chunk = hb.getInt(4)
                val totalPlain = hb.getLong(8)
                // Only bytes 0..7 come from the header; bytes 8..11 are overwritten with the block
                // index on each pass, so each block has its own nonce under the same key, and a
                // reordered block fails its tag.
                val noncePrefix = ByteArray(12).also { header.copyInto(it, 0, 16, 24) }
                val gcm = Cipher.getInstance("AES/GCM/NoPadding")
                val keySpec = SecretKeySpec(key, "AES")
                // Room for a sealed block: the chunk plus an eighth and 1 KiB of headroom for ZLIB
                // growth, plus the 16-byte GCM tag. With a 1 MiB chunk that is 1048576 + 131072 +
                // 1024 + 16 = 1180688 bytes.
                val sealed = ByteArray(chunk + chunk / 8 + 1024 + 16)
                val plain = ByteArray(chunk)
                // Reutilizado entre blocos; reset() antes de cada um.
                val inflater = Inflater()
                var outLen = 0L
                var blockIdx = 0
                part.outputStream().buffered(1 shl 20).use { out ->
                    while (outLen < totalPlain) {
                        // Every block holds chunk plaintext bytes except the last. With a 1 MiB
                        // chunk and 2.5 MiB in total, the blocks are 1, 1 and 0.5 MiB.
                        val blockPlain = min(chunk.toLong(), totalPlain - outLen).toInt()
                        val clen = if (legacy) {
                            // ZDT2 prefixes each block with its sealed length stored
                            // little-endian, while readInt reads big-endian, hence the byte swap.
                            Integer.reverseBytes(input.readInt())
                        } else {
                            blockPlain + 16 // ZDT1: sem tabela; tamanho = claro + tag
                        }
                        // 16 is the smallest valid length (the tag alone); the upper bound keeps
                        // readFully inside the buffer.
                        if (clen !in 16..sealed.size) {
                            throw ImportException(
                                ImportException.Reason.IO, "libgame.zdat")
                        }
                        input.readFully(sealed, 0, clen)
                        // IV = 8 bytes do cabecalho + indice BE de 32 bits do bloco.
                        ByteBuffer.wrap(noncePrefix, 8, 4).order(ByteOrder.BIG_ENDIAN)
                            .putInt(blockIdx)
                        gcm.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(128, noncePrefix))
                        // The whole 24-byte header is authenticated, so a change to the magic,
                        // chunk, total size or nonce prefix fails every block's tag.
                        gcm.updateAAD(header)
                        val data = gcm.doFinal(sealed, 0, clen)
                        if (legacy) {
                            // Each block is its own ZLIB stream, so the inflater must start fresh.
                            inflater.reset()
                            inflater.setInput(data)
                            var got = 0
                            while (got < blockPlain && !inflater.finished()) {
                                val n = inflater.inflate(plain, got, blockPlain - got)
                                // A stalled inflater leaves got short of blockPlain, which the
                                // check below rejects as a corrupt block.
                                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                                    break
                                }
                                got += n
                            }
                            if (got != blockPlain) {
                                throw ImportException(
                                    ImportException.Reason.IO, "libgame.zdat: pedaco $blockIdx")
                            }
                            out.write(plain, 0, blockPlain)
                        } else {
                            out.write(data)
                        }
                        outLen += blockPlain
                        blockIdx++
                        onProgress(ImportProgress.Unpacking(outLen, totalPlain))
                    }
                }
                inflater.end()
            }
            if (!part.renameTo(dest)) {
                throw ImportException(ImportException.Reason.IO, dest.name)
            }
            stamp(context).writeText(meta.id)
        } catch (e: AEADBadTagException) {
            part.delete()
            throw ImportException(
                ImportException.Reason.UNSUPPORTED_VERSION, "libgame.zdat: ${e.message}")
        } catch (t: Throwable) {
            part.delete()
            throw t
        }
        part.delete()
        AppLog.i(
            "import",
            "libgame.so pronto (${variant(context)}, ${dest.length() / 1048576} MB, id ${meta.id}, title ${meta.titleId})",
        )
    }

    // Le os trofeus do XEX pela biblioteca nativa; null se o ficheiro nao existe ou a leitura falhar.
    @JvmStatic
    fun readAchievementsJson(xex: File, language: Int): String? {
        if (!xex.isFile) return null
        return try {
            System.loadLibrary("main")
            nativeReadAchievements(xex.absolutePath, language)
        } catch (_: Throwable) {
            null
        }
    }

    private fun sha256(b: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(b)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    // ---- detecao de CPU da variante ---------------------------------------

    private const val AT_HWCAP = 16L
    private const val HWCAP_ASIMDRDM = 1L shl 12
    private const val HWCAP_ATOMICS = 1L shl 8
    private const val HWCAP_CRC32 = 1L shl 7
    private const val HWCAP_V81 = HWCAP_ASIMDRDM or HWCAP_ATOMICS or HWCAP_CRC32

    // AT_HWCAP lido de /proc/self/auxv; a linha Features de /proc/cpuinfo como
    // plano B. Qualquer falha -> hwcap a zero, nao erro.
    private fun hwcap(): Long {
        try {
            val auxv = File("/proc/self/auxv").readBytes()
            val bb = ByteBuffer.wrap(auxv).order(ByteOrder.nativeOrder())
            // Each auxv entry is two 64-bit words, so a full entry needs 16 bytes.
            while (bb.remaining() >= 16) {
                val key = bb.long
                val value = bb.long
                if (key == AT_HWCAP) return value
                if (key == 0L) break // AT_NULL
            }
        } catch (_: Exception) {
        }
        return try {
            val features = File("/proc/cpuinfo").readLines()
                .firstOrNull { it.startsWith("Features") }
                ?.substringAfter(':')?.trim()?.split("\\s+".toRegex())?.toSet()
                ?: emptySet()
            (if ("crc32" in features) HWCAP_CRC32 else 0L) or
                (if ("atomics" in features) HWCAP_ATOMICS else 0L) or
                (if ("asimdrdm" in features) HWCAP_ASIMDRDM else 0L)
        } catch (_: Exception) {
            0L
        }
    }

    @JvmStatic
    fun variant(context: Context): String {
        // Resultado guardado apos a primeira escolha.
        cachedVariant?.let { return it }
        val override = try {
            context.getExternalFilesDir(null)?.let { File(it, "libgame-variant") }
                ?.takeIf(File::isFile)
                ?.readText()
                ?.trim()
        } catch (_: Exception) {
            null
        }
        val hwcap = hwcap()
        // ARMv8.1 is assumed only when all three feature bits are present.
        val v81 = (hwcap and HWCAP_V81) == HWCAP_V81
        val hasV80 = try {
            context.assets.open("$V80.json").close()
            true
        } catch (_: Exception) {
            false
        }
        // Order matters: without the v80 asset v82 is used whatever the override says, and the
        // override beats CPU detection.
        val chosen = when {
            !hasV80 -> V82
            override == "v80" -> V80
            override == "v82" -> V82
            v81 -> V82
            else -> V80
        }
        AppLog.i(
            "import",
            "CPU hwcap 0x%x (ARMv8.1 %s)%s: %s".format(
                hwcap,
                if (v81) "sim" else "nao",
                override?.let { " forcado $it" }.orEmpty(),
                chosen,
            ),
        )
        return chosen.also { cachedVariant = it }
    }

    // Devolve a imagem do XEX; preenche o title ID e o nome do titulo.
    @JvmStatic
    private external fun nativeXexImage(
        xexPathJ: String,
        titleIdOut: IntArray,
        titleNameOut: Array<String?>,
    ): ByteArray?

    @JvmStatic
    private external fun nativeReadAchievements(xexPathJ: String, language: Int): String?
}
