/*
 * Builds the in-game options menu as lists of menu items, one list per tab, and routes each pick
 * either to the running game plus the saved TOML config, or to launcher preferences plus an
 * appearance refresh. The config and a few live-only values are held as Compose snapshot state,
 * and every item list is built from the current snapshot. Each item's callback writes the new
 * state straight back. Config writes go through set(), which pushes live cvars first and then
 * queues the TOML save on a single shared background thread. refresh() waits on that same thread
 * before reloading, so a reopened menu never reads a stale file.
 */
package com.calrelix.zandatsu.game

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.ButtonBadge
import com.calrelix.zandatsu.data.ControlStyle
import com.calrelix.zandatsu.data.Directional
import com.calrelix.zandatsu.data.DisplayRates
import com.calrelix.zandatsu.data.FrameMode
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.InternalResolution
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.data.LogExporter
import com.calrelix.zandatsu.data.RenutPreset
import com.calrelix.zandatsu.data.ScreenInfo
import com.calrelix.zandatsu.data.TouchMode
import com.calrelix.zandatsu.data.RENUT_RESOLUTIONS
import com.calrelix.zandatsu.data.XENOS_RESOLUTIONS
import com.calrelix.zandatsu.data.chosenRenutPreset
import com.calrelix.zandatsu.data.cvars
import com.calrelix.zandatsu.data.frameMode
import com.calrelix.zandatsu.data.renutLabel
import com.calrelix.zandatsu.data.withFrameMode
import com.calrelix.zandatsu.data.withRenutPreset
import com.calrelix.zandatsu.drivers.DriverRepository
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Modelo do menu de opções in-game: as abas, os campos e o que cada um faz (gravar no TOML
 * + aplicar ao vivo via [NativeGameState.setCvars]).
 */
class MenuModel(
    private val context: Context,
    private val prefs: LauncherPrefs,
    /** Ações do jogo em andamento (aparência, editor, self-test, captura, saída). */
    private val actions: InGameActions,
) {
    // Estado lido da TOML + lido ao vivo da config de runtime do jogo.
    private var cfg by mutableStateOf(GameConfig.load())
    /**
     * Holds cvars that are only read from the running game. They are never written into
     * GameConfig. refresh() fills the map from LIVE_CVARS, and the minimap and FPS-position
     * pickers update it locally at the same moment they send the cvar.
     */
    private val live = SnapshotStateMap<String, String?>()

    // Mirrors das prefs de aparência (o menu mostra o valor ao lado do seletor).
    private var touchMode by mutableStateOf(prefs.touchMode)
    /**
     * Each mirror is written by its picker at the same moment as the matching pref. Items are
     * built from the mirrors, not from prefs, so without the local write the rebuilt list would
     * still show the old value.
     */
    private var directional by mutableStateOf(prefs.directional)
    private var style by mutableStateOf(prefs.controlStyle)
    private var badge by mutableStateOf(prefs.buttonBadge)
    private var opacity by mutableFloatStateOf(prefs.touchOpacity)
    private var haptics by mutableStateOf(prefs.touchHaptics)
    private var bladeToggle by mutableStateOf(prefs.bladeToggle)
    private var stickSprint by mutableStateOf(prefs.stickSprint)
    private var sprintToggle by mutableStateOf(prefs.sprintToggle)
    private var invertBladeSwipe by mutableStateOf(prefs.invertBladeSwipe)
    private var touchCameraDelta by mutableStateOf(prefs.touchCameraDelta)
    private var touchCameraSensitivity by mutableFloatStateOf(prefs.touchCameraSensitivity)
    private var pauseMenus by mutableStateOf(prefs.pauseOnMenus)
    private var hideOverlayButtons by mutableStateOf(prefs.hideOverlayButtons)
    /**
     * Makes exit take two taps. The first press only arms this flag and relabels the button, the
     * second press leaves. refresh() disarms it each time the menu opens.
     */
    private var confirmExit by mutableStateOf(false)
    val controlsTab = 2          // índice da aba de controles
    /**
     * Set from the Boolean that startSelfTest() returns; a false return shows an extra info line
     * under the self-test action.
     */
    private var selfTestRefused by mutableStateOf(false)
    /**
     * Null hides the status line. Otherwise it holds the "exporting" text, the "Download/<name>"
     * result or the failure text from the export thread.
     */
    private var exportStatus by mutableStateOf<String?>(null)

    /**
     * The order here must match the indices that items() switches on: 0 pause, 1 video, 2
     * (controlsTab) controls, 3 system.
     */
    val tabs: List<String>
        get() = listOf(
            context.getString(R.string.menu_tab_pause),
            context.getString(R.string.menu_tab_video),
            context.getString(R.string.tab_controls),
            context.getString(R.string.menu_tab_system),
        )

    /**
     * Any index other than 0, 1 or controlsTab falls through to the system tab. The video tab
     * joins the effect items to the end of the video items, and the effect items are empty unless
     * the config uses Renut.
     */
    fun items(tab: Int): List<MenuItem> = when (tab) {
        0 -> pauseItems()
        1 -> videoItems() + effectItems()
        controlsTab -> controlItems()
        else -> systemItems()
    }

    /** Relê TOML + prefs + cvars ao vivo. */
    fun refresh() {
        // Espera as gravações pendentes do TOML antes de relê-lo.
        runCatching { SAVE_EXECUTOR.submit(Runnable {}).get() }
        // Reloads the config only after the empty task above has run. Because the executor has one
        // thread, that task finishes only after every earlier queued save. runCatching drops any
        // exception from get(), and loading then goes ahead anyway.
        cfg = GameConfig.load()
        // Only the three LIVE_CVARS keys are copied; a null from getCvar is stored as null and
        // later read as an empty value.
        for (k in LIVE_CVARS) live[k] = NativeGameState.getCvar(k)
        touchMode = prefs.touchMode
        directional = prefs.directional
        style = prefs.controlStyle
        badge = prefs.buttonBadge
        opacity = prefs.touchOpacity
        haptics = prefs.touchHaptics
        bladeToggle = prefs.bladeToggle
        stickSprint = prefs.stickSprint
        sprintToggle = prefs.sprintToggle
        invertBladeSwipe = prefs.invertBladeSwipe
        touchCameraDelta = prefs.touchCameraDelta
        touchCameraSensitivity = prefs.touchCameraSensitivity
        pauseMenus = prefs.pauseOnMenus
        hideOverlayButtons = prefs.hideOverlayButtons
        // Both transient flags are cleared on every open, so a half-confirmed exit or an old
        // self-test refusal does not carry over.
        confirmExit = false
        selfTestRefused = false
        AppLog.i("menu", "aberto")
    }

    // ─── Abas ────────────────────────────────────────────────────────────────────
    private fun pauseItems(): List<MenuItem> {
        // Every callback in this list works on this captured snapshot, not on cfg. After set()
        // replaces cfg, the list must be rebuilt through items(), or a second step would start
        // from the old value.
        val c = cfg
        return listOf(
            MAction(context.getString(R.string.ingame_resume), null, context.getString(R.string.menu_go)) {
                actions.resume()
            },
            MAction(context.getString(R.string.settings_touch_edit), context.getString(R.string.menu_edit_help),
                context.getString(R.string.menu_open)) { actions.openEditor() },
            MStep(context.getString(R.string.settings_volume), null, "${c.volume}%") {
                // Steps by 10 and clamps to 0..100. For example, 95 stepped up gives 105, clamped
                // to 100; 5 stepped down gives -5, clamped to 0.
                val v = (c.volume + it * 10).coerceIn(0, 100)
                NativeGameState.setVolume(v)
                saveAppOnly(c.copy(volume = v))   // volume: live no som, app-only no TOML
            },
            MToggle(context.getString(R.string.settings_vibration), null, c.vibration) {
                // Vibration goes through set(), so the "vibration" key is sent live and also
                // saved.
                val nc = c.copy(vibration = it)
                set(nc, mapOf("vibration" to it.toString()))
            },
            MHeader(context.getString(R.string.menu_session)),
            exitItem(),
        )
    }

    /**
     * Renut configs return early with their own list. The rest of this method only builds the list
     * for the other renderer, whose resolution picker sends three scale cvars and passes restart =
     * true to the choice.
     */
    private fun videoItems(): List<MenuItem> {
        val c = cfg
        val out = mutableListOf<MenuItem>()
        if (c.useRenut) return renutVideoItems(c)
        out += choice(context.getString(R.string.settings_resolution), context.getString(R.string.perf_resolution_sub),
            XENOS_RESOLUTIONS.map { it to it.label }, c.resolution, true) { v ->
            val nc = c.copy(resolution = v, resolutionScreen = false)
            set(nc, mapOf(
                "draw_resolution_scale_x" to v.scale.toString(),
                "draw_resolution_scale_y" to v.scale.toString(),
                "draw_resolution_percent" to v.percent.toString(),
            ))
        }

        out += frameRateItems(c)

        if (c.useRenut) {
            out += choice(context.getString(R.string.perf_zerofg), context.getString(R.string.perf_zerofg_sub),
                listOf("off" to context.getString(R.string.off), "reallyzero" to "ReallyZero", "zero" to "Zero"),
                c.zerofgMode, false) { v ->
                val nc = c.copy(zerofgMode = v)
                set(nc, mapOf("swordman_zerofg_mode" to v))
                // Pede o scanout de 120Hz quando um zerofg é escolhido num display que o suporta e o
                // alvo é a taxa padrão (o "60").
                if (v != "off" && nc.frameRate == 60 && DisplayRates.supports120(context)) actions.setDisplayRate(120)
            }
        }
        // The position picker appears only while the FPS meter is shown. Its current value comes
        // from the live map, and a missing or empty value is treated as "top-left".
        out += fpsMeterItem(c)
        if (c.showFps) {
            // Position is written only through setLive, so it changes the live map and the game
            // but never cfg or the TOML.
            val pos = live["debug_overlay_position"].orEmpty().ifEmpty { "top-left" }
            out += choice(context.getString(R.string.menu_fps_position), null, listOf(
                "top-left" to context.getString(R.string.menu_pos_top_left),
                "top-right" to context.getString(R.string.menu_pos_top_right),
                "bottom-left" to context.getString(R.string.menu_pos_bottom_left),
                "bottom-right" to context.getString(R.string.menu_pos_bottom_right),
            ), pos, false) { v ->
                setLive("debug_overlay_position", v)
            }
        }

        // The aspect items come before the filter block, and edge = true here lets filterItems add
        // the FSR mode picker.
        out += aspectItem(c)
        out += MHeader(context.getString(R.string.settings_filter))
        out += filterItems(c, edge = true)

        out += choice(context.getString(R.string.settings_aa), null, listOf(
            "none" to context.getString(R.string.off), "fxaa" to "FXAA", "fxaa_extreme" to "FXAA Extreme",
        ), c.fxaa, false) { v -> set(c.copy(fxaa = v), mapOf("swap_post_effect" to v)) }

        // Anisotropy values map to labels 1x through 16x as 1..5, with -1 meaning the game's own
        // setting; the integer is sent as-is to anisotropic_override.
        out += choice(context.getString(R.string.settings_aniso), null, listOf(
            -1 to context.getString(R.string.aniso_game), 1 to "1x", 2 to "2x", 3 to "4x", 4 to "8x", 5 to "16x",
        ), c.anisotropic, false) { v ->
            val nc = c.copy(anisotropic = v)
            set(nc, mapOf("anisotropic_override" to v.toString()))
        }
        return out
    }

    /**
     * Builds the video list used when the config has useRenut set. Resolution here is carried by a
     * single render-height cvar, taken from nc.renutHeight after the copy.
     */
    private fun renutVideoItems(c: GameConfig): List<MenuItem> {
        val out = mutableListOf<MenuItem>()
        out += presetItem(c)
        // Turning this on replaces the resolution with ScreenInfo.matchedResolution(). Turning it
        // off only clears the flag and keeps the current resolution; both cases send the resulting
        // render height.
        out += MToggle(context.getString(R.string.resolution_screen),
            context.getString(R.string.resolution_screen_sub, ScreenInfo.long, ScreenInfo.short, ScreenInfo.matchedResolution().renutLabel),
            c.resolutionScreen) { v ->
            val nc = if (v) c.copy(resolution = ScreenInfo.matchedResolution(), resolutionScreen = true)
            else c.copy(resolutionScreen = false)
            set(nc, mapOf("sa2_render_height_handheld" to nc.renutHeight.toString()))
        }
        // A saved resolution that is not in RENUT_RESOLUTIONS is displayed as P720. Picking any
        // entry also clears resolutionScreen, so a manual choice turns the screen-match toggle
        // off.
        out += choice(context.getString(R.string.settings_resolution), context.getString(R.string.renut_resolution_sub),
            RENUT_RESOLUTIONS.map { it to it.renutLabel },
            (if (c.resolution in RENUT_RESOLUTIONS) c.resolution else InternalResolution.P720), false) { v ->
            val nc = c.copy(resolution = v, resolutionScreen = false)
            set(nc, mapOf("sa2_render_height_handheld" to nc.renutHeight.toString()))
        }
        out += MInfo(context.getString(R.string.renut_res_experimental))

        out += frameRateItems(c)

        if (c.useRenut) {
            out += choice(context.getString(R.string.perf_zerofg), context.getString(R.string.perf_zerofg_sub),
                listOf("off" to context.getString(R.string.off), "reallyzero" to "ReallyZero", "zero" to "Zero"),
                c.zerofgMode, false) { v ->
                val nc = c.copy(zerofgMode = v)
                set(nc, mapOf("swordman_zerofg_mode" to v))
                // Pede o scanout de 120Hz quando um zerofg é escolhido num display que o suporta e o
                // alvo é a taxa padrão (o "60").
                if (v != "off" && nc.frameRate == 60 && DisplayRates.supports120(context)) actions.setDisplayRate(120)
            }
        }
        out += fpsMeterItem(c)
        out += aspectItem(c)
        out += MHeader(context.getString(R.string.settings_filter))
        // edge = false leaves out the FSR mode picker. The anisotropy choice that follows has no
        // 1x entry. Its value is not formatted here but read back from nc.toToml(), so the cvar
        // text matches what the TOML stores for that key.
        out += filterItems(c, edge = false)

        // Valores ≤ 1 aparecem como o padrão do jogo.
        out += choice(context.getString(R.string.settings_aniso), null, listOf(
            -1 to context.getString(R.string.aniso_game), 2 to "2x", 3 to "4x", 4 to "8x", 5 to "16x",
        ), if (c.anisotropic > 1) c.anisotropic else -1, false) { v ->
            val nc = c.copy(anisotropic = v)
            set(nc, mapOf("renut_anisotropic_filtering" to nc.toToml().getValue("renut_anisotropic_filtering").toString()))
        }
        return out
    }

    /**
     * Maps each preset to a label in a fixed order. The current preset comes from
     * chosenRenutPreset(), and a null result means the config matches none of them.
     */
    private fun presetItem(c: GameConfig): MChoice {
        val presets = mapOf(
            RenutPreset.MINIMUM to context.getString(R.string.preset_minimum),
            RenutPreset.LOW to context.getString(R.string.preset_light),
            RenutPreset.MEDIUM to context.getString(R.string.preset_balanced),
            RenutPreset.HIGH to context.getString(R.string.preset_high),
            RenutPreset.ULTRA to context.getString(R.string.preset_ultra),
        )
        val current = c.chosenRenutPreset()
        // A "custom" option keyed by null is added only while no preset matches. Because choice()
        // falls back to index 0 for an unmatched value, this entry is what lets a null current
        // value show as custom instead of as the first preset.
        val options = presets.map { (k, v) -> Pair<RenutPreset?, String>(k, v) } +
            if (current == null) listOf(Pair<RenutPreset?, String>(null, context.getString(R.string.menu_preset_custom)))
            else emptyList()
        // Picking the custom entry does nothing; only a real preset is applied.
        return choice(context.getString(R.string.preset_title), context.getString(R.string.preset_sub),
            options, current, false) { preset ->
            if (preset == null) return@choice
            val nc = c.withRenutPreset(preset)
            // Compares the full TOML maps before and after the preset. Only keys whose values
            // differ are sent, as strings. Keys in APP_ONLY_KEYS are still dropped later inside
            // set().
            val old = c.toToml()
            // Só envia as chaves que o preset realmente mudou.
            val changed = nc.toToml().filter { (k, v) -> old[k] != v }.mapValues { it.value.toString() }
            set(nc, changed)
        }
    }

    private fun effectItems(): List<MenuItem> {
        val c = cfg
        // Returns no items, not even the header, when Renut is off, so the video tab then ends
        // with the video items.
        if (!c.useRenut) return emptyList()
        return listOf(
            MHeader(context.getString(R.string.perf_effects_title)),
            choice(context.getString(R.string.q_shadows), context.getString(R.string.renut_shadows_sub),
                listOf(true to context.getString(R.string.q_high), false to context.getString(R.string.q_off)),
                c.renutShadows, false) { v -> set(c.copy(renutShadows = v), mapOf("swordman_renut_shadows" to v.toString())) },
            choice(context.getString(R.string.renut_bloom), context.getString(R.string.renut_bloom_sub),
                listOf(true to context.getString(R.string.on), false to context.getString(R.string.off)),
                c.renutBloom, false) { v -> set(c.copy(renutBloom = v), mapOf("swordman_renut_bloom" to v.toString())) },
        )
    }

    /**
     * Every appearance pick follows the same order: update the mirror, write the pref, then call
     * appearance(). The dead-zone step at the end is the only item here that goes through the
     * config and set().
     */
    private fun controlItems(): List<MenuItem> {
        val out = mutableListOf<MenuItem>()
        out += MAction(context.getString(R.string.settings_touch_edit), context.getString(R.string.menu_edit_help),
            context.getString(R.string.menu_open)) { actions.openEditor() }

        out += choice(context.getString(R.string.settings_touch), context.getString(R.string.settings_touch_mode_sub),
            listOf(TouchMode.AUTO to context.getString(R.string.touch_mode_auto),
                TouchMode.ON to context.getString(R.string.touch_mode_on),
                TouchMode.OFF to context.getString(R.string.touch_mode_off)), touchMode, false) { v ->
            touchMode = v; prefs.touchMode = v; AppLog.i("menu", "controles na tela: ${v.key}"); appearance()
        }
        // The info note depends on the mirror, so it appears as soon as the list is rebuilt after
        // choosing OFF.
        if (touchMode == TouchMode.OFF) out += MInfo(context.getString(R.string.menu_touch_off_note))

        out += choice(context.getString(R.string.ingame_directional), context.getString(R.string.settings_directional_sub),
            listOf(Directional.STICK to context.getString(R.string.directional_stick),
                Directional.DPAD to context.getString(R.string.directional_dpad)), directional, false) { v ->
            directional = v; prefs.directional = v; appearance()
        }
        out += choice(context.getString(R.string.settings_touch_style), null, listOf(
            ControlStyle.GAME to context.getString(R.string.ctl_style_classic),
            ControlStyle.SCIFI to context.getString(R.string.ctl_style_scifi),
            ControlStyle.XBOX to "Xbox", ControlStyle.PLAYSTATION to "PlayStation", ControlStyle.NINTENDO to "Nintendo",
        ), style, false) { v -> style = v; prefs.controlStyle = v; appearance() }

        // The badge picker is offered only for styles whose iconic flag is set.
        if (style.iconic) {
            out += choice(context.getString(R.string.ingame_badge), null, listOf(
                ButtonBadge.XBOX to "Xbox", ButtonBadge.PLAYSTATION to "PlayStation",
                ButtonBadge.NINTENDO to "Nintendo", ButtonBadge.NONE to context.getString(R.string.badge_none),
            ), badge, false) { v -> badge = v; prefs.buttonBadge = v; appearance() }
        }
        // Opacity is stepped in tenths and clamped to 0.1..1.0. For example, 0.75 becomes 7.5,
        // which rounds to 8; a step of -1 gives 7, which is 0.7, shown as 70%.
        out += MStep(context.getString(R.string.settings_touch_opacity), null, "${(opacity * 100).roundToInt()}%") { d ->
            val v = ((opacity * 10).roundToInt() + d).coerceIn(1, 10) / 10f
            opacity = v; prefs.touchOpacity = v; appearance()
        }
        out += choice(context.getString(R.string.settings_blade_mode), context.getString(R.string.settings_blade_mode_sub),
            listOf(true to context.getString(R.string.blade_toggle), false to context.getString(R.string.blade_hold)),
            bladeToggle, false) { v -> bladeToggle = v; prefs.bladeToggle = v; appearance() }
        out += MToggle(context.getString(R.string.settings_invert_blade_swipe), context.getString(R.string.settings_invert_blade_swipe_sub),
            invertBladeSwipe) { v -> invertBladeSwipe = v; prefs.invertBladeSwipe = v; appearance() }
        out += MToggle(context.getString(R.string.settings_stick_sprint), context.getString(R.string.settings_stick_sprint_sub),
            stickSprint) { v -> stickSprint = v; prefs.stickSprint = v; appearance() }
        out += MToggle(context.getString(R.string.settings_sprint_toggle), context.getString(R.string.settings_sprint_toggle_sub),
            sprintToggle) { v -> sprintToggle = v; prefs.sprintToggle = v; appearance() }
        out += choice(context.getString(R.string.settings_camera_mode), context.getString(R.string.settings_camera_mode_sub),
            listOf(false to context.getString(R.string.camera_mode_stick), true to context.getString(R.string.camera_mode_delta)),
            touchCameraDelta, false) { v -> touchCameraDelta = v; prefs.touchCameraDelta = v; appearance() }
        // Uses the same tenths scheme, clamped to 0.3..2.5. For example, 1.0 becomes 10; a step of
        // +1 gives 11, which is 1.1, shown as 110%.
        out += MStep(context.getString(R.string.settings_camera_sens), null, "${(touchCameraSensitivity * 100).roundToInt()}%") { d ->
            val v = ((touchCameraSensitivity * 10).roundToInt() + d).coerceIn(3, 25) / 10f
            touchCameraSensitivity = v; prefs.touchCameraSensitivity = v; appearance()
        }
        out += MToggle(context.getString(R.string.settings_touch_haptics), null, haptics) { v ->
            haptics = v; prefs.touchHaptics = v; appearance()
        }
        out += MToggle(context.getString(R.string.settings_pause_menus), context.getString(R.string.settings_pause_menus_sub),
            pauseMenus) { v -> pauseMenus = v; prefs.pauseOnMenus = v; appearance() }
        out += MToggle(context.getString(R.string.settings_hide_overlay_buttons), context.getString(R.string.settings_hide_overlay_buttons_sub),
            hideOverlayButtons) { v -> hideOverlayButtons = v; prefs.hideOverlayButtons = v; appearance() }
        val c = cfg
        // Steps by 0.05 within 0.0..0.5 with no rounding, and sends the same value for both
        // sticks. For example, 0.10 plus 0.05 is sent as "0.1500".
        out += MStep(context.getString(R.string.settings_deadzone), null, pct(c.deadzone)) { d ->
            val v = (c.deadzone + d * 0.05).coerceIn(0.0, 0.5)
            val nc = c.copy(deadzone = v)
            set(nc, mapOf("left_stick_deadzone_percentage" to num(v), "right_stick_deadzone_percentage" to num(v)))
        }
        return out
    }

    /**
     * The system tab lists the log export action, its status line if any, a help note, and then
     * the debug block.
     */
    private fun systemItems(): List<MenuItem> {
        val out = mutableListOf<MenuItem>()
        out += MAction(context.getString(R.string.export_logs), context.getString(R.string.menu_export_logs_help),
            context.getString(R.string.menu_go)) {
            exportStatus = context.getString(R.string.menu_exporting)
            // Runs the export off the calling thread; an exception is logged and turned into a
            // null name, so the status always ends as either a path or the failure text.
            Thread {
                val name = try { LogExporter.export(context) } catch (e: Exception) {
                    AppLog.e("menu", "exportar logs falhou", e); null
                }
                exportStatus = if (name != null) "Download/$name" else context.getString(R.string.menu_save_failed)
            }.start()
        }
        // Shows the status right under the export action; it stays until the model changes it,
        // since refresh() does not reset it.
        exportStatus?.let { out += MInfo(it) }
        out += MInfo(context.getString(R.string.err_dialog_discord_help))
        out += debugItems()
        return out
    }

    private fun debugItems(): List<MenuItem> {
        val c = cfg
        // listOfNotNull drops the refusal note when it is not needed and drops the minimap test
        // when minimapTestItem returns null.
        return listOfNotNull(
            MHeader(context.getString(R.string.tab_debug)),
            MAction(context.getString(R.string.menu_selftest), context.getString(R.string.menu_selftest_help),
                context.getString(R.string.menu_go)) { selfTestRefused = !actions.startSelfTest() },
            if (selfTestRefused) MInfo(context.getString(R.string.menu_selftest_refused)) else null,
            MAction(context.getString(R.string.ingame_capture), context.getString(R.string.menu_capture_help),
                context.getString(R.string.menu_go)) { actions.captureFrames(); actions.resume() },
            minimapTestItem(c),
            MToggle(context.getString(R.string.settings_verbose_log), context.getString(R.string.settings_verbose_log_sub),
                c.verboseLog) { v ->
                val nc = c.copy(verboseLog = v)
                set(nc, mapOf("log_level" to if (v) "debug" else "info"))
            },
        )
    }

    /**
     * Debug-only picker that works on live cvars alone. It changes the live map and the game and
     * never touches cfg or the TOML.
     */
    private fun minimapTestItem(c: GameConfig): MenuItem? {
        // Só no Mali com Renut.
        if (!c.useRenut || !DriverRepository.isMali(false)) return null
        val pass = live["swordman_renut_scissor_pass"]
        // A pass value of "false" is shown as "off" whatever the area is; otherwise the live area
        // is shown, with "exact" used when it is missing or empty.
        val area = if (pass == "false") "off" else live["swordman_renut_scissor_area"].orEmpty().ifEmpty { "exact" }
        return choice(context.getString(R.string.menu_minimap_test), context.getString(R.string.menu_minimap_test_help),
            listOf(
                "exact" to context.getString(R.string.minimap_exact),
                "16" to context.getString(R.string.minimap_16),
                "64" to context.getString(R.string.minimap_64),
                "full" to context.getString(R.string.minimap_full),
                "off" to context.getString(R.string.off),
            ), area, false) { v ->
            val cvars = if (v == "off") mapOf("swordman_renut_scissor_pass" to "false", "swordman_renut_scissor_area" to "exact")
            else mapOf("swordman_renut_scissor_pass" to "auto", "swordman_renut_scissor_area" to v)
            // "off" is sent as pass=false with area reset to exact; any other choice sends
            // pass=auto with that area. The map is stored locally first, so the rebuilt picker
            // shows the pick even if setCvars reports failure.
            live.putAll(cvars)
            val ok = NativeGameState.setCvars(cvars, false)
            AppLog.i("menu", "minimapa (teste): $v" + if (ok) "" else " (falhou)")
        }
    }

    // ─── Helpers compartilhados ──────────────────────────────────────────────────
    /** Monta um [MChoice] a partir de pares (valor, rótulo); um valor atual fora da lista cai no primeiro. */
    private fun <T> choice(
        title: String,
        sub: String?,
        options: List<Pair<T, String>>,
        current: T,
        restart: Boolean = false,
        onPick: (T) -> Unit,
    ): MChoice {
        // Compares by equality, so a saved value not among the options, or a null that matches no
        // key, selects the first option.
        var index = options.indexOfFirst { it.first == current }
        if (index < 0) index = 0
        // The item receives only the labels; the index it reports back is mapped to the matching
        // value before onPick runs.
        return MChoice(title, sub, options.map { it.second }, index, restart) { i -> onPick(options[i].first) }
    }

    /**
     * The sub-items depend on the saved present effect: FSR adds an optional mode picker and a
     * sharpness step, CAS adds its own sharpness step, and bilinear or SGSR add nothing.
     */
    private fun filterItems(c: GameConfig, edge: Boolean): List<MenuItem> {
        val out = mutableListOf<MenuItem>()
        out += choice(context.getString(R.string.settings_filter), context.getString(R.string.settings_filter_sub), listOf(
            "bilinear" to "Bilinear", "cas" to "AMD CAS", "fsr" to "AMD FSR 1", "sgsr" to "SGSR 1",
        ), c.presentEffect, false) { v -> set(c.copy(presentEffect = v), mapOf("present_effect" to v)) }
        when (c.presentEffect) {
            "fsr" -> {
                if (edge) out += choice(context.getString(R.string.settings_fsr_mode), context.getString(R.string.settings_fsr_mode_sub), listOf(
                    "auto" to context.getString(R.string.fsr_native), "quality" to context.getString(R.string.fsr_quality),
                    "balanced" to context.getString(R.string.fsr_balanced), "performance" to context.getString(R.string.fsr_performance),
                    "ultra_performance" to context.getString(R.string.fsr_ultra),
                ), c.fsrQuality, false) { v -> set(c.copy(fsrQuality = v), mapOf("present_fsr_quality_mode" to v)) }
                // Shows the stored reduction in 0..2 inverted as a 0..1 sharpness. For example, a
                // reduction of 0.2 gives (2 - 0.2) / 2 = 0.9, shown as 90%; a step of -1 gives
                // 0.8, stored back as 2 - 1.6 = 0.4.
                val sh = ((2.0 - c.fsrSharpness) / 2.0).coerceIn(0.0, 1.0)
                out += MStep(context.getString(R.string.settings_fsr_sharpness), null, pct(sh)) { d ->
                    val x = ((sh + d * 0.1).coerceIn(0.0, 1.0) * 2.0).let { 2.0 - it }
                    set(c.copy(fsrSharpness = x), mapOf("present_fsr_sharpness_reduction" to num(x)))
                }
            }
            "cas" -> out += MStep(context.getString(R.string.settings_cas_sharpness), null, pct(c.casSharpness)) { d ->
                val v = (c.casSharpness + d * 0.1).coerceIn(0.0, 1.0)
                set(c.copy(casSharpness = v), mapOf("present_cas_additional_sharpness" to num(v)))
            }
        }
        return out
    }

    /**
     * wsDisabled holds the reason widescreen is not available (the renderer or the screen shape),
     * or null when it is. The toggle shows that reason as its subtitle instead of the normal help
     * text.
     */
    private fun aspectItem(c: GameConfig): List<MenuItem> {
        val wsDisabled = if (!c.useRenut) context.getString(R.string.aspect_ws_needs_renut)
        else if (!DisplayRates.isWiderThan16x9(context)) context.getString(R.string.aspect_ws_screen_169) else null
        // A saved "widescreen" counts as on only when it is allowed. Otherwise the
        // original/stretch picker returns and shows "original", because only "stretch" is matched
        // explicitly.
        val wsOn = c.aspect == "widescreen" && wsDisabled == null
        val out = mutableListOf<MenuItem>()
        if (!wsOn) {
            out += choice(context.getString(R.string.settings_aspect_mode), context.getString(R.string.aspect_mode_sub),
                listOf("original" to context.getString(R.string.aspect_original),
                    "stretch" to context.getString(R.string.aspect_stretch)),
                if (c.aspect == "stretch") "stretch" else "original", false) { v -> applyAspect(c.copy(aspect = v)) }
        }
        // While wsDisabled is set, flipping the toggle does nothing, so the saved aspect is left
        // unchanged.
        out += MToggle(context.getString(R.string.aspect_widescreen, ratioLabel()),
            if (wsDisabled == null) context.getString(R.string.aspect_ultrawide_sub, ratioLabel()) else wsDisabled,
            wsOn, true) { v -> if (wsDisabled == null) applyAspect(c.copy(aspect = if (v) "widescreen" else "original")) }
        return out
    }

    /**
     * Letterboxing is on for every effective aspect except "stretch". For example, "original"
     * sends present_letterbox=true and "stretch" sends false. The raw aspect choice is not sent;
     * only effectiveAspect goes out as swordman_aspect.
     */
    private fun applyAspect(c: GameConfig) =
        set(c, mapOf("present_letterbox" to (c.effectiveAspect != "stretch").toString(),
            "swordman_aspect" to c.effectiveAspect))

    private fun frameRateItems(c: GameConfig): List<MenuItem> {
        val out = mutableListOf<MenuItem>()
        // The 120 option is offered only when DisplayRates reports 120 Hz support; the same check
        // caps the current value below.
        val ultra = DisplayRates.supports120(context)
        val opts = buildList {
            add(FrameMode.FPS30 to context.getString(R.string.perf_fps_30_hack))
            add(FrameMode.FPS60 to "60 FPS")
            if (ultra) add(FrameMode.FPS120_INTERP to context.getString(R.string.perf_fps_120_interp))
        }
        // Se o valor salvo é de 120 mas o display não suporta, cai pro 60 (nunca pede modo inválido).
        val cur = if (c.frameMode == FrameMode.FPS120_INTERP && !ultra) FrameMode.FPS60 else c.frameMode
        // A pick sends the mode's renderer cvars, saves the config, and then asks the activity for
        // the mode's output refresh rate.
        out += choice(context.getString(R.string.perf_frame_rate), context.getString(R.string.perf_frame_rate_sub), opts, cur, false) { v ->
            // Frame rate = cvars do renderer + taxa de scanout do display.
            set(c.withFrameMode(v), v.cvars())
            actions.setDisplayRate(v.outputHz)
        }
        // The notes follow the displayed mode. A saved 120 mode on a 60 Hz display was already
        // shown as 60, so it gets no 120 notes.
        when (cur) {
            FrameMode.FPS30 -> out += MInfo(context.getString(R.string.perf_fps_30_note))
            FrameMode.FPS120_INTERP -> {
                out += MInfo(context.getString(R.string.perf_fps_120_interp_note))
                // The extra heat note for 120 appears when the resolution is at or above P1440 in
                // InternalResolution's ordering, and it quotes that resolution's label.
                if (c.resolution >= InternalResolution.P1440) {
                    out += MInfo(context.getString(R.string.perf_fps_120_heat_2k, c.resolution.label))
                }
            }
            else -> {}
        }
        return out
    }

    /**
     * Offers three levels (0 off, 1 simple, 2 full). withFpsLevel turns the level into the overlay
     * on/off flag and detail value, and both are sent together.
     */
    private fun fpsMeterItem(c: GameConfig): MenuItem =
        choice(context.getString(R.string.settings_show_fps), context.getString(R.string.fps_meter_sub), listOf(
            0 to context.getString(R.string.fps_meter_off),
            1 to context.getString(R.string.fps_meter_simple),
            2 to context.getString(R.string.fps_meter_full),
        ), c.fpsLevel, false) { lvl ->
            val nc = c.withFpsLevel(lvl)
            set(nc, mapOf("debug_overlay" to nc.showFps.toString(), "debug_overlay_detail" to nc.fpsDetail))
        }

    /**
     * Passes true as the fourth argument, as the widescreen toggle does. The action label is
     * chosen from confirmExit when the list is built.
     */
    private fun exitItem(): MAction = MAction(context.getString(R.string.ingame_exit), context.getString(R.string.menu_exit_help),
        context.getString(if (confirmExit) R.string.menu_exit_confirm_action else R.string.menu_exit_action), true) {
        if (confirmExit) actions.exitToLauncher() else confirmExit = true
    }

    /**
     * Every control-tab change funnels through here, so the running game reapplies all appearance
     * prefs together.
     */
    private fun appearance() = actions.applyAppearance()

    /**
     * Rounds a 0..1 fraction to a whole percent, for example 0.333 to "33%".
     */
    private fun pct(v: Double) = "${(v * 100).roundToInt()}%"
    /**
     * Locale.ROOT keeps the decimal point as "." on any device locale, with four decimals, for
     * example 0.15 to "0.1500".
     */
    private fun num(v: Double) = String.format(Locale.ROOT, "%.4f", v)

    /** Aplica cvars no jogo vivo e grava o TOML. */
    private fun set(new: GameConfig, cvars: Map<String, String>) {
        // cfg is replaced before anything else, so the next items() call shows the new value even
        // if the live call fails.
        cfg = new
        // App-only keys, such as the preset or aspect choice, are saved in the TOML but never sent
        // to the running game.
        val liveCvars = cvars.filterKeys { it !in APP_ONLY_KEYS }   // chaves app-only não vão pro jogo
        // setCvars is skipped when every key was app-only or the map was empty. A false result is
        // only logged, and the save still happens.
        if (liveCvars.isNotEmpty()) {
            val ok = NativeGameState.setCvars(liveCvars, false)
            AppLog.i("menu", "cvars ${liveCvars.entries.joinToString { "${it.key}=${it.value}" }}" +
                if (ok) "" else " (falhou)")
        }
        // Grava o TOML numa thread à parte.
        SAVE_EXECUTOR.execute { GameConfig.save(new) }
    }

    /**
     * Used for volume, which goes to the game through setVolume instead of a cvar; this only
     * replaces cfg and queues the save.
     */
    private fun saveAppOnly(new: GameConfig) { cfg = new; SAVE_EXECUTOR.execute { GameConfig.save(new) } }
    /**
     * Writes the live map and the game but not cfg or the TOML.
     */
    private fun setLive(key: String, value: String) { live[key] = value; NativeGameState.setCvars(mapOf(key to value)) }

    /**
     * Initialises ScreenInfo on first use, when its long side still reads 0, before asking it for
     * the ratio label.
     */
    private fun ratioLabel(): String {
        if (ScreenInfo.long == 0) ScreenInfo.init(context)
        return ScreenInfo.ratioLabel()
    }

    private companion object {
        /**
         * A single thread shared by every MenuModel instance, so saves run one at a time in the
         * order they were queued. refresh() relies on that order when it waits.
         */
        val SAVE_EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * These are the only keys refresh() reads back from the game; the FPS-position and minimap
         * pickers read them through the live map.
         */
        val LIVE_CVARS = listOf("debug_overlay_position", "swordman_renut_scissor_pass", "swordman_renut_scissor_area")
        // Escolhas APP-ONLY: não viram cvar no jogo vivo.
        val APP_ONLY_KEYS = setOf(
            "swordman_renut_preset", "swordman_aspect_choice", "swordman_job_serial_choice",
            "swordman_resolution_screen", "swordman_renderer_choice",
        )
    }
}
