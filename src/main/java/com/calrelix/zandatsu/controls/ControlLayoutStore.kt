/*
 * Reads and writes touch control layouts as JSON, with one file per LayoutKind, and bundles all
 * kinds into named profile files. load parses a file through fromJson and upgrades version 1
 * layouts with migrateV1. It returns GameActions defaults when the file is missing, unreadable or
 * of an unsupported version. save writes through toJson via a temporary file. saveProfile reads
 * every kind through load, so a profile also captures defaults for kinds never customised.
 * loadProfile writes each stored kind back through save, replacing the current per-kind files, and
 * reset deletes those files so the next load returns defaults.
 */
package com.calrelix.zandatsu.controls

import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.AppPaths

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

// Persistencia JSON do layout e perfis nomeados de disposicao.
object ControlLayoutStore {

    // Um unico ficheiro por tipo de menu; ausente/invalido => defaults do jogo.
    private fun file(kind: LayoutKind): File = when (kind) {
        // Each kind has its own AppPaths file. The when has no else branch, so a new LayoutKind
        // needs its own file chosen here.
        LayoutKind.GAMEPLAY -> AppPaths.controlsFile
        LayoutKind.MENU -> AppPaths.controlsMenuFile
        LayoutKind.FULL -> AppPaths.controlsMapFile
    }

    /**
     * Rebuilt from AppPaths.internalDir on every access, so AppPaths must be initialised first.
     * The directory itself is only created when saveProfile writes.
     */
    private val profilesDir: File
        get() = File(AppPaths.internalDir, "controls/profiles")

    /**
     * Never throws for a bad file: parse and read errors are caught and logged, and the result is
     * always a layout for the requested kind.
     */
    fun load(kind: LayoutKind = LayoutKind.GAMEPLAY): ControlLayout {
        val f = file(kind)
        // A missing file, or a directory at that path, means nothing was saved yet, so defaults
        // are returned without logging.
        if (!f.isFile) return GameActions.defaultLayout(kind)
        return try {
            // menu and full are never written by toJson, so they always follow
            // the kind. Version 1 MENU layouts, any other version and empty element lists fall
            // back to defaults.
            val l = fromJson(JSONObject(f.readText())).copy(
                menu = kind != LayoutKind.GAMEPLAY, full = kind == LayoutKind.FULL,
            )
            // Layouts v1 fora do menu: migrar os ombros/gatilhos para as acoes atuais.
            if (l.version == 1 && kind != LayoutKind.MENU && l.elements.isNotEmpty()) migrateV1(l)
            else if (l.version == GameActions.LAYOUT_VERSION && l.elements.isNotEmpty()) l
            else GameActions.defaultLayout(kind)
        } catch (e: Exception) {
            // Covers malformed JSON, a missing elements array or element id, and read errors. The
            // broken file stays on disk until the next save overwrites it.
            AppLog.w("controls", "layout ${kind.name} invalido, uso o de omissao", e)
            GameActions.defaultLayout(kind)
        }
    }

    // layout 1 -> 2: os slots do estilo em LB/RB/RT/LT passam para as acoes de GameActions;
    // legendas atualizadas. Personalizacoes por elemento sobrevivem.
    private fun migrateV1(layout: ControlLayout): ControlLayout {
        // Maps an element id to the exact input set it must still hold in v1 and to the
        // GameActions inputs it takes instead. For example, "run" pressing only RB becomes
        // Press(GameActions.RUN).
        val map = mapOf(
            "blade" to (setOf(PadInput.LB) to GameActions.BLADE),
            "run" to (setOf(PadInput.RB) to GameActions.RUN),
            "lock" to (setOf(PadInput.RT) to GameActions.LOCK),
            "subweapon" to (setOf(PadInput.LT) to GameActions.SUBWEAPON),
        )
        // Elements whose id is not in the map are kept unchanged.
        val elements = layout.elements.map { e ->
            val (oldInputs, action) = map[e.id] ?: return@map e
            // Only an untouched v1 binding is rewritten. A Sequence, or a Press whose inputs were
            // edited (such as {LB, X} on "blade"), keeps the user's action and label.
            if ((e.action as? ControlAction.Press)?.inputs != oldInputs) return@map e
            // The label becomes the name of the first input of the new action. Position, size,
            // opacity and visibility carry over through copy.
            e.copy(action = ControlAction.Press(action), label = action.first().name)
        }
        // The migrated layout is not written back here, so this logs on every load of a v1 file
        // until the layout is saved.
        AppLog.i("controls", "layout 1 -> 2 (gatilhos e ombros do MGR)")
        return layout.copy(elements = elements, version = 2)
    }

    /**
     * The target file is chosen from layout.kind, so a layout must be saved under the kind it was
     * loaded for.
     */
    fun save(layout: ControlLayout) {
        val f = file(layout.kind)
        f.parentFile?.mkdirs()
        // Escrita atomica: ficheiro temporario + aplicacao posterior do nome definitivo via rename().
        val tmp = File(f.parentFile, f.name + ".tmp")
        // Pretty-printed with a two-space indent. Only version and elements are written.
        tmp.writeText(toJson(layout).toString(2))
        // If rename fails, the content is copied over the target directly and the temporary file
        // is removed, so that write is not atomic.
        if (!tmp.renameTo(f)) {
            f.writeText(tmp.readText())
            tmp.delete()
        }
    }

    /**
     * Blank names are ignored without any error.
     */
    fun saveProfile(name: String) {
        if (name.isBlank()) return
        val root = JSONObject()
        // Each kind is read through load, so the profile holds migrated or default layouts keyed
        // by the enum name.
        LayoutKind.entries.forEach { root.put(it.name, toJson(load(it))) }
        // Saving under a name that sanitises to an existing one overwrites that profile.
        val f = profileFile(name)
        f.parentFile?.mkdirs()
        f.writeText(root.toString(2))
    }

    // true = perfil existe e foi carregado. Restaura todos os menus guardados; menus ausentes no ficheiro sao ignorados.
    fun loadProfile(name: String): Boolean {
        // Any failure, including a missing profile file, returns false. Kinds already saved before
        // the failure stay written.
        return try {
            val root = JSONObject(profileFile(name).readText())
            // Each stored kind gets the flags of the kind it was stored under and is saved over
            // the current per-kind file. The stored version is kept as is, so load later decides
            // whether to migrate it or drop it.
            LayoutKind.entries.forEach { kind ->
                root.optJSONObject(kind.name)?.let { save(fromJson(it).copy(
                    menu = kind != LayoutKind.GAMEPLAY, full = kind == LayoutKind.FULL,
                )) }
            }
            true
        } catch (e: Exception) {
            AppLog.w("controls", "perfil $name invalido", e)
            false
        }
    }

    /**
     * Uses the same sanitised name as saveProfile. A missing file is ignored.
     */
    fun deleteProfile(name: String) { profileFile(name).delete() }

    /**
     * Returns the sanitised names, without the part from the last dot, sorted. The list is empty
     * when the directory does not exist.
     */
    fun profiles(): List<String> =
        profilesDir.listFiles { f -> f.extension == "json" }?.map { it.name.substringBeforeLast(".") }?.sorted().orEmpty()

    /**
     * Deletes only the per-kind layout files; saved profiles remain.
     */
    fun reset() {
        AppPaths.apply {
            controlsFile.delete()
            controlsMenuFile.delete()
            controlsMapFile.delete()
        }
    }

    // Nome do perfil sem caracteres fora de letras, digitos, espaco, '_' e '-', limitado a 40 caracteres.
    private fun profileFile(name: String): File =
        File(profilesDir, "${name.replace(Regex("[^\\p{L}\\p{N} _-]"), "_").trim().take(40)}.json")

    // --- JSON ---

    fun toJson(l: ControlLayout): JSONObject {
        val arr = JSONArray()
        // Elements are written in list order, and fromJson reads them back in index order.
        l.elements.forEach { e ->
            arr.put(JSONObject()
                .put("id", e.id)
                .put("kind", e.kind.name)
                .put("action", actionToJson(e.action))
                .put("icon", e.icon.name)
                .put("label", e.label)
                .put("x", e.x).put("y", e.y).put("size", e.sizeDp)
                .put("opacity", e.opacity)
                .put("visible", e.visible))
        }
        // The version is written as held in memory, so a migrated layout is saved as version 2.
        return JSONObject().put("version", l.version).put("elements", arr)
    }

    /**
     * Throws JSONException if elements or an element's id is missing; every other field has a
     * fallback.
     */
    fun fromJson(o: JSONObject): ControlLayout {
        val arr = o.getJSONArray("elements")
        val elements = (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            // Unknown enum names fall back to BUTTON and MACRO, and numbers are clamped. For
            // example, x = 1.4 becomes 1.0 and size 10 becomes 28 dp.
            ControlElement(
                id = e.getString("id"),
                kind = runCatching { ElementKind.valueOf(e.getString("kind")) }.getOrDefault(ElementKind.BUTTON),
                action = actionFromJson(e.optJSONObject("action") ?: JSONObject()),
                icon = runCatching { ControlIcon.valueOf(e.optString("icon")) }.getOrDefault(ControlIcon.MACRO),
                label = e.optString("label"),
                x = e.optDouble("x", 0.5).toFloat().coerceIn(0f, 1f),
                y = e.optDouble("y", 0.5).toFloat().coerceIn(0f, 1f),
                sizeDp = e.optDouble("size", 60.0).toFloat().coerceIn(28f, 600f),
                opacity = e.optDouble("opacity", 1.0).toFloat().coerceIn(0.05f, 1f),
                visible = e.optBoolean("visible", true),
            )
        }
        // A missing version reads as 1, so such files go through the v1 migration in load.
        return ControlLayout(elements, o.optInt("version", 1))
    }

    /**
     * Inputs are stored by enum name, so renaming a PadInput entry drops it from saved layouts
     * when they are read back.
     */
    private fun actionToJson(a: ControlAction): JSONObject = when (a) {
        is ControlAction.Press -> JSONObject().put("type", "press")
            .put("inputs", inputsToJson(a.inputs))
        is ControlAction.Sequence -> JSONObject().put("type", "sequence")
            .put("holdLast", a.holdLast)
            .put("steps", JSONArray().apply {
                a.steps.forEach { s ->
                    put(JSONObject().put("inputs", inputsToJson(s.inputs)).put("frames", s.frames))
                }
            })
    }

    /**
     * Any type other than "sequence", including a missing type, is read as a Press.
     */
    private fun actionFromJson(o: JSONObject): ControlAction =
        if (o.optString("type") == "sequence") {
            val steps = o.optJSONArray("steps") ?: JSONArray()
            ControlAction.Sequence(
                steps = (0 until steps.length()).map { i ->
                    val s = steps.getJSONObject(i)
                    // frames defaults to 2 and is clamped to 1..600, so 0 becomes 1.
                    MacroStep(inputsFromJson(s.optJSONArray("inputs")), s.optInt("frames", 2).coerceIn(1, 600))
                },
                holdLast = o.optBoolean("holdLast", false),
            )
        } else {
            ControlAction.Press(inputsFromJson(o.optJSONArray("inputs")))
        }

    private fun inputsToJson(i: Set<PadInput>) = JSONArray().apply { i.forEach { put(it.name) } }

    /**
     * Unknown input names are dropped rather than failing the layout. Null gives an empty set, and
     * duplicates collapse into one.
     */
    private fun inputsFromJson(a: JSONArray?): Set<PadInput> =
        if (a == null) emptySet()
        else (0 until a.length()).mapNotNull { runCatching { PadInput.valueOf(a.getString(it)) }.getOrNull() }.toSet()
}
