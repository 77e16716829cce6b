/*
 * Builds the game's settings from a TOML file and writes them back: `load` reads raw values with
 * typed fallbacks and checks them against allowed lists, and `toToml` turns a `GameConfig` into
 * the flat key map that `save` merges into the file. Many options are written twice. A `_choice`
 * key keeps what the user picked, and a second key holds the effective value, which depends on
 * device checks (`RenutSupport`, `DriverRepository`, `ScreenInfo`, `JobSerialGuard`) and on
 * `safeGpu`. `load` reads the `_choice` keys back, so the user's choice survives a save made while
 * a device check or `safeGpu` overrode it.
 */
package com.calrelix.zandatsu.data

import androidx.appcompat.app.AppCompatDelegate
import com.calrelix.zandatsu.drivers.DriverRepository
import java.io.File
import java.util.Locale

/**
 * Every field holds the user's choice with its default. The `effective*`, `useRenut` and
 * `fpsLevel` properties derive the values that are actually applied, and they are recomputed on
 * each read from the current device state.
 */
data class GameConfig(
    val resolution: InternalResolution = InternalResolution.P720,
    val resolutionScreen: Boolean = false,
    val presentEffect: String = "bilinear",
    val fsrQuality: String = "auto",
    val fsrSharpness: Double = 0.2,
    val casSharpness: Double = 0.0,
    val fxaa: String = "none",
    val anisotropic: Int = -1,
    val frameRate: Int = 60,
    val frameInterpolation: Boolean = false,
    val glowBlur: Boolean = false,
    val shadows: Boolean = true,
    val glowOff: Boolean = false,
    val fxLow: Boolean = false,
    val psFp16: Boolean = false,
    val showFps: Boolean = false,
    val fpsDetail: String = "full",
    val aspect: String = "original",
    val jobSerial: Boolean = true,
    val volume: Int = 100,
    val vibration: Boolean = true,
    val deadzone: Double = 0.0,
    val verboseLog: Boolean = false,
    val perfLogging: Boolean = true,
    val directResolve: Int = 1,
    val directResolveFast: Boolean = true,
    val rtDirect: Boolean = true,
    val specShaders: Boolean = true,
    val clearTo1x: Boolean = true,
    val intoTexture: Boolean = true,
    val postLite: Boolean = true,
    val safeGpu: Boolean = false,
    val renderer: String = "auto",
    val renutShadows: Boolean = true,
    val renutBloom: Boolean = true,
    val renutPreset: String = "",
    val renutLazyMips: Boolean = false,
    val renutShadow1x: Boolean = false,
    val audioLittleCores: Boolean = false,
    val zerofgMode: String = "off",
) {
    /** Locale activo normalizado para a traducao in-game do overlay. */
    private fun overlayLanguage(): String =
        when (val language = AppCompatDelegate.getApplicationLocales()[0]?.language
            ?: Locale.getDefault().language) {
            "pt", "es" -> language
            else -> "en"
        }

    /** Widescreen só com Renut + tela > 16:9 (senão volta a original). */
    val effectiveAspect: String
        get() = if (aspect == "widescreen" && (!useRenut || !ScreenInfo.widerThan16x9))
            "original" else aspect.takeIf(ASPECTS::contains) ?: "original"

    /** Desligado quando o JobSerialGuard disparou. */
    val effectiveJobSerial: Boolean
        get() = jobSerial && !JobSerialGuard.tripped()

    /** 0 = off, 1 = simples, 2 = completo. */
    val fpsLevel: Int
        get() = when {
            // For example, `showFps=true` with `fpsDetail="simple"` gives 1, and any other detail
            // string gives 2. `withFpsLevel` maps 0, 1 and 2 back to the same level.
            !showFps -> 0
            fpsDetail == "simple" -> 1
            else -> 2
        }

    /** Altura de render Renut correspondente à resolução interna. */
    val renutHeight: Int
        get() = when (resolution) {
            // This `when` covers the whole enum, so a new `InternalResolution` entry must get a
            // height here. `load` maps these same six heights back in `renutRes`.
            InternalResolution.P360 -> 360
            InternalResolution.P540 -> 540
            InternalResolution.P720 -> 720
            InternalResolution.P1080 -> 1080
            InternalResolution.P1440 -> 1440
            InternalResolution.P2160 -> 2160
        }

    /** Escala inteira da resolução interna. */
    val resolutionScale: Int get() = resolution.scale

    /** "xenos" nunca usa Renut; "renut" força se suportado; "auto" exige GPU validada e sem falha anterior. */
    val useRenut: Boolean
        get() = renderer != "xenos" &&
            RenutSupport.supported() &&
            (renderer == "renut" || RenutSupport.validatedGpu() && !RenutSupport.autoFailed())

    /**
     * Level 0 sets `showFps` to false and resets `fpsDetail` to "full`. Level 1 gives "simple",
     * and any level of 2 or more gives "full" with the overlay on.
     */
    fun withFpsLevel(level: Int): GameConfig = copy(
        showFps = level > 0,
        fpsDetail = if (level == 1) "simple" else "full",
    )

    /**
     * Returns one entry per setting. Values that depend on the GPU, renderer or screen are
     * evaluated at call time, so saving the same config on a different device state writes
     * different effective keys while the `_choice` keys stay the same.
     */
    fun toToml(): Map<String, Any> {
        // Read once per call. It turns on the occlusion-query and elide-restores keys, and it
        // turns off the two dedupe/serve-resolves keys that require a non-Adreno driver.
        val adrenoDriver = DriverRepository.isAdreno()
        // For example, with `renderer="auto"` on a GPU that fails validation, this writes "xenos"
        // as `swordman_renderer` while `swordman_renderer_choice` keeps "auto". `load` takes the
        // renderer from the choice key.
        val effectiveRenderer = if (useRenut) "renut" else "xenos"
        // `linkedMapOf` keeps the insertion order below, so the keys are handed to
        // `TomlLite.merge` grouped by section.
        return linkedMapOf<String, Any>(
            "gpu_plugin" to "xenos",
            "swordman_renderer" to effectiveRenderer,
            "swordman_renderer_choice" to renderer,
            "sa2_render_height_handheld" to renutHeight,
            "swordman_renut_cores" to 2,
            "swordman_renut_gpu_markers" to RenutSupport.hangGuard(),
            "swordman_renut_gpu_markers_end" to !RenutSupport.hangGuard(),
            "swordman_renut_shadows" to renutShadows,
            "swordman_renut_bloom" to renutBloom,
            "swordman_renut_preset" to renutPreset,
            "swordman_renut_resolve_mips_lazy" to renutLazyMips,
            "renut_shadow_resolution" to (if (renutShadow1x) "1x" else "Resolution"),
            "swordman_audio_little_cores" to audioLittleCores,
            "swordman_zerofg_mode" to zerofgMode,

            // === Main ===
            "swordman_job_serial" to effectiveJobSerial,
            "swordman_job_serial_choice" to jobSerial,
            "renut_anisotropic_filtering" to when (anisotropic) {
                // The index maps to a multiplier: 2→"2x", 3→"4x", 4→"8x", 5→"16x". The values -1,
                // 0, 1 and any value above 5 give "Game", while `anisotropic_override` receives
                // the raw index clamped to -1..5.
                2 -> "2x"; 3 -> "4x"; 4 -> "8x"; 5 -> "16x"; else -> "Game"
            },
            "game_data_root" to AppPaths.gameDir.absolutePath,
            "gpu_allow_invalid_fetch_constants" to true,
            "log_file" to AppPaths.lastRunLog.absolutePath,

            // === Resolution ===
            "draw_resolution_scale_x" to resolution.scale.coerceIn(1, MAX_RESOLUTION_SCALE),
            "draw_resolution_scale_y" to resolution.scale.coerceIn(1, MAX_RESOLUTION_SCALE),
            "draw_resolution_percent" to resolution.percent,

            // === Display ===
            "present_effect" to presentEffect,
            "present_fsr_quality_mode" to fsrQuality,
            "present_fsr_sharpness_reduction" to fsrSharpness.coerceIn(0.0, 2.0),
            "present_cas_additional_sharpness" to casSharpness.coerceIn(0.0, 1.0),
            "swap_post_effect" to fxaa,
            "anisotropic_override" to anisotropic.coerceIn(-1, 5),
            "frame_rate" to "60",
            "dbz3_frame_interpolation" to (frameMode == FrameMode.FPS120_INTERP),
            "dbz3_frame_interpolation_quality" to interpolationQuality,
            "dbz3_frameskip" to (if (frameMode == FrameMode.FPS30) 1 else 0),
            "debug_overlay" to showFps,
            "debug_overlay_detail" to fpsDetail,
            "debug_overlay_language" to overlayLanguage(),
            "present_letterbox" to (effectiveAspect != "stretch"),
            "swordman_aspect" to effectiveAspect,
            "swordman_aspect_choice" to aspect,
            "swordman_resolution_screen" to resolutionScreen,
            "swordman_renut_scissor_pass" to "auto",
            "vibration" to vibration,
            "left_stick_deadzone_percentage" to deadzone.coerceIn(0.0, 1.0),
            "right_stick_deadzone_percentage" to deadzone.coerceIn(0.0, 1.0),

            // === Debug ===
            "log_level" to (if (verboseLog) "debug" else "info"),
            "dbz3_perf_logging" to perfLogging,

            // safeGpu força os gates de otimização de GPU desligados. A escolha do usuário
            // fica guardada nas chaves *_choice abaixo; só o valor efetivo no TOML muda.
            "dbz3_direct_resolve_texture" to (if (!safeGpu) directResolve.coerceIn(0, 1) else 0),
            "dbz3_direct_resolve_skip_memory" to (!safeGpu && directResolveFast),
            "swordman_skip_memory_turnip" to (!safeGpu && directResolveFast),
            "dbz3_rt_direct" to (!safeGpu && rtDirect),
            "dbz3_rt_elide_restores" to (!safeGpu && adrenoDriver),
            "dbz3_skip_depth_restore" to !safeGpu,
            "dbz3_hoist_uploads" to !safeGpu,
            "dbz3_resolve_early_transition" to !safeGpu,
            "dbz3_direct_resolve_draw" to !safeGpu,
            "dbz3_rit_serve_resolves" to (!safeGpu && !adrenoDriver),
            "dbz3_resolve_dedupe_unread_neutral" to (!safeGpu && !adrenoDriver),
            "dbz3_spec_texture_signs" to (!safeGpu && specShaders),
            "dbz3_tex_implicit_lod" to (!safeGpu && specShaders),
            "dbz3_rt_keep_dc" to true,
            "dbz3_clear_to_1x" to (!safeGpu && clearTo1x),
            "dbz3_render_into_texture" to (!safeGpu && intoTexture),
            "swordman_strip_quad_ps" to
                if (!safeGpu && intoTexture)
                    MGR_STRIP_QUAD_PS
                else "",
            "swordman_rit_sig_sampled" to (!safeGpu && intoTexture),
            "dbz3_rit_textures_turnip" to
                (!safeGpu && intoTexture &&
                    DriverRepository.activeDir()?.contains("armsx2", ignoreCase = true) == true),
            "dbz3_resolve_dedupe" to (!safeGpu && postLite),
            "dbz3_skip_null_draws" to (!safeGpu && postLite),
            "dbz3_discard_full_overwrite" to (!safeGpu && postLite),
            "swordman_direct_resolve_choice" to directResolve.coerceIn(0, 1),
            "swordman_direct_resolve_fast_choice" to directResolveFast,
            "swordman_rt_direct_choice" to rtDirect,
            "swordman_spec_shaders_choice" to specShaders,
            "swordman_clear_to_1x_choice" to clearTo1x,
            "swordman_into_texture_choice" to intoTexture,
            "swordman_post_lite_choice" to postLite,
            "dbz3_bl_native_present" to false,
            "dbz3_bl_native_linear_depth" to false,
            "dbz3_bl_native_post_lite" to false,
            "dbz3_bl_native_contour" to false,
            "dbz3_bl_native_downsample" to false,
            "dbz3_bl_native_blur" to false,
            "dbz3_bl_native_glow_composite" to false,
            "dbz3_fx_bloom" to true,
            "dbz3_fx_dof" to true,
            "dbz3_fx_fxaa" to true,
            "dbz3_rt_restore_shaders" to "",
            "occlusion_query_enable" to adrenoDriver,

            "swordman_freeze_replay" to false,
            "swordman_freeze_record" to false,
            "swordman_ps_census" to false,

            // Lista de PS a pular, separados por vírgula.
            "swordman_skip_ps" to listOfNotNull(
                if (glowBlur && !glowOff) null else MGR_GLOW_BLUR_PS,
                if (glowOff) MGR_GLOW_CHAIN_PS else null,
                if (shadows) null else MGR_SCREEN_SHADOW_PS,
                if (fxLow) MGR_HEAVY_FX_PS else null,
            ).joinToString(","),
            "swordman_glow_blur" to glowBlur,
            "swordman_shadows" to shadows,
            "swordman_glow_off" to glowOff,
            "swordman_fx_low" to fxLow,
            "swordman_ps_fp16" to psFp16,
            "dbz3_empty_fs_for_depth_only" to 0,
            "dbz3_skip_vertex_shaders" to "",
            "vulkan_sparse_shared_memory" to false,
            "dbz3_ignore_fetch_lod_bias" to false,
        )
    }

    /**
     * Holds the allowed-value lists, the shader hash lists and the typed readers that `load` uses,
     * plus `save`.
     */
    companion object {
        /**
         * `load` replaces any value outside this list with "fsr", while a missing key falls back
         * to "bilinear".
         */
        val EFFECTS = listOf("bilinear", "cas", "fsr", "sgsr")
        /** Hashes de pixel shader, separados por vírgula, usados em swordman_skip_ps e swordman_strip_quad_ps. */
        const val MGR_GLOW_BLUR_PS = "C45580526034B1F2,4086D1DF9FA6220E"
        /**
         * Added to `swordman_skip_ps` only when `glowOff` is set. That case also adds
         * `MGR_GLOW_BLUR_PS`.
         */
        const val MGR_GLOW_CHAIN_PS = "A755AD0AC2470588,38C32FC0BC7F322D"
        /**
         * Added to `swordman_skip_ps` when `shadows` is false.
         */
        const val MGR_SCREEN_SHADOW_PS = "BE9C3F694476A5B5"
        /**
         * Added to `swordman_skip_ps` when `fxLow` is set.
         */
        const val MGR_HEAVY_FX_PS =
            "E664840CC5314C1D,C9769A4005A60F77,C1D2AF15BA1F1EAC,2CE21E05F9680D34"
        /**
         * Contains every hash of `MGR_GLOW_BLUR_PS` and `MGR_GLOW_CHAIN_PS` plus two others. It is
         * written only when `intoTexture` is on and `safeGpu` is off, and otherwise as an empty
         * string.
         */
        const val MGR_STRIP_QUAD_PS =
            "7BE61437FF049E59,A755AD0AC2470588,C45580526034B1F2,4086D1DF9FA6220E," +
                "38C32FC0BC7F322D,F854BF3B7BF7AA9D"
        /**
         * `load` turns any `swordman_zerofg_mode` outside this list into "off".
         */
        val ZEROFG_MODES = listOf("off", "reallyzero", "zero")
        /**
         * Used by both `load` and `effectiveAspect`, so an unknown aspect ends up as "original" on
         * both paths.
         */
        val ASPECTS = listOf("original", "stretch", "widescreen")
        /**
         * An unknown `present_fsr_quality_mode` loads as "auto".
         */
        val FSR_QUALITY = listOf("auto", "quality", "balanced", "performance", "ultra_performance")
        /**
         * An unknown `swap_post_effect` loads as "none".
         */
        val FXAA = listOf("none", "fxaa", "fxaa_extreme")
        /** Qualidade da interpolação: 2 com preset recomendado HIGH ou acima, senão 1 (também em caso de falha). */
        val interpolationQuality: Int by lazy {
            // `by lazy` runs `recommendedPreset()` only on first access and caches the result for
            // the life of the process, including the fallback of 1 after a failure.
            try {
                if (recommendedPreset() >= GraphicsPreset.HIGH) 2 else 1
            } catch (_: Throwable) {
                1
            }
        }
        /**
         * Only a TOML boolean counts. A string such as "true" or a number gives the fallback.
         */
        private fun loadBool(map: Map<String, TomlLite.Value>, key: String, fallback: Boolean): Boolean =
            (map[key] as? TomlLite.Value.Bool)?.v ?: fallback

        /**
         * Integers are widened to Double, so `fsr = 1` and `fsr = 1.0` load alike. Strings give
         * the fallback.
         */
        private fun loadDouble(map: Map<String, TomlLite.Value>, key: String, fallback: Double): Double =
            when (val v = map[key]) {
                is TomlLite.Value.Num -> v.v.toDouble()
                is TomlLite.Value.Dbl -> v.v
                else -> fallback
            }

        /**
         * Doubles are truncated by `toInt()`, so 3.7 gives 3. Numeric strings are parsed, so "2"
         * gives 2, while "abc" gives the fallback.
         */
        private fun loadInt(map: Map<String, TomlLite.Value>, key: String, fallback: Int): Int =
            when (val v = map[key]) {
                is TomlLite.Value.Num -> v.v.toInt()
                is TomlLite.Value.Dbl -> v.v.toInt()
                is TomlLite.Value.Str -> v.v.toIntOrNull() ?: fallback
                else -> fallback
            }

        /**
         * Only a TOML string is taken. A number stored under a string key gives the fallback.
         */
        private fun loadString(map: Map<String, TomlLite.Value>, key: String, fallback: String): String =
            (map[key] as? TomlLite.Value.Str)?.v ?: fallback

        /** Detecção Mali para os padrões; qualquer falha vale como não-Mali. */
        private fun maliDefaults(): Boolean =
            try {
                // Only called for the `log_level` fallback, so it runs on every `load`.
                DriverRepository.isMali(false)
            } catch (_: Throwable) {
                false
            }

        /**
         * Every field is read with a fallback, so a file that is missing keys still yields a
         * complete config. Values are then checked against the lists in this companion, and
         * out-of-range text becomes a listed default.
         */
        fun load(file: File = AppPaths.userToml): GameConfig {
            // Only `TomlLite.ParseError` is caught here, and any other exception thrown by `read`
            // propagates to the caller.
            val map = try {
                TomlLite.read(file)
            } catch (e: TomlLite.ParseError) {
                AppLog.w("config", "mgr.toml invalido, uso as opcoes por omissao: ${e.message}")
                // With an empty map every reader below returns its fallback, so the config comes
                // from those fallbacks. Only the log level still varies, through the Mali check.
                emptyMap()
            }
            // Read from the effective key, since interpolation has no `_choice` key.
            val interpolation = loadBool(map, "dbz3_frame_interpolation", false)
            // Any positive frameskip counts as on, so 1 and 2 both give 30 fps.
            val frameskip = loadInt(map, "dbz3_frameskip", 0) > 0
            // Tela casada vence; com Renut usa a altura salva se for um preset, senão escala × %.
            val renutHeight = loadInt(map, "sa2_render_height_handheld", 0)
            // Only these exact heights map to a preset. For example, 900 or a missing key (0)
            // gives null, so the resolution comes from scale and percent instead.
            val renutRes = when (renutHeight) {
                2160 -> InternalResolution.P2160
                1440 -> InternalResolution.P1440
                1080 -> InternalResolution.P1080
                720 -> InternalResolution.P720
                540 -> InternalResolution.P540
                360 -> InternalResolution.P360
                else -> null
            }
            // The branches are tried in order. Each branch is picked only when the ones before it
            // do not apply.
            val resolution: InternalResolution = when {
                // When screen matching is on, `ScreenInfo` decides the resolution on each load,
                // and the saved scale and height keys are ignored.
                loadBool(map, "swordman_resolution_screen", false) ->
                    ScreenInfo.matchedResolution()
                // This reads the effective renderer key, not the choice. A file last saved while
                // Xenos was in effect therefore goes through scale and percent even if it holds a
                // valid height.
                loadString(map, "swordman_renderer", "") == "renut" && renutRes != null ->
                    renutRes
                else -> InternalResolution.from(
                    loadInt(map, "draw_resolution_scale_x", 1),
                    loadInt(map, "draw_resolution_percent", 100),
                )
            }
            // This is saved again as `swordman_resolution_screen`, so the matched resolution keeps
            // following the current screen rather than a stored size.
            val resolutionScreen = loadBool(map, "swordman_resolution_screen", false)
            val presentEffect = loadString(map, "present_effect", "bilinear").let {
                // A missing key yields "bilinear", but an unlisted name yields "fsr".
                if (it !in EFFECTS) "fsr" else it
            }
            val fsrQuality = loadString(map, "present_fsr_quality_mode", "auto").let {
                if (it !in FSR_QUALITY) "auto" else it
            }
            val fsrSharpness = loadDouble(map, "present_fsr_sharpness_reduction", 0.2)
            val casSharpness = loadDouble(map, "present_cas_additional_sharpness", 0.0)
            val fxaa = loadString(map, "swap_post_effect", "none").let {
                if (it !in FXAA) "none" else it
            }
            val anisotropic = loadInt(map, "anisotropic_override", -1)

            // O modo de frames é reconstruído a partir de frameskip/interpolação.
            val frameRate = when {
                // Frameskip is checked first, so a file with both frameskip and interpolation set
                // loads as 30 fps, not 120.
                frameskip -> 30
                interpolation -> 120
                else -> 60
            }

            // A GPU option's choice, kept apart from the value that safeGpu writes off.
            fun chosen(choice: String, effective: String) = loadBool(map, choice, loadBool(map, effective, true))

            // The _choice keys are read instead of their effective counterparts, so a tripped
            // JobSerialGuard, a widescreen request dropped by effectiveAspect or a GPU option that
            // safeGpu turned off is never read back as the user's choice. Clamping here is
            // partial: volume goes to 0..100 and the deadzone to 0..0.5, taken from the left stick
            // alone. toToml clamps the deadzone to 0..1 and writes it to both sticks, and it clamps
            // anisotropic and the sharpness values only on output.
            return GameConfig(
                resolution = resolution,
                resolutionScreen = resolutionScreen,
                presentEffect = presentEffect,
                fsrQuality = fsrQuality,
                fsrSharpness = fsrSharpness,
                casSharpness = casSharpness,
                fxaa = fxaa,
                anisotropic = anisotropic,
                frameRate = frameRate,
                frameInterpolation = interpolation,
                glowBlur = loadBool(map, "swordman_glow_blur", false),
                shadows = loadBool(map, "swordman_shadows", true),
                // Não é lido do TOML: os brilhos nunca começam desligados.
                glowOff = false,
                fxLow = loadBool(map, "swordman_fx_low", false),
                // Não é lido do TOML.
                psFp16 = false,
                showFps = loadBool(map, "debug_overlay", false),
                fpsDetail = loadString(map, "debug_overlay_detail", "full").let {
                    // Any detail other than "simple", including "full" and unknown text, becomes
                    // "full".
                    if (it == "simple") it else "full"
                },
                // Ordem de fallback: swordman_aspect_choice → swordman_aspect → present_letterbox → padrão.
                aspect = loadString(
                    map, "swordman_aspect_choice",
                    loadString(map, "swordman_aspect",
                        if (loadBool(map, "present_letterbox", true)) "original" else "stretch")
                ).let { if (it !in ASPECTS) "original" else it },
                jobSerial = loadBool(map, "swordman_job_serial_choice", true),
                volume = loadInt(map, "swordman_volume", 100).coerceIn(0, 100),
                vibration = loadBool(map, "vibration", true),
                deadzone = loadDouble(map, "left_stick_deadzone_percentage", 0.0).coerceIn(0.0, 0.5),
                // Padrão "debug" em Mali, "info" nos demais.
                verboseLog = loadString(
                    map, "log_level",
                    if (maliDefaults()) "debug" else "info"
                ).let { it == "debug" || it == "trace" },
                perfLogging = loadBool(map, "dbz3_perf_logging", true),
                directResolve = loadInt(
                    map, "swordman_direct_resolve_choice",
                    loadInt(map, "dbz3_direct_resolve_texture", 1)
                ).let {
                    // The choice key wins and the effective texture key is the fallback. Any
                    // nonzero value, such as 2 or -1, becomes 1.
                    if (it == 0) 0 else 1
                },
                directResolveFast = chosen("swordman_direct_resolve_fast_choice", "dbz3_direct_resolve_skip_memory"),
                rtDirect = chosen("swordman_rt_direct_choice", "dbz3_rt_direct"),
                specShaders = chosen("swordman_spec_shaders_choice", "dbz3_spec_texture_signs"),
                clearTo1x = chosen("swordman_clear_to_1x_choice", "dbz3_clear_to_1x"),
                intoTexture = chosen("swordman_into_texture_choice", "dbz3_render_into_texture"),
                postLite = chosen("swordman_post_lite_choice", "dbz3_resolve_dedupe"),
                // Ausente na config vale OFF.
                safeGpu = loadBool(map, "swordman_safe_gpu", false),
                renderer = loadString(map, "swordman_renderer_choice", "auto").let {
                    // Unknown renderer names fall back to "auto", which `useRenut` resolves
                    // through GPU validation.
                    if (it !in listOf("auto", "renut", "xenos")) "auto" else it
                },
                renutShadows = loadBool(map, "swordman_renut_shadows", true),
                renutBloom = loadBool(map, "swordman_renut_bloom", true),
                renutPreset = loadString(map, "swordman_renut_preset", ""),
                renutLazyMips = loadBool(map, "swordman_renut_resolve_mips_lazy", false),
                // Só "1x" liga; qualquer outro valor fica em "Resolution".
                renutShadow1x = loadString(map, "renut_shadow_resolution", "Resolution") == "1x",
                audioLittleCores = loadBool(map, "swordman_audio_little_cores", false),
                zerofgMode = loadString(map, "swordman_zerofg_mode", "off").let {
                    // `ZEROFG_MODES` also holds "off", so this only replaces unlisted strings.
                    if (it !in ZEROFG_MODES) "off" else it
                },
            )
        }

        /** Faz merge da config no TOML, junto com volume e safeGpu. */
        fun save(config: GameConfig, file: File = AppPaths.userToml) {
            // `swordman_volume` and `swordman_safe_gpu` are absent from `toToml`, so they are
            // added here. `load` reads both back, and without these entries volume and `safeGpu`
            // would revert to their defaults.
            TomlLite.merge(
                file,
                config.toToml() +
                    mapOf(
                        "swordman_volume" to config.volume.coerceIn(0, 100),
                        "swordman_safe_gpu" to config.safeGpu,
                    ),
            )
        }

        /** "Pular logos" isolado: merge só das chaves de boot, sem reescrever o resto do TOML. */
        fun saveSkipLogos(skipLogos: Boolean, file: File = AppPaths.userToml) {
            // Off writes a factor of 1.0 and on writes `BOOT_FAST_FORWARD`. `swordman_skip_movies`
            // is set to an empty string either way.
            TomlLite.merge(file, mapOf(
                "swordman_boot_fast_forward" to if (skipLogos) BOOT_FAST_FORWARD else 1.0,
                "swordman_skip_movies" to "",
            ))
        }

        /** Fator de aceleração do boot com "pular logos" ligado (`swordman_boot_fast_forward`). */
        const val BOOT_FAST_FORWARD = 8.0
        /** Teto da escala de resolução interna usada no TOML. */
        const val MAX_RESOLUTION_SCALE: Int = 3
    }
}
