package com.calrelix.zandatsu.data

import java.io.File
import java.util.Locale

/**
 * Parser TOML **mínimo**: escalares chave = valor (string, inteiro, float, booléano) e
 * cabeçalhos de tabela `[x]` e `[[x]]`, cujas chaves ficam prefixadas por `x_`. Valores que
 * começam por `[` ou `{` (listas, inline tables) ficam *guardados como estão* (`Value.Raw`)
 * para serem escritos de volta sem estrago.
 */
object TomlLite {

    sealed class Value {
        data class Str(val v: String) : Value()
        data class Num(val v: Long) : Value()
        data class Dbl(val v: Double) : Value()
        data class Bool(val v: Boolean) : Value()
        /** Listas e inline tables: conservadas verbatim, nunca interpretadas. */
        data class Raw(val v: String) : Value()
    }

    class ParseError(val line: Int, message: String) : Exception(message)

    // ---------- Leitura ----------

    /** Ficheiro inexistente lê-se como vazio. Linha inválida é NUNCA silenciada: falha alto com o número da linha. */
    fun read(file: File): Map<String, Value> =
        if (file.isFile) parse(file.readText()) else emptyMap()

    /**
     * Chaves dentro de `[x]` ou `[[x]]` ficam `x_k` (os pontos do nome viram `_`). Chaves à
     * raiz ficam nuas.
     */
    fun parse(text: String): Map<String, Value> {
        val out = linkedMapOf<String, Value>()
        // Prefixo actual das chaves: "" à raiz, "nome" numa tabela ou array de tabelas.
        var section = ""

        text.lines().forEachIndexed { idx, raw ->
            val line = stripComment(raw).trim()
            if (line.isEmpty()) return@forEachIndexed

            if (line.startsWith("[")) {
                val end = line.indexOf(']')
                if (end < 0) throw ParseError(idx + 1, "']' em falta")
                val array = line.startsWith("[[")
                val name = line.substring(if (array) 2 else 1, end).trim()
                if (name.isEmpty()) throw ParseError(idx + 1, "tabela sem nome")
                // For example, `[a.b]` followed by `k = 1` gives key `a_b_k`. Every `[[x]]` entry
                // shares the prefix `x_`, so a later entry overwrites the same keys from an
                // earlier one.
                section = name.replace('.', '_').replace("\"", "")
                return@forEachIndexed
            }

            val eq = line.indexOf('=')
            if (eq <= 0) throw ParseError(idx + 1, "esperava 'chave = valor'")
            val key = line.substring(0, eq).trim().let {
                if (it.length >= 2 && (it.first() == '"' || it.first() == '\'') && it.last() == it.first())
                    it.substring(1, it.length - 1) else it
            }
            if (key.isEmpty()) throw ParseError(idx + 1, "chave vazia")
            val value = parseValue(line.substring(eq + 1).trim(), idx + 1)
            // A repeated key keeps the last value. The linked map keeps the position of its first
            // appearance.
            out[if (section.isEmpty()) key else "${section}_$key"] = value
        }
        return out
    }

    private fun parseValue(v: String, line: Int): Value {
        return when {
            v.isEmpty() -> throw ParseError(line, "valor vazio")
            v.startsWith("\"") -> {
                // The length check matters because a lone `"` both starts and ends with a quote.
                if (v.length < 2 || !v.endsWith("\"")) throw ParseError(line, "string sem aspas finais")
                Value.Str(unescape(v.substring(1, v.length - 1)))
            }
            v.startsWith("'") -> {
                if (v.length < 2 || !v.endsWith("'")) throw ParseError(line, "string sem aspas finais")
                Value.Str(v.substring(1, v.length - 1))
            }
            v == "true" -> Value.Bool(true)
            v == "false" -> Value.Bool(false)
            v.startsWith("[") || v.startsWith("{") -> Value.Raw(v) // listas e inline tables: intocáveis
            else -> {
                val num = v.replace("_", "")
                // Long is tried first, so `42` becomes Num and not Dbl. Underscores are dropped
                // first, so `1_000` becomes 1000.
                num.toLongOrNull()?.let { return Value.Num(it) }
                num.toDoubleOrNull()?.let { return Value.Dbl(it) }
                throw ParseError(line, "valor invalido: $v")
            }
        }
    }

    /** `#` só é comentário fora de strings — `id = "#blackjack"` tem de sobreviver. */
    private fun stripComment(line: String): String {
        var inStr: Char? = null
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (inStr != null) {
                // Inside a double-quoted string a backslash skips the next character, so `\"` does
                // not close the string. Single-quoted strings are literal and have no escapes.
                if (c == '\\' && inStr == '"') { i += 2; continue }
                if (c == inStr) inStr = null
            } else {
                if (c == '"' || c == '\'') inStr = c
                else if (c == '#') return line.substring(0, i)
            }
            i++
        }
        return line
    }

    private fun unescape(v: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < v.length) {
            val c = v[i]
            // A lone trailing backslash is copied as is. Unknown escapes keep their backslash.
            if (c == '\\' && i + 1 < v.length) {
                when (val n = v[i + 1]) {
                    'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                    '"' -> sb.append('"'); '\\' -> sb.append('\\')
                    else -> { sb.append('\\'); sb.append(n) }
                }
                i += 2
            } else { sb.append(c); i++ }
        }
        return sb.toString()
    }

    // ---------- Escrita cirúrgica ----------

    /**
     * Funde [updates] no TOML já existente **por linhas**: só as chaves à raiz (antes da
     * primeira tabela) são substituídas, reescrevendo a linha inteira como `chave = valor`; as
     * restantes linhas ficam como estão. Chaves em falta acrescentam-se no fim da raiz, antes
     * da primeira tabela.
     *
     * A escrita é **atómica**: `writeText` numa temporária ao lado e `renameTo` por cima, com
     * fallback não atómico se o rename falhar. Chamadas concorrentes dentro do processo são
     * serializadas por `synchronized`.
     */
    @Synchronized
    fun merge(file: File, updates: Map<String, Any>) {
        val lines = (if (file.isFile) file.readLines() else emptyList()).toMutableList()
        val done = hashSetOf<String>()
        // Ponto de inserção: a linha da primeira `[table]`/`[[...]]`, se existir (fim da raiz).
        var sectionEnd: Int? = null
        for (i in lines.indices) {
            val t = lines[i].trim()
            // Only root lines are rewritten. Anything from the first `[` line onwards is never
            // touched.
            if (t.startsWith("[")) { sectionEnd = i; break }
            if (t.isEmpty() || t.startsWith("#")) continue
            val eq = t.indexOf('=')
            if (eq <= 0) continue
            val key = t.substring(0, eq).trim().trim('"')
            val value = updates[key] ?: continue
            // The whole line is replaced, so a trailing `# comment` on that line is lost.
            lines[i] = "$key = ${format(value)}"
            done.add(key)
        }
        val rest = updates.filterKeys { it !in done }
        if (rest.isNotEmpty()) {
            // Without any table, new keys go at the end of the file.
            val insert = sectionEnd ?: lines.size
            lines.addAll(insert, rest.map { (k, v) -> "$k = ${format(v)}" })
        }
        file.parentFile?.mkdirs()
        // The output always ends with a newline, and `\r\n` line endings become `\n`.
        val content = lines.joinToString("\n", postfix = "\n")
        // The temporary file sits in the same directory so the rename stays on one filesystem. The
        // thread id and nanoTime make its name unique per call.
        val tmp = File(file.parentFile, "${file.name}.${Thread.currentThread().id}.${System.nanoTime()}.tmp")
        try {
            tmp.writeText(content)
            if (!tmp.renameTo(file)) file.writeText(content)
        } finally {
            // After a successful rename the temporary file no longer exists. This only cleans up
            // after a failure.
            if (tmp.exists()) tmp.delete()
        }
    }

    /** Escalares escritos de volta: String, Boolean, Int/Long e Float/Double. */
    fun format(value: Any): String = when (value) {
        is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r") + "\""
        is Int, is Long -> value.toString()
        is Float, is Double -> (value as Number).toDouble().let {
            // Ponto fixo com até 4 casas; o separador é o ponto, independentemente do locale do aparelho.
            val s = String.format(Locale.ROOT, "%.4f", it).trimEnd('0')
            // 1.5 gives `1.5000`, which becomes `1.5`. 2.0 gives `2.`, which becomes `2.0`, so it
            // reads back as Dbl, not Num.
            if (s.endsWith('.')) "${s}0" else s
        }
        is Boolean -> value.toString()
        else -> error("tipo nao suportado: ${value::class}")
    }
}
