/*
 * Lists the files inside an XDVDFS disc image read through a FileChannel, and streams a chosen
 * file's bytes back out. open probes fixed base offsets for the volume descriptor and reads the
 * root directory's sector and size from it. readDir and readDirEntry then walk each directory's
 * binary tree, descending into subdirectories and collecting regular files with absolute image
 * offsets. Any out-of-range or malformed structure makes open return null rather than a partial
 * list, and read later copies one entry's bytes to a callback.
 */
package com.calrelix.zandatsu.data

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Leitor mínimo do sistema de arquivos XDVDFS. Só leitura.
 */
class Xdvdfs private constructor(val files: List<FileEntry>) {

    /**
     * offset is an absolute byte position in the image with the base already added, and size is in
     * bytes.
     */
    data class FileEntry(val path: String, val offset: Long, val size: Long)

    companion object {
        private const val SECTOR = 2048L
        private const val MAGIC = "MICROSOFT*XBOX*MEDIA"

        private fun readAt(ch: FileChannel, pos: Long, len: Int): ByteBuffer? {
            if (pos < 0 || pos + len > ch.size()) return null
            val buf = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN)
            while (buf.hasRemaining()) {
                // The positional read leaves the channel position unchanged, and the loop covers
                // short reads; a zero or negative count means the data ran out, so the result is
                // null.
                val read = ch.read(buf, pos + buf.position())
                if (read <= 0) return null
            }
            // After flip the limit equals len, so the bound checks in readDirEntry measure against
            // the directory's size.
            buf.flip()
            return buf
        }

        // Diretórios são árvores binárias de entradas (deslocamentos em unidades de 4 bytes),
        // percorridas in-order, com teto de profundidade 32 + visited por nó, contra ISO malformado.
        fun open(ch: FileChannel): Xdvdfs? {
            // O descritor fica a 0x10000 de uma de 4 bases possíveis.
            var base = -1L
            for (off in longArrayOf(0L, 0x0FD90000L, 0x02080000L, 0x18300000L)) {
                val bv = readAt(ch, off + 0x10000L, MAGIC.length) ?: continue
                val s = ByteArray(MAGIC.length)
                bv.get(s)
                if (String(s, Charsets.US_ASCII) == MAGIC) {
                    base = off
                    break
                }
            }
            if (base < 0) return null
            val desc = readAt(ch, base + 0x10000L, 28) ?: return null
            // The mask keeps values of 2^31 or more from turning negative.
            val rootLsn = desc.getInt(20).toLong() and 0xFFFFFFFFL
            val rootSize = desc.getInt(24).toLong() and 0xFFFFFFFFL
            if (rootSize < 13 || rootSize > 32L * 1024 * 1024) return null
            val files = ArrayList<FileEntry>()
            if (!readDir(ch, base, rootLsn * SECTOR + base, rootSize, "", files, depth = 0)) return null
            return Xdvdfs(files)
        }

        private const val ATTR_DIRECTORY = 0x10

        private fun readDir(
            ch: FileChannel, base: Long, pos: Long, size: Long, dirPath: String,
            out: MutableList<FileEntry>, depth: Int
        ): Boolean {
            // The visited set only covers one directory, so this depth cap stops cycles between
            // directories. A subdirectory's size, read from its entry, gets the root's 32 MiB cap.
            if (depth > 32 || size > 32L * 1024 * 1024) return false
            val buf = readAt(ch, pos, size.toInt()) ?: return false
            return readDirEntry(HashSet(), buf, dirPath, ch, base, out, depth, 0)
        }

        // Percorre a subárvore a partir do nó [startI]: esquerda por recursão, direita em laço.
        private fun readDirEntry(
            visited: HashSet<Int>, buf: ByteBuffer, dirPath: String,
            ch: FileChannel, base: Long, out: MutableList<FileEntry>, depth: Int, startI: Int
        ): Boolean {
            var current = startI
            while (true) {
                // Child links count 4-byte units, so a link of 5 points at byte 20 of the
                // directory buffer.
                val nodeOff = current * 4
                // This check runs before the bounds check, so a node reached twice fails even if
                // it lies in range.
                if (!visited.add(nodeOff)) return false
                if (nodeOff + 14 > buf.limit()) return false
                val left = buf.getShort(nodeOff).toInt() and 0xFFFF
                val right = buf.getShort(nodeOff + 2).toInt() and 0xFFFF
                val sector = buf.getInt(nodeOff + 4).toLong() and 0xFFFFFFFFL
                val dataSize = buf.getInt(nodeOff + 8).toLong() and 0xFFFFFFFFL
                val attrs = buf.get(nodeOff + 12).toInt() and 0xFF
                val nameLen = buf.get(nodeOff + 13).toInt() and 0xFF
                if (nodeOff + 14 + nameLen > buf.limit()) return false

                // Because the left subtree is walked first, a subdirectory's files land in out
                // just after the files before it and before its right siblings.
                if (left != 0) {
                    if (!readDirEntry(visited, buf, dirPath, ch, base, out, depth, left)) return false
                }
                val nameBytes = ByteArray(nameLen)
                for (k in 0 until nameLen) nameBytes[k] = buf.get(nodeOff + 14 + k)
                val name = String(nameBytes, Charsets.ISO_8859_1)
                val full = if (dirPath.isEmpty()) name else "$dirPath/$name"
                if ((attrs and ATTR_DIRECTORY) != 0) {
                    // A directory with size 0 adds nothing, and directories never get their own
                    // FileEntry.
                    if (dataSize != 0L &&
                        !readDir(ch, base, sector * SECTOR + base, dataSize, full, out, depth + 1)
                    ) return false
                } else {
                    // With base 0x0FD90000 and sector 100, the offset is 204800 + 0x0FD90000.
                    out += FileEntry(full, offset = sector * SECTOR + base, size = dataSize)
                }
                if (right == 0) return true
                current = right
            }
        }
    }

    /** Lê o arquivo inteiro em blocos e entrega cada bloco ao [sink]. */
    fun read(ch: FileChannel, f: FileEntry, sink: (ByteArray, Int) -> Unit) {
        val chunk = 1 shl 20
        val buf = ByteArray(chunk)
        val bb = ByteBuffer.wrap(buf)
        var pos = f.offset
        var remaining = f.size
        while (remaining > 0) {
            bb.clear()
            // The limit caps the last chunk, so a 2.5 MiB file is read as 1 MiB, 1 MiB and 0.5 MiB
            // when each read fills its limit.
            bb.limit(minOf(remaining, chunk.toLong()).toInt())
            val read = ch.read(bb, pos)
            if (read <= 0) throw ImportException(ImportException.Reason.IO, "fim do disco em ${f.path}")
            // The same array is reused on every pass, and only its first read bytes are valid, so
            // sink must use them before it returns.
            sink(buf, read)
            pos += read
            remaining -= read
        }
    }
}
