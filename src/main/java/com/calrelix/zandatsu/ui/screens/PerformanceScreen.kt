/*
 * Builds the launcher's performance settings page from one snapshot of vm.config taken on each
 * recomposition. A ReNut availability check decides whether the renderer toggle appears, and
 * config.useRenut then chooses which group of cards follows: RenutOptions, or the Xenos preset,
 * performance, effects, image and aspect cards. Shared helpers for frame rate, FPS meter, serial
 * CPU jobs, filters, aspect and preset tiles take the view model together with the snapshot. They
 * read from the snapshot and write only through a transform handed to updateConfig. Device queries
 * go through remember, so they run once while a call site stays in composition and are not
 * repeated on each recomposition.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PhotoSizeSelectLarge
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.DisplayRates
import com.calrelix.zandatsu.data.FrameMode
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.GraphicsPreset
import com.calrelix.zandatsu.data.InternalResolution
import com.calrelix.zandatsu.data.JobSerialGuard
import com.calrelix.zandatsu.data.RENUT_EXPERIMENTAL
import com.calrelix.zandatsu.data.RENUT_RESOLUTIONS
import com.calrelix.zandatsu.data.RenutPreset
import com.calrelix.zandatsu.data.RenutSupport
import com.calrelix.zandatsu.data.ScreenInfo
import com.calrelix.zandatsu.data.XENOS_RESOLUTIONS
import com.calrelix.zandatsu.data.chosenRenutPreset
import com.calrelix.zandatsu.data.frameMode
import com.calrelix.zandatsu.data.matchingPreset
import com.calrelix.zandatsu.data.recommendedPreset
import com.calrelix.zandatsu.data.renutLabel
import com.calrelix.zandatsu.data.withFrameMode
import com.calrelix.zandatsu.data.withPreset
import com.calrelix.zandatsu.data.withRenutPreset
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.components.Level
import com.calrelix.zandatsu.ui.components.Pill
import com.calrelix.zandatsu.ui.components.SectionCard
import com.calrelix.zandatsu.ui.components.SettingDropdown
import com.calrelix.zandatsu.ui.components.SettingSegmented
import com.calrelix.zandatsu.ui.components.SettingSlider
import com.calrelix.zandatsu.ui.components.SettingSwitch
import com.calrelix.zandatsu.ui.components.StatusLine
import com.calrelix.zandatsu.ui.components.color
import com.calrelix.zandatsu.ui.components.renutBlockedText
import kotlin.math.roundToInt

// Performance settings page: the renderer choice, followed by either the ReNut or the Xenos option cards.
// Every card edits the config only through vm.updateConfig.

@Composable
fun PerformanceScreen(vm: LauncherViewModel) {
    // This value is the snapshot that every card on the page reads. The write lambdas transform
    // the `it` that updateConfig passes in, not this value, so each edit builds on whatever config
    // updateConfig supplies.
    val config = vm.config

    // verticalScroll comes before padding, so the 16 dp inset sits inside the scrolled content and
    // moves with the cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // This note is shown on every visit, whichever renderer is active.
        StatusLine(stringResource(R.string.settings_saved_note), Level.INFO)
        // remember has no keys, so the support check runs once when this call site enters
        // composition. A change on the device shows up only after the screen leaves composition
        // and comes back.
        val supported = remember { RenutSupport.supported() }
        // Remembered for the same lifetime as supported, so the two values always come from the
        // same visit.
        val blocker = remember { RenutSupport.blocker() }
        // Explains why the renderer card is missing.
        if (!supported && blocker != null)
            // An unsupported device with a null blocker gets neither this line nor the renderer
            // card, and so sees no explanation.
            StatusLine(renutBlockedText(blocker), Level.ERROR)
        // The renderer card is only shown where ReNut can run.
        if (supported) {
            SectionCard(
                stringResource(R.string.renderer_title),
                Icons.Filled.Memory,
                subtitle = stringResource(R.string.renderer_sub),
            ) {
                // This check is not wrapped in remember, unlike supported and blocker, so it runs
                // again on every recomposition of the card.
                if (!RenutSupport.validatedGpu())
                    StatusLine(stringResource(R.string.renderer_experimental), Level.WARN)

                // The options are keyed by Boolean and the selection is read from config.useRenut.
                // A choice is stored by writing the renderer string instead: "renut" for true and
                // "xenos" for false.
                SettingSegmented(
                    title = stringResource(R.string.renderer_title),
                    options = listOf(
                        true to stringResource(R.string.renderer_renut),
                        false to stringResource(R.string.renderer_xenos),
                    ),
                    selected = config.useRenut,
                    onSelect = { on -> vm.updateConfig { it.copy(renderer = if (on) "renut" else "xenos") } },
                )
            }
        }

        // The branch follows config.useRenut even when the renderer card above is hidden. A stored
        // ReNut choice therefore still shows the ReNut cards on an unsupported device.
        if (config.useRenut) {
            // ---- ReNut: preset + performance + view --------------------------------
            RenutOptions(vm)
        } else {
            // ---- Xenos: preset + performance + view --------------------------------------
            val recommended = remember { recommendedPreset() }
            // Recomputed from the current values on every recomposition, so picking a preset or
            // changing any option it covers updates the highlight at once.
            val matching = config.matchingPreset()
            // names, presetDescs and presetSocs are all read with getValue, which throws for a
            // missing key. Each GraphicsPreset entry must appear in all three maps. names also
            // supplies the recommended preset's name for the status line and the button.
            val names = mapOf(
                GraphicsPreset.MINIMUM to stringResource(R.string.preset_minimum),
                GraphicsPreset.LIGHT to stringResource(R.string.preset_light),
                GraphicsPreset.BALANCED to stringResource(R.string.preset_balanced),
                GraphicsPreset.HIGH to stringResource(R.string.preset_high),
                GraphicsPreset.ULTRA to stringResource(R.string.preset_ultra),
            )
            // Each description becomes the second line of its tile.
            val presetDescs = mapOf(
                GraphicsPreset.MINIMUM to stringResource(R.string.preset_minimum_desc),
                GraphicsPreset.LIGHT to stringResource(R.string.preset_light_desc),
                GraphicsPreset.BALANCED to stringResource(R.string.preset_balanced_desc),
                GraphicsPreset.HIGH to stringResource(R.string.preset_high_desc),
                GraphicsPreset.ULTRA to stringResource(R.string.preset_ultra_desc),
            )
            // Each value is placed into the preset_for string to form the small text under the
            // tile.
            val presetSocs = mapOf(
                GraphicsPreset.MINIMUM to stringResource(R.string.preset_minimum_socs),
                GraphicsPreset.LIGHT to stringResource(R.string.preset_light_socs),
                GraphicsPreset.BALANCED to stringResource(R.string.preset_balanced_socs),
                GraphicsPreset.HIGH to stringResource(R.string.preset_high_socs),
                GraphicsPreset.ULTRA to stringResource(R.string.preset_ultra_socs),
            )

            // Tiles are compared against matching and recommended, and the status line and button
            // below depend on the same two values.
            SectionCard(
                stringResource(R.string.preset_title),
                Icons.Filled.Tune,
                subtitle = stringResource(R.string.preset_sub),
            ) {
                // One tile per entry, in declaration order. At most one tile is highlighted,
                // because matching is a single value, and at most one carries the recommended
                // pill.
                for (preset in GraphicsPreset.entries) {
                    PresetCard(
                        title = names.getValue(preset),
                        sub = presetDescs.getValue(preset),
                        badge = stringResource(R.string.preset_for, presetSocs.getValue(preset)),
                        selected = matching == preset,
                        recommended = recommended == preset,
                        onClick = { vm.updateConfig { it.withPreset(preset) } },
                    )
                }

                // matching is null when the current values fit no preset.
                val status = if (matching == null)
                    // Even the custom message names the recommended preset. For example, matching
                    // null with recommended BALANCED gives the custom text with the Balanced name.
                    stringResource(R.string.preset_custom, names.getValue(recommended))
                else
                    stringResource(R.string.preset_recommended, names.getValue(recommended))
                // OK only when the current values match the recommended preset exactly. A
                // different preset or custom values give INFO.
                StatusLine(status, if (matching == recommended) Level.OK else Level.INFO)

                // Shown whenever matching differs from recommended, including when matching is
                // null. In the BALANCED example above, pressing it applies withPreset(BALANCED).
                if (matching != recommended)
                    // Pressing the button goes through the same withPreset path as tapping the
                    // recommended tile.
                    OutlinedButton(onClick = { vm.updateConfig { it.withPreset(recommended) } }) {
                        Text(stringResource(R.string.preset_apply_recommended, names.getValue(recommended)))
                    }
            }

            // The card starts with the fixed API line, then the shared frame-rate block. The
            // resolution choice follows; picking one also sets resolutionScreen to false. The FPS
            // meter and serial CPU switches close the card.
            SectionCard(
                stringResource(R.string.settings_performance),
                Icons.Filled.Speed,
                content = {
                    // Informative line: the backend is always Vulkan.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) takes the free width, pushing the fixed value to the right
                        // edge.
                        Text(
                            stringResource(R.string.settings_api),
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            "Vulkan",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    Text(
                        stringResource(R.string.settings_api_note),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    HorizontalDivider()

                    FrameRateSetting(vm, config)

                    // ---- Internal resolution --------------------------------------
                    SettingSegmented(
                        stringResource(R.string.settings_resolution),
                        XENOS_RESOLUTIONS.map { it to it.label },
                        config.resolution,
                        subtitle = stringResource(R.string.perf_resolution_sub),
                        onSelect = { r -> vm.updateConfig { it.copy(resolution = r, resolutionScreen = false) } },
                    )
                    Text(
                        stringResource(R.string.perf_resolution_no_1080),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (config.resolution.percent < 100) {
                        // Reached when percent is below 100. The number is pixelFactor times 100,
                        // rounded, so a pixelFactor of 0.5 appears as 50.
                        StatusLine(
                            stringResource(R.string.perf_resolution_low, (config.resolution.pixelFactor * 100).roundToInt()),
                            Level.INFO,
                        )
                    } else if (config.resolution.scale >= 2) {
                        // The warning shows the pixel multiplier (scale squared).
                        StatusLine(
                            stringResource(R.string.perf_resolution_high, config.resolution.scale * config.resolution.scale),
                            Level.WARN,
                        )
                        // Reached only when percent is at least 100 and scale is at least 2. The
                        // scale-3 warning below sits outside this chain, so at scale 3 the high
                        // warning (9x), this memory line and that warning all appear.
                        StatusLine(stringResource(R.string.perf_resolution_mem), Level.INFO)
                    }
                    if (config.resolution.scale >= 3)
                        StatusLine(stringResource(R.string.settings_resolution_warn), Level.WARN)

                    FpsMeterSetting(vm, config)
                    CpuSerialSetting(vm, config)
                },
            )

            // The lighting choice also sets glowOff to false. The effects segment is inverted:
            // false is High and true is Low, matching the fxLow flag. The volume slider rounds its
            // float and clamps it to 0..100, so 42.6 is stored as 43.
            SectionCard(
                stringResource(R.string.perf_effects_title),
                Icons.Filled.BlurOn,
                subtitle = stringResource(R.string.perf_effects_sub),
                content = {
                    SettingSegmented(
                        stringResource(R.string.q_shadows),
                        listOf(true to stringResource(R.string.q_high), false to stringResource(R.string.q_off)),
                        config.shadows,
                        subtitle = stringResource(R.string.q_shadows_sub),
                        onSelect = { v -> vm.updateConfig { it.copy(shadows = v) } },
                    )
                    SettingSegmented(
                        stringResource(R.string.q_lighting),
                        listOf(true to stringResource(R.string.q_high), false to stringResource(R.string.q_medium)),
                        config.glowBlur,
                        subtitle = stringResource(R.string.q_lighting_sub),
                        onSelect = { v -> vm.updateConfig { it.copy(glowBlur = v, glowOff = false) } },
                    )
                    SettingSegmented(
                        stringResource(R.string.q_effects),
                        listOf(false to stringResource(R.string.q_high), true to stringResource(R.string.q_low)),
                        config.fxLow,
                        subtitle = stringResource(R.string.q_effects_sub),
                        onSelect = { v -> vm.updateConfig { it.copy(fxLow = v) } },
                    )

                    HorizontalDivider()

                    // Volume is stored as a whole percentage.
                    SettingSlider(
                        stringResource(R.string.settings_volume),
                        config.volume.toFloat(), 0f..100f,
                        valueLabel = { "${it.roundToInt()}%" },
                        onChange = { v -> vm.updateConfig { it.copy(volume = v.roundToInt().coerceIn(0, 100)) } },
                    )
                },
            )

            // FilterSettings gets true here, so the FSR mode dropdown is offered. The anisotropic
            // keys are -1 and 1 to 5 rather than multipliers: a stored 3 is labelled 4x, and -1
            // leaves the choice to the game.
            SectionCard(
                stringResource(R.string.settings_image),
                Icons.Filled.Wallpaper,
                content = {
                    FilterSettings(vm, config, true)
                    HorizontalDivider()
                    SettingDropdown(
                        stringResource(R.string.settings_aa),
                        listOf(
                            "none" to stringResource(R.string.off),
                            "fxaa" to "FXAA",
                            "fxaa_extreme" to "FXAA Extreme",
                        ),
                        config.fxaa,
                        onSelect = { v -> vm.updateConfig { it.copy(fxaa = v) } },
                    )
                    SettingDropdown(
                        stringResource(R.string.settings_aniso),
                        listOf(-1 to stringResource(R.string.aniso_game), 1 to "1x", 2 to "2x", 3 to "4x", 4 to "8x", 5 to "16x"),
                        config.anisotropic,
                        onSelect = { v -> vm.updateConfig { it.copy(anisotropic = v) } },
                    )
                },
            )

            // In the Xenos branch the aspect card comes last. RenutOptions places it before the
            // image card.
            AspectCard(vm, config)
        }
    }
}

// ===== ReNut cards =====

@Composable private fun RenutOptions(model: LauncherViewModel) {
    // The same snapshot feeds all four ReNut cards. The screen-resolution switch writes
    // ScreenInfo.matchedResolution() when turned on. The resolution segment highlights 720p
    // whenever config.resolution is outside RENUT_RESOLUTIONS, without writing that value back.
    // The experimental line always shows and turns WARN for resolutions in RENUT_EXPERIMENTAL.
    val config = model.config
    // Null when the current values fit no ReNut preset. In that case no tile is highlighted and
    // the info line under the tiles appears.
    val preset = config.chosenRenutPreset()
    // MINIMUM reuses the general preset_minimum label, while the other entries use renut_ strings.
    // Lookups use getValue, so every RenutPreset entry needs a key here and in presetDescs.
    val presetNames = mapOf(
        RenutPreset.MINIMUM to stringResource(R.string.preset_minimum),
        RenutPreset.LOW to stringResource(R.string.renut_preset_low),
        RenutPreset.MEDIUM to stringResource(R.string.renut_preset_medium),
        RenutPreset.HIGH to stringResource(R.string.renut_preset_high),
        RenutPreset.ULTRA to stringResource(R.string.renut_preset_ultra),
    )
    // The descriptions become the second line of each ReNut tile.
    val presetDescs = mapOf(
        RenutPreset.MINIMUM to stringResource(R.string.renut_preset_minimum_desc),
        RenutPreset.LOW to stringResource(R.string.renut_preset_low_desc),
        RenutPreset.MEDIUM to stringResource(R.string.renut_preset_medium_desc),
        RenutPreset.HIGH to stringResource(R.string.renut_preset_high_desc),
        RenutPreset.ULTRA to stringResource(R.string.renut_preset_ultra_desc),
    )

    // ---- ReNut preset --------------------------------------------------------------
    SectionCard(
        stringResource(R.string.preset_title),
        Icons.Filled.Tune,
        subtitle = stringResource(R.string.preset_sub),
    ) {
        // badge is null and recommended is always false, so ReNut tiles never show the small text
        // line or the recommended pill. Only the active pill can appear.
        for (p in RenutPreset.entries)
            PresetCard(
                title = presetNames.getValue(p),
                sub = presetDescs.getValue(p),
                badge = null,
                selected = preset == p,
                recommended = false,
                onClick = { model.updateConfig { it.withRenutPreset(p) } },
            )
        // null: the current values fit no ReNut preset.
        if (preset == null) StatusLine(stringResource(R.string.renut_preset_none), Level.INFO)
    }

    // ---- ReNut performance ----------------------------------
    SectionCard(
        stringResource(R.string.settings_performance), Icons.Filled.Speed,
        content = {
            FrameRateSetting(model, config)
            SettingSwitch(
                title = stringResource(R.string.resolution_screen),
                subtitle = stringResource(
                    R.string.resolution_screen_sub,
                    ScreenInfo.long,
                    ScreenInfo.short,
                    ScreenInfo.matchedResolution().renutLabel,
                ),
                checked = config.resolutionScreen,
                onCheckedChange = { on ->
                    model.updateConfig {
                        // Following the screen also picks the matching resolution.
                        if (on) it.copy(resolution = ScreenInfo.matchedResolution(), resolutionScreen = true)
                        else it.copy(resolutionScreen = false)
                    }
                },
            )
            // Resolutions outside the ReNut list are shown as 720p.
            val sel = if (config.resolution in RENUT_RESOLUTIONS) config.resolution else InternalResolution.P720
            SettingSegmented(
                stringResource(R.string.settings_resolution),
                RENUT_RESOLUTIONS.map { it to it.renutLabel },
                sel, subtitle = stringResource(R.string.renut_resolution_sub),
                onSelect = { r -> model.updateConfig { it.copy(resolution = r, resolutionScreen = false) } },
            )
            StatusLine(
                stringResource(R.string.renut_res_experimental),
                if (config.resolution in RENUT_EXPERIMENTAL) Level.WARN else Level.INFO,
            )
            FpsMeterSetting(model, config)
            CpuSerialSetting(model, config)
        },
    )

    // ---- ReNut view ------------------------------------------
    AspectCard(model, config)
    // FilterSettings gets false, so choosing FSR shows only its sharpness slider. In the effects
    // card below, any stored anisotropic value of 1 or less is shown as the game's setting; a
    // stored 1 stays stored until another option is picked.
    SectionCard(
        stringResource(R.string.settings_image), Icons.Filled.Wallpaper,
        content = { FilterSettings(model, config, false) },
    )

    // ---- ReNut effects --------------------------------------------------
    SectionCard(
        stringResource(R.string.perf_effects_title),
        Icons.Filled.BlurOn,
        subtitle = stringResource(R.string.perf_effects_sub),
        content = {
            SettingSegmented(
                stringResource(R.string.q_shadows),
                listOf(true to stringResource(R.string.q_high), false to stringResource(R.string.q_off)),
                config.renutShadows, subtitle = stringResource(R.string.renut_shadows_sub),
                onSelect = { v -> model.updateConfig { it.copy(renutShadows = v) } },
            )
            SettingSegmented(
                stringResource(R.string.renut_bloom),
                listOf(true to stringResource(R.string.on), false to stringResource(R.string.off)),
                config.renutBloom, subtitle = stringResource(R.string.renut_bloom_sub),
                onSelect = { v -> model.updateConfig { it.copy(renutBloom = v) } },
            )
            HorizontalDivider()
            // 1x is not offered here; it is shown as the game's own setting.
            val anisoSel = if (config.anisotropic > 1) config.anisotropic else -1
            SettingDropdown(
                stringResource(R.string.settings_aniso),
                listOf(-1 to stringResource(R.string.aniso_game), 2 to "2x", 3 to "4x", 4 to "8x", 5 to "16x"),
                anisoSel,
                onSelect = { v -> model.updateConfig { it.copy(anisotropic = v) } },
            )
            HorizontalDivider()
            SettingSlider(
                stringResource(R.string.settings_volume),
                config.volume.toFloat(), 0f..100f,
                valueLabel = { "${it.roundToInt()}%" },
                onChange = { v -> model.updateConfig { it.copy(volume = v.roundToInt().coerceIn(0, 100)) } },
            )
        },
    )
}

// Preset tile: the active preset is highlighted, the recommended one gets a green badge.
@Composable private fun PresetCard(
    title: String,
    sub: String,
    badge: String?,
    selected: Boolean,
    recommended: Boolean,
    onClick: () -> Unit,
) {
    // The colors come from the current theme, so the tile follows light and dark schemes.
    val scheme = MaterialTheme.colorScheme
    // A selected tile uses primaryContainer at 45% alpha with a 2 dp primary border. Any other
    // tile uses surfaceContainerHigh with a 1 dp outlineVariant border. The whole card is the
    // click target.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) scheme.primaryContainer.copy(alpha = 0.45f) else scheme.surfaceContainerHigh,
        ),
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) scheme.primary else scheme.outlineVariant,
        ),
    ) {
        // The 14 dp is the horizontal padding and the 10 dp the vertical padding.
        Column(Modifier.padding(14.dp, 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) lets the title take the remaining width, keeping the pills at the
                // right edge.
                Text(
                    title,
                    Modifier.weight(1f),
                    color = if (selected) scheme.primary else scheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The recommended pill takes the OK level's color. When a tile is both recommended
                // and selected, both pills appear side by side.
                if (recommended) Pill(stringResource(R.string.preset_badge_recommended), color(Level.OK))
                if (selected) Pill(stringResource(R.string.preset_badge_active), scheme.primary)
            }
            // The description is always shown. Only the badge line below is optional.
            Text(sub, style = MaterialTheme.typography.bodyMedium)
            // Xenos tiles always pass a badge; ReNut tiles pass null, so this line never appears
            // for them.
            if (badge != null)
                Text(badge, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Aspect card: widescreen needs ReNut and a screen wider than 16:9.
@Composable
private fun AspectCard(model: LauncherViewModel, config: GameConfig) {
    // The context is needed only for the two remembered display queries below.
    val cx = LocalContext.current
    // Computed once while this call site stays in composition.
    val wide = remember { DisplayRates.isWiderThan16x9(cx) }
    // Real screen ratio label.
    val ratio = remember {
        // ScreenInfo is initialised here only when long is still 0, and it happens inside
        // remember, so at most once per visit. ratioLabel is read after that initialisation.
        if (ScreenInfo.long == 0) ScreenInfo.init(cx)
        ScreenInfo.ratioLabel()
    }
    // The renderer check comes first. On a wide screen, Xenos users still see the needs-ReNut
    // message, and the screen message appears only under ReNut.
    val wsGate = when {
        !config.useRenut -> stringResource(R.string.aspect_ws_needs_renut)
        !wide -> stringResource(R.string.aspect_ws_screen_169)
        else -> null
    }
    // Widescreen counts as on only when it is available; otherwise the switch explains why not.
    val widescreenOn = config.aspect == "widescreen" && wsGate == null
    // While widescreen is off, the original/stretch choice is shown, and any aspect other than
    // "stretch" is highlighted as original, including a stored but gated "widescreen". The switch
    // is disabled while gated. Turning it off writes "original", not a previous "stretch".
    SectionCard(
        stringResource(R.string.settings_aspect),
        Icons.Filled.PhotoSizeSelectLarge,
        content = {
            if (!widescreenOn)
                SettingSegmented(
                    stringResource(R.string.settings_aspect_mode),
                    listOf(
                        "original" to stringResource(R.string.aspect_original),
                        "stretch" to stringResource(R.string.aspect_stretch),
                    ),
                    selected = if (config.aspect == "stretch") "stretch" else "original",
                    subtitle = stringResource(R.string.aspect_mode_sub),
                    onSelect = { v -> model.updateConfig { it.copy(aspect = v) } },
                )
            SettingSwitch(
                title = stringResource(R.string.aspect_widescreen, ratio),
                subtitle = wsGate ?: stringResource(R.string.aspect_ultrawide_sub, ratio),
                checked = widescreenOn,
                enabled = wsGate == null,
                onCheckedChange = { on -> model.updateConfig { it.copy(aspect = if (on) "widescreen" else "original") } },
            )
        },
    )
}

// Serial CPU jobs; a tripped guard shows the switch as off until the user turns it on again.
@Composable private fun CpuSerialSetting(model: LauncherViewModel, config: GameConfig) {
    // The guard is read once into local state. Later changes to the guard reach this switch only
    // when the call site re-enters composition.
    var tripped by remember { mutableStateOf(JobSerialGuard.tripped()) }
    // With jobSerial true and the guard tripped, the switch is drawn off and the subtitle changes.
    // Tapping it then resets the guard, clears tripped and writes true. saveConfig follows
    // updateConfig in both directions.
    SettingSwitch(
        title = stringResource(R.string.cpu_serial),
        subtitle = stringResource(if (config.jobSerial && tripped) R.string.cpu_serial_off else R.string.cpu_serial_sub),
        checked = config.jobSerial && !tripped,              // a trip shows as off while the flag stays set
        onCheckedChange = { on ->
            if (on && tripped) { JobSerialGuard.reset(); tripped = false }   // turning it on again clears the trip
            model.updateConfig { it.copy(jobSerial = on) }; model.saveConfig()
        },
    )
}

// Present filter and its sharpness; the FSR mode choice is only offered when fsrEnabled is set.
@Composable private fun FilterSettings(model: LauncherViewModel, config: GameConfig, fsrEnabled: Boolean) {
    // The keys are the strings stored in presentEffect. The FSR and CAS blocks below appear only
    // for their own key, so bilinear and sgsr show no extra controls.
    SettingSegmented(
        stringResource(R.string.settings_filter),
        listOf(
            "bilinear" to "Bilinear",
            "cas" to "AMD CAS",
            "fsr" to "AMD FSR 1",
            "sgsr" to "SGSR 1",
        ),
        config.presentEffect,
        subtitle = stringResource(R.string.settings_filter_sub),
        onSelect = { v -> model.updateConfig { it.copy(presentEffect = v) } },
    )
    // ---- FSR quality and sharpness -------------------
    if (config.presentEffect == "fsr") {
        // The mode dropdown needs fsrEnabled, but the sharpness slider below appears for both
        // renderers. An fsrSharpness of 0.5 puts the slider at 1.5, labelled 75%. A slider value v
        // is stored as 2 - v, clamped to 0..2.
        if (fsrEnabled) SettingDropdown(
            stringResource(R.string.settings_fsr_mode),
            listOf(
                "auto" to stringResource(R.string.fsr_native),
                "quality" to stringResource(R.string.fsr_quality),
                "balanced" to stringResource(R.string.fsr_balanced),
                "performance" to stringResource(R.string.fsr_performance),
                "ultra_performance" to stringResource(R.string.fsr_ultra),
            ),
            config.fsrQuality,
            subtitle = stringResource(R.string.settings_fsr_mode_sub),
            onSelect = { v -> model.updateConfig { it.copy(fsrQuality = v) } },
        )
        // Shown only when a mode other than "auto" is chosen and resolutionScale is below 2. The
        // check is skipped when the dropdown itself is hidden.
        if (fsrEnabled && config.fsrQuality != "auto" && config.resolutionScale < 2)
            StatusLine(stringResource(R.string.settings_fsr_mode_no_effect), Level.INFO)
        // The slider shows 2 - fsrSharpness, so moving right means sharper.
        SettingSlider(
            stringResource(R.string.settings_fsr_sharpness),
            (2.0 - config.fsrSharpness).toFloat(), 0f..2f,
            valueLabel = { "${(it / 2f * 100).roundToInt()}%" },
            onChange = { v -> model.updateConfig { it.copy(fsrSharpness = (2.0 - v).coerceIn(0.0, 2.0)) } },
        )
    }
    // ---- CAS sharpness ------
    if (config.presentEffect == "cas")
        // The value is stored as given, without clamping, so its range comes from the slider's
        // 0..1 bounds. 0.4 is labelled 40%.
        SettingSlider(
            stringResource(R.string.settings_cas_sharpness),
            config.casSharpness.toFloat(), 0f..1f,
            valueLabel = { "${(it * 100).roundToInt()}%" },
            onChange = { v -> model.updateConfig { it.copy(casSharpness = v.toDouble()) } },
        )
}

/**
 * The levels are stored as 0, 1 and 2, and a choice goes through withFpsLevel rather than a plain
 * copy.
 */
@Composable private fun FpsMeterSetting(model: LauncherViewModel, config: GameConfig) {
    // Both renderers use this same segment.
    SettingSegmented(
        title = stringResource(R.string.settings_show_fps),
        options = listOf(
            0 to stringResource(R.string.fps_meter_off),
            1 to stringResource(R.string.fps_meter_simple),
            2 to stringResource(R.string.fps_meter_full),
        ),
        selected = config.fpsLevel,
        subtitle = stringResource(R.string.fps_meter_sub),
        onSelect = { v -> model.updateConfig { it.withFpsLevel(v) } },
    )
}

// Frame rate: 120 FPS is only offered on displays of at least 110 Hz.
@Composable private fun FrameRateSetting(model: LauncherViewModel, config: GameConfig) {
    // The context is used only by the remembered refresh-rate query.
    val cx = LocalContext.current
    // The maximum refresh rate is read once per visit.
    val maxHz = remember { DisplayRates.maxRefreshHz(cx) }
    // The threshold is 110 rather than 120, so a 120 Hz display offers the 120 mode and a 90 Hz
    // display does not.
    val can120 = maxHz >= 110f
    // The options are built in order 30, 60 and then 120 when allowed. The 30 and 120 labels come
    // from string resources, while 60 is fixed text.
    val rateOpts = buildList {
        add(FrameMode.FPS30 to stringResource(R.string.perf_fps_30_hack))
        add(FrameMode.FPS60 to "60 FPS")
        if (can120) add(FrameMode.FPS120_INTERP to stringResource(R.string.perf_fps_120_interp))
    }
    // When the stored mode is FPS120_INTERP but can120 is false, no segment matches the selection.
    // The fallback and unavailable lines below are shown for such displays.
    SettingSegmented(
        stringResource(R.string.perf_frame_rate),
        rateOpts,
        config.frameMode,
        subtitle = stringResource(R.string.perf_frame_rate_sub),
        onSelect = { mode -> model.updateConfig { it.withFrameMode(mode) } },
    )
    // Per-mode note: info for 30, warning for 120.
    if (config.frameMode == FrameMode.FPS30)
        // Shown whenever the 30 mode is stored, whatever the display.
        StatusLine(stringResource(R.string.perf_fps_30_note), Level.INFO)
    else if (config.frameMode == FrameMode.FPS120_INTERP && can120)
        // Requires can120, so a stored 120 mode on a slower display skips this note.
        StatusLine(stringResource(R.string.perf_fps_120_interp_note), Level.WARN)
    // Relies on InternalResolution's ordering, so P1440 and anything ordered after it trigger the
    // heat warning while 120 is active.
    if (config.frameMode == FrameMode.FPS120_INTERP && can120 && config.resolution >= InternalResolution.P1440)
        // The warning text includes the resolution's own label.
        StatusLine(stringResource(R.string.perf_fps_120_heat_2k, config.resolution.label), Level.WARN)
    // Uses the stored frameRate rather than frameMode. On a display without 120 support, any rate
    // of 100 or more gets this warning.
    if (!can120 && config.frameRate >= 100)
        // This warning can appear together with the unavailable line below.
        StatusLine(stringResource(R.string.perf_fps_120_fallback), Level.WARN)
    // Shown on every display below 110 Hz, whatever mode is stored.
    if (!can120)
        // The rate is rounded for display, so 59.94 Hz appears as 60 and 90.0 as 90.
        StatusLine(stringResource(R.string.perf_fps_120_unavailable, maxHz.roundToInt()), Level.INFO)

    // ZeroFG is a ReNut-only option.
    if (config.useRenut) {
        // The keys "off", "reallyzero" and "zero" are the values stored in zerofgMode.
        SettingSegmented(
            stringResource(R.string.perf_zerofg),
            listOf(
                "off" to stringResource(R.string.off),
                "reallyzero" to "ReallyZero",
                "zero" to "Zero",
            ),
            config.zerofgMode,
            subtitle = stringResource(R.string.perf_zerofg_sub),
            onSelect = { v -> model.updateConfig { it.copy(zerofgMode = v) } },
        )
    }
}
