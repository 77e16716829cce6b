package com.calrelix.zandatsu.data

import android.content.Context
import java.io.File
import java.util.Locale
import org.json.JSONArray

/**
 * Descubre los logros del juego:
 *  achievements/<titleid>.toml -> ids + timestamps de desbloqueo
 *  cache/achievements_<idioma>_<tamaño_xex>_<fecha_xex>.json -> nombres/descripciones
 */
object AchievementsRepo {

    private const val TITLE_ID = "4B4E080A"
    /**
     * These are the 100-ns intervals from 1601 to 1970. A filetime equal to this value plus 10000
     * converts to 1 ms Unix.
     */
    private const val FILETIME_EPOCH_DIFF = 116444736000000000L

    /* Carga el JSON de metadatos de logros vía GameLib y lo cachea en el
     * directorio de cache. Claves de tamaño y fecha para que un titulo distinto
     * con el mismo tamaño no sirva JSON viejo. */
    private fun loadMetadataJson(context: Context, xex: File): String? {
        val lang = xLanguageForLocale(context)
        // The language is part of the key too, so changing the device language misses the cache
        // and fetches again.
        val cacheKey = "achievements_${lang}_${xex.length()}_${xex.lastModified()}.json"
        val cache = File(AppPaths.cacheDir, cacheKey)
        // Si ya tenemos el JSON cacheado en disco, lo usamos; si no se puede leer, se regenera.
        if (cache.isFile && cache.length() > 2) {
            runCatching { cache.readText() }.getOrNull()?.let { return it }
        }
        // No hay cache valido -> intentar via GameLib
        val json = GameLib.readAchievementsJson(xex, lang) ?: return null
        // A result of "[]" is returned but never cached, so it is fetched again on each load.
        if (json.length > 2) {
            // Old cache files are deleted before writing, so one cache file remains. Any file
            // error is ignored and the JSON is still returned.
            runCatching {
                // Limpiar JSONs viejos para que el cache siempre este fresco
                AppPaths.cacheDir.listFiles { _, name -> name.startsWith("achievements_") && name.endsWith(".json") }
                    ?.forEach { it.delete() }
                cache.writeText(json)
            }
        }
        return json
    }

    private fun loadUnlockedMap(): Map<Int, Long> {
        val candidates = listOf(
            File(AppPaths.appDir, "mgr/achievements/$TITLE_ID.toml"),
            File(AppPaths.gameDir, "achievements/$TITLE_ID.toml"),
            File(AppPaths.appDir, "achievements/$TITLE_ID.toml"),
        )
        val out = LinkedHashMap<Int, Long>()
        for (file in candidates) {
            if (!file.isFile) continue
            val map = runCatching { TomlLite.read(file) }.getOrNull() ?: continue
            for ((key, v) in map) {
                if (key.startsWith("unlocked_") && key.endsWith("_filetime")) {
                    val id = key.removePrefix("unlocked_").removeSuffix("_filetime").toIntOrNull() ?: continue
                    val filetime = (v as? TomlLite.Value.Num)?.v ?: 0L
                    // FILETIME (intervalos de 100 ns desde 1601) -> milisegundos Unix
                    val unix = if (filetime > FILETIME_EPOCH_DIFF) (filetime - FILETIME_EPOCH_DIFF) / 10000L else 0L
                    // The same id can appear in several candidate files; the latest timestamp
                    // wins. A value of 0 means unlocked with no usable time.
                    out[id] = maxOf(out[id] ?: 0L, unix)
                } else if (key == "unlocked" && v is TomlLite.Value.Raw) {
                    Regex("""\d+""").findAll(v.v).forEach { m ->
                        val id = m.value.toIntOrNull() ?: return@forEach
                        // An id from the bare list never overwrites a timestamp already found.
                        out.putIfAbsent(id, 0L)
                    }
                }
            }
        }
        return out
    }

    /** ID numérico de idioma (1=English, 2=Japanese, ..., 12=Russian). */
    private fun xLanguageForLocale(context: Context): Int {
        val lang = try {
            context.resources.configuration.locales[0].language.lowercase()
        } catch (e: Exception) {
            Locale.getDefault().language.lowercase()
        }
        return when (lang) {
            "ja" -> 2
            "de" -> 3
            "fr" -> 4
            "es" -> 5
            "it" -> 6
            "ko" -> 7
            "zh" -> 10
            "pt" -> 9
            "pl" -> 11
            "ru" -> 12
            else -> 1 // English default
        }
    }

    /** Carga todo de una vez. Si el juego no está instalado, devuelve summary vacío + gameInstalled=false. */
    fun load(context: Context): AchievementsSummary {
        val xex = AppPaths.xexFile
        if (!xex.isFile) {
            return AchievementsSummary(emptyList(), gameInstalled = false)
        }
        // Missing metadata still reports the game as installed.
        val json = loadMetadataJson(context, xex) ?: return AchievementsSummary(emptyList(), true)
        val unlockedMap = loadUnlockedMap()
        val items = ArrayList<AchievementItem>()
        // Malformed JSON stops parsing but keeps the items already added.
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.optInt("id", 0)
                // Presence alone marks an item unlocked; a zero timestamp becomes null.
                val unlocked = unlockedMap.containsKey(id)
                val ts = unlockedMap[id]?.takeIf { it > 0 }
                items.add(
                    AchievementItem(
                        id = id,
                        label = obj.optString("label", "#$id").ifBlank { "#$id" },
                        description = obj.optString("desc", ""),
                        unachieved = obj.optString("unachieved", ""),
                        gamerscore = obj.optInt("score", 0),
                        flags = obj.optInt("flags", 0),
                        unlocked = unlocked,
                        unlockedTimestamp = ts,
                    )
                )
            }
        } catch (_: Throwable) {
        }
        return AchievementsSummary(items, gameInstalled = true)
    }
}
