/*
 * Shows a full-screen dialog that cannot be dismissed and lets the user pick a settings tier. It
 * first presents the tier suggested by GPU detection, and shows all five tiers only after an
 * explicit browse step. Tier titles and descriptions come from parallel string-resource lists
 * indexed by tier, and the descriptions are swapped when the config's useRenut flag is set. Each
 * card's performance lines come from a target string that ProfileCard splits into label and value
 * rows. The only way out is choosing a tier, either by applying the suggestion or by tapping a
 * browse card, which calls model.chooseProfile with that tier index.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.GpuSuggestion
import com.calrelix.zandatsu.data.RENUT_PRESET_TARGETS
import com.calrelix.zandatsu.drivers.DriverRepository
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.components.ButtonRow
import com.calrelix.zandatsu.ui.components.TurnipWarning

/**
 * Settings profile picker that suggests a tier based on the detected GPU.
 */
@Composable
fun ProfilePicker(model: LauncherViewModel) {
    val cfg = model.config
    val renut = cfg.useRenut
    // Tier indices 0..4 index both this list and descs, so the two must stay the same length and
    // order, and any tier outside that range throws on lookup.
    val names = listOf(
        R.string.preset_minimum,
        R.string.preset_light,
        R.string.preset_balanced,
        R.string.preset_high,
        R.string.preset_ultra,
    )
    // Only the descriptions depend on the renderer; the tier names are the same for both.
    val descs =
        if (renut) listOf(
            R.string.renut_preset_minimum_desc,
            R.string.renut_preset_low_desc,
            R.string.renut_preset_medium_desc,
            R.string.renut_preset_high_desc,
            R.string.renut_preset_ultra_desc,
        )
        else listOf(
            R.string.preset_minimum_desc,
            R.string.preset_light_desc,
            R.string.preset_balanced_desc,
            R.string.preset_high_desc,
            R.string.preset_ultra_desc,
        )
    // Remembered without keys, so detection runs once per entry into composition, not on every
    // recomposition.
    val suggestion = remember { GpuSuggestion.detect() }
    // An empty GPU name falls back to the SoC name for the heading.
    val gpuName = remember { DriverRepository.gpuName().ifEmpty { DriverRepository.socName() } }
    // Browsing all tiers is an explicit step; the suggestion is shown first.
    var browsing by remember { mutableStateOf(false) }

    // Performance target line for a tier, or null when none is known.
    val presetTarget = remember(renut) {
        { tier: Int ->
            when {
                // The useRenut branch is checked before the Adreno test, so Adreno devices on that
                // renderer still get target lines.
                renut -> RENUT_PRESET_TARGETS[tier]
                // Returning null makes ProfileCard omit the whole target section. Otherwise a CUBE
                // value of, say, 59.6 is formatted with %.0f as "RG Cube (Xenia): 60 fps".
                DriverRepository.isAdreno() -> null
                else -> ProfileFps.CUBE[tier]?.let { "RG Cube (Xenia): %.0f fps".format(it) }
            }
        }
    }

    // Dismissal requests are ignored.
    val skip = remember { {} }

    // Full-screen dialog that back presses and outside taps can't close.
    Dialog(
        onDismissRequest = skip,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
    // Fills the screen because the dialog opts out of the platform default width.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    // Scrolls so the heading, the warning and up to five cards fit on short screens.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.gpu_detected_title, gpuName),
            style = MaterialTheme.typography.headlineSmall,
        )
        // Uses the matched known name when detection found one, and otherwise the GPU family.
        Text(
            if (suggestion.known != null) stringResource(R.string.gpu_detected_known, suggestion.known)
            else stringResource(R.string.gpu_detected_family, suggestion.family),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The renderer name is itself a resolved string, nested into the format argument.
        Text(
            stringResource(
                R.string.profile_pick_renderer,
                stringResource(if (renut) R.string.renderer_renut else R.string.renderer_xenos),
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TurnipWarning(model)
        // browsing starts false and only the Browse button sets it to true. Nothing here sets it
        // back, so the suggestion step is not shown again while this stays composed.
        if (!browsing) {
            Text(stringResource(R.string.profile_suggested), style = MaterialTheme.typography.titleMedium)
            // A null onClick makes this card non-interactive, so the suggestion can only be
            // applied through the button below.
            ProfileCard(
                title = stringResource(names[suggestion.tier]),
                subtitle = stringResource(descs[suggestion.tier]),
                target = presetTarget(suggestion.tier),
                modifier = Modifier.fillMaxWidth(),
                onClick = null,
            )
            ButtonRow {
                // The lambda is keyed on model only. The captured tier cannot go stale because
                // suggestion is itself remembered once.
                Button(onClick = remember(model) { { model.chooseProfile(suggestion.tier) } }) {
                    Text(stringResource(R.string.profile_apply_suggestion))
                }
                OutlinedButton(onClick = { browsing = true }) { Text(stringResource(R.string.profile_browse)) }
            }
        } else {
            // Side-by-side tiers on wide screens, a single column otherwise.
            Text(stringResource(R.string.profile_pick_title), style = MaterialTheme.typography.titleMedium)
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Despite the name, the wide layout puts all five cards in one Row weighted 1f
                // each. At 1000dp, each card gets about (1000 − 4·10)/5 = 192dp.
                val twoCol = maxWidth > 720.dp
                // Takes a modifier so the same card list works in both layouts. Modifier.weight is
                // only reachable inside the Row's scope.
                val cards = @Composable { mod: Modifier ->
                    names.forEachIndexed { i, nameRes ->
                        val name = stringResource(nameRes) +
                            if (i == suggestion.tier) " · ${stringResource(R.string.profile_suggested_tag)}" else ""
                        // Every tier is tappable; the suggested one carries the tag.
                        ProfileCard(
                            title = name,
                            subtitle = stringResource(descs[i]),
                            target = presetTarget(i),
                            modifier = mod,
                            onClick = remember(model, i) { { model.chooseProfile(i) } },
                        )
                    }
                }
                // At 720dp or less, the cards stack full-width in a column.
                if (twoCol) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        cards(Modifier.weight(1f))
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        cards(Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
    }
    }
}

/** One tier card — the auto-detected suggestion in the first step, every tier in
 *  browse mode. */
@Composable
private fun ProfileCard(
    title: String,
    subtitle: String,
    target: String?,
    modifier: Modifier,
    onClick: (() -> Unit)?,
) {
    // Shared by both Card variants below so their contents match.
    val content: @Composable () -> Unit = {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
            if (target != null) {
                // The resource is formatted with an empty argument, then trailing spaces and
                // colons are trimmed to make a heading. For example, "Target: " becomes "Target".
                Text(
                    stringResource(R.string.profile_target, "").trimEnd(' ', ':'),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Each " · "-separated item becomes one row, split at its last ": ". "RG Cube
                // (Xenia): 60 fps" gives the label "RG Cube (Xenia)" and the value "60 fps". When
                // an item has no ": ", or it sits at index 0, the whole item is the label and no
                // value is shown.
                target.split(" · ").forEach { item ->
                    val sep = item.lastIndexOf(": ")
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The label takes the remaining width and may wrap, while the value keeps
                        // its natural width.
                        Text(if (sep > 0) item.substring(0, sep) else item,
                            style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f).padding(end = 8.dp))
                        // Adding 2 skips the ": " separator itself. softWrap = false keeps the
                        // number on one line.
                        if (sep > 0) Text(item.substring(sep + 2),
                            style = MaterialTheme.typography.labelLarge, softWrap = false)
                    }
                }
            }
        }
    }
    // There are two Card calls because the clickable overload needs a non-null onClick. Keep their
    // shape, colors and border in sync so tappable and static cards look alike.
    if (onClick != null) {
        Card(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) { content() }
    } else {
        Card(
            modifier = modifier,
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) { content() }
    }
}
