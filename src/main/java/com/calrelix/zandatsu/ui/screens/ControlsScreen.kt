/*
 * Renders the controls settings screen as one scrolling column of three cards: touch-overlay
 * options, a legend of the pad scheme, and physical-gamepad options. Each control reads its
 * current value from LauncherViewModel and writes changes back through a matching vm.change call
 * or, for deadzone and rumble, through vm.updateConfig on a copied config. Saved touch layouts go
 * through ControlLayoutStore, both from the profile list and from a reset dialog that also
 * restores scale and opacity. The legend pairs a fixed icon and label table with a localized
 * string array by index and lays it out as a grid of equal tiles whose column count follows the
 * available width.
 */
package com.calrelix.zandatsu.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.controls.ControlLayoutStore
import com.calrelix.zandatsu.controls.ControlsEditorActivity
import com.calrelix.zandatsu.controls.PadMapperActivity
import com.calrelix.zandatsu.data.ButtonBadge
import com.calrelix.zandatsu.data.ControlStyle
import com.calrelix.zandatsu.data.Directional
import com.calrelix.zandatsu.data.TouchMode
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.components.ButtonRow
import com.calrelix.zandatsu.ui.components.Level
import com.calrelix.zandatsu.ui.components.SectionCard
import com.calrelix.zandatsu.ui.components.SettingDropdown
import com.calrelix.zandatsu.ui.components.SettingSegmented
import com.calrelix.zandatsu.ui.components.SettingSlider
import com.calrelix.zandatsu.ui.components.SettingSwitch
import com.calrelix.zandatsu.ui.components.StatusLine
import kotlin.math.roundToInt

/**
 * Top-level screen composable; its only local state is whether the reset dialog is open, while
 * every setting value lives in the view model and is read again on each recomposition.
 */
@Composable
fun ControlsScreen(vm: LauncherViewModel) {
    // The config snapshot only feeds the physical-pad card; the touch settings come from separate
    // view-model properties.
    val c = vm.config
    // Context used to start the editor and mapper activities with explicit intents.
    val ctx = LocalContext.current
    // Shows the reset-layout confirmation dialog.
    var showResetDialog by remember { mutableStateOf(false) }
    // The column scrolls because the touch card alone holds well over a dozen controls and can
    // exceed the screen height.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        SectionCard(stringResource(R.string.settings_controls), Icons.Default.Gamepad,
            subtitle = stringResource(R.string.settings_touch_sub)) {
            // Each option pairs the value sent to the view model with its shown label, so the
            // segmented control can mark the current value and return the picked one.
            val modes = listOf(
                TouchMode.AUTO to stringResource(R.string.touch_mode_auto),
                TouchMode.ON to stringResource(R.string.touch_mode_on),
                TouchMode.OFF to stringResource(R.string.touch_mode_off))
            // The selected segment is whichever pair's value equals vm.touchMode; tapping another
            // segment calls changeTouchMode with that pair's value.
            SettingSegmented(stringResource(R.string.settings_touch), modes, vm.touchMode,
                subtitle = stringResource(R.string.settings_touch_mode_sub)) { v -> vm.changeTouchMode(v) }
            // Movement input: d-pad or stick.
            val dirs = listOf(
                Directional.DPAD to stringResource(R.string.directional_dpad),
                Directional.STICK to stringResource(R.string.directional_stick))
            SettingSegmented(stringResource(R.string.ingame_directional), dirs, vm.directional,
                subtitle = stringResource(R.string.settings_directional_sub)) { v -> vm.changeDirectional(v) }

            // Visual style of the on-screen controls.
            val styles = listOf(
                ControlStyle.GAME to stringResource(R.string.ctl_style_classic),
                ControlStyle.SCIFI to stringResource(R.string.ctl_style_scifi),
                ControlStyle.XBOX to "Xbox",
                ControlStyle.PLAYSTATION to "PS",
                ControlStyle.NINTENDO to "Nintendo")
            // A dropdown is used here because there are five styles, too many to fit comfortably
            // as segments.
            SettingDropdown(stringResource(R.string.settings_touch_style), styles, vm.controlStyle) { v ->
                vm.changeControlStyle(v)
            }
            // Button-face badge only applies to the iconic control styles.
            if (vm.controlStyle.iconic) {
                // Badges only appear after the chosen style reports iconic, so changing the style
                // above can add or remove this row on the next recomposition.
                val badges = listOf(
                    ButtonBadge.XBOX to "Xbox",
                    ButtonBadge.PLAYSTATION to "PS",
                    ButtonBadge.NINTENDO to "Nintendo",
                    ButtonBadge.NONE to stringResource(R.string.badge_none))
                SettingSegmented(stringResource(R.string.ingame_badge), badges, vm.buttonBadge) { v ->
                    vm.changeButtonBadge(v)
                }
            }
            // Shared opacity + size (percent).
            SettingSlider(
                stringResource(R.string.settings_touch_opacity), vm.touchOpacity, 0.10f..1.00f,
                valueLabel = { "${(it * 100).roundToInt()}%" },
                onChange = { v -> vm.changeTouchOpacity(v) })
            // Scale runs from 50% to 160%; for example a slider value of 1.25 is labelled "125%"
            // after multiplying by 100 and rounding.
            SettingSlider(
                stringResource(R.string.settings_touch_scale), vm.touchScale, 0.50f..1.60f,
                valueLabel = { "${(it * 100).roundToInt()}%" },
                onChange = { v -> vm.changeTouchScale(v) })
            SettingSwitch(stringResource(R.string.settings_auto_switch),
                stringResource(R.string.settings_auto_switch_sub),
                vm.touchAutoSwitch) { v -> vm.changeTouchAutoSwitch(v) }
            // The Boolean values map true to toggle behaviour and false to hold, and
            // vm.bladeToggle picks which segment is selected.
            val bladeModes = listOf(
                true to stringResource(R.string.blade_toggle),
                false to stringResource(R.string.blade_hold))
            SettingSegmented(stringResource(R.string.settings_blade_mode), bladeModes, vm.bladeToggle,
                subtitle = stringResource(R.string.settings_blade_mode_sub)) { v -> vm.changeBladeToggle(v) }
            SettingSwitch(stringResource(R.string.settings_invert_blade_swipe),
                stringResource(R.string.settings_invert_blade_swipe_sub),
                vm.invertBladeSwipe) { v -> vm.changeInvertBladeSwipe(v) }
            SettingSwitch(stringResource(R.string.settings_stick_sprint),
                stringResource(R.string.settings_stick_sprint_sub),
                vm.stickSprint) { v -> vm.changeStickSprint(v) }
            SettingSwitch(stringResource(R.string.settings_sprint_toggle),
                stringResource(R.string.settings_sprint_toggle_sub),
                vm.sprintToggle) { v -> vm.changeSprintToggle(v) }
            // Right-stick camera mapping: stick (false) or delta (true).
            val camModes = listOf(
                false to stringResource(R.string.camera_mode_stick),
                true to stringResource(R.string.camera_mode_delta))
            // The camera segment is keyed on vm.touchCameraDelta, so false selects the stick label
            // and true the delta label.
            SettingSegmented(stringResource(R.string.settings_camera_mode), camModes,
                vm.touchCameraDelta, subtitle = stringResource(R.string.settings_camera_mode_sub)) {
                v -> vm.changeTouchCameraDelta(v)
            }
            // Sensitivity runs from 30% to 250%, so a value of 0.3 is shown as "30%".
            SettingSlider(stringResource(R.string.settings_camera_sens), vm.touchCameraSensitivity,
                0.30f..2.50f, valueLabel = { "${(it * 100).roundToInt()}%" },
                onChange = { v -> vm.changeTouchCameraSensitivity(v) })
            // Passing null as the subtitle leaves this switch with a title only.
            SettingSwitch(stringResource(R.string.settings_touch_haptics), null,
                vm.touchHaptics) { v -> vm.changeTouchHaptics(v) }
            SettingSwitch(stringResource(R.string.settings_pause_menus),
                stringResource(R.string.settings_pause_menus_sub),
                vm.pauseOnMenus) { v -> vm.changePauseOnMenus(v) }
            SettingSwitch(stringResource(R.string.settings_hide_overlay_buttons),
                stringResource(R.string.settings_hide_overlay_buttons_sub),
                vm.hideOverlayButtons) { v -> vm.changeHideOverlayButtons(v) }
            // The editor button opens ControlsEditorActivity; the second button only opens the
            // confirmation dialog and changes nothing by itself.
            ButtonRow {
                FilledTonalButton(onClick = { ctx.startActivity(Intent(ctx, ControlsEditorActivity::class.java)) }) {
                    Icon(Icons.Default.Tune, null); Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.ctl_editor))
                }
                OutlinedButton(onClick = { showResetDialog = true }) {
                    Icon(Icons.Default.EditNote, null); Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.ctl_opacity))
                }
            }
            StatusLine(stringResource(R.string.settings_touch_helpers_note), Level.INFO)
            // Profile saving and loading sit inside the touch card, beneath the editor and reset
            // buttons.
            LayoutProfiles()
        }
        SectionCard(stringResource(R.string.controls_scheme_title), Icons.Default.SportsEsports,
            subtitle = stringResource(R.string.controls_scheme_sub)) {
            // The scheme card holds only the legend grid.
            ControlsLegend()
        }
        SectionCard(stringResource(R.string.settings_physical_pad), Icons.Default.SportsEsports) {
            // Deadzone is stored as a Double in the config but the slider works in Float, so it is
            // converted both ways; the range tops out at 0.5, so 0.15 is labelled "15%".
            SettingSlider(stringResource(R.string.settings_deadzone), c.deadzone.toFloat(), 0f..0.5f,
                valueLabel = { "${(it * 100).roundToInt()}%" }) { v ->
                vm.updateConfig { it.copy(deadzone = v.toDouble()) }
            }
            // Opens PadMapperActivity for physical button mapping, parallel to the touch editor
            // launch above.
            FilledTonalButton(onClick = { ctx.startActivity(Intent(ctx, PadMapperActivity::class.java)) }) {
                Icon(Icons.Default.SyncAlt, null); Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.mapper_configure))
            }
            // Rumble is written through updateConfig with a copy of the current config, like the
            // deadzone above, rather than through a dedicated change method.
            SettingSwitch(stringResource(R.string.settings_rumble), null, c.vibration) { v ->
                vm.updateConfig { it.copy(vibration = v) }
            }
        }
    }
    // The dialog is composed outside the scrolling column, and only while showResetDialog is true;
    // any dismissal path sets the flag back to false.
    if (showResetDialog) AlertDialog(
        onDismissRequest = { showResetDialog = false },
        // Resets the layout and restores default size and opacity.
        confirmButton = { TextButton(onClick = {
            ControlLayoutStore.reset(); vm.changeTouchScale(1f)
            vm.changeTouchOpacity(0.7f); showResetDialog = false }) {
            // Confirming resets the stored layout, then sets scale to 1.0 and opacity to 0.7, both
            // inside their slider ranges, so the sliders show 100% and 70% after closing.
            Text(stringResource(R.string.ctl_reset)) } },
        dismissButton = { TextButton(onClick = { showResetDialog = false }) {
            Text(stringResource(R.string.common_done)) } },
        title = { Column { LayoutProfiles() } },
        text = { Text(stringResource(R.string.ctl_reset_confirm)) }
    )
}

/**
 * Lists the saved layout profiles with load and delete per entry, plus a text field and button for
 * saving the current layout under a new name.
 */
@Composable
private fun LayoutProfiles() {
    // The list is a remembered snapshot, so it only refreshes when this composable reassigns it
    // after a save or delete; each call site keeps its own copy.
    var profiles by remember { mutableStateOf(ControlLayoutStore.profiles()) }
    // Profile name typed by the user, emptied after each save.
    var name by remember { mutableStateOf("") }
    Text(stringResource(R.string.profiles_title), style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Input is cut to its first 40 characters, so a pasted name of 50 characters keeps only
        // the first 40.
        OutlinedTextField(value = name, onValueChange = { name = it.take(40) },
            singleLine = true, modifier = Modifier.weight(1f),
            label = { Text(stringResource(R.string.profiles_name)) })
        // Save is disabled for empty or whitespace-only names; after saving, the list is read back
        // from the store and the field is cleared.
        FilledTonalButton(onClick = {
            ControlLayoutStore.saveProfile(name); profiles = ControlLayoutStore.profiles(); name = ""
        }, enabled = name.isNotBlank()) {
            Icon(Icons.Default.Save, null); Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.profiles_save))
        }
    }
    // One row per stored profile name, in the order the store returned them.
    profiles.forEach { p ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(p, modifier = Modifier.weight(1f).padding(top = 10.dp))
            // Loading goes straight to the store and leaves the remembered list unchanged, since
            // loading adds or removes no names.
            OutlinedButton(onClick = { ControlLayoutStore.loadProfile(p) }) {
                Icon(Icons.Default.FileDownload, null); Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.profiles_load))
            }
            // Deleting re-reads the list from the store so the removed row disappears on the next
            // recomposition.
            TextButton(onClick = { ControlLayoutStore.deleteProfile(p); profiles = ControlLayoutStore.profiles() }) {
                Icon(Icons.Default.Delete, null)
            }
        }
    }
}

/** Filled "open with" glyph (four-way arrows), built once, for legend entries without a drawable. */
private val openWithIcon: ImageVector by lazy {
    // Builds a 24 by 24 dp icon whose viewport is also 24 by 24, so path coordinates map
    // one-to-one onto dp; being lazy, it is built on first use only.
    ImageVector.Builder("Filled.OpenWith", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            // Up arrow trace: start at (10,9), right to (14,9), up to (14,6), out to (17,6),
            // diagonally to the tip at (12,1), down to (7,6), in to (10,6), then down 3 back to
            // (10,9).
            moveTo(10f, 9f); horizontalLineToRelative(4f); lineTo(14f, 6f)
            horizontalLineToRelative(3f); lineToRelative(-5f, -5f); lineToRelative(-5f, 5f); horizontalLineToRelative(3f)
            verticalLineToRelative(3f); close()                                        // up arrow
            // The left arrow mirrors the up arrow around the centre, with its tip at (1,12) and
            // its shaft reaching in to x = 9.
            moveTo(9f, 10f); lineTo(6f, 10f); lineTo(6f, 7f)
            lineToRelative(-5f, 5f); lineToRelative(5f, 5f); verticalLineToRelative(-3f)
            horizontalLineToRelative(3f); verticalLineToRelative(-4f); close()         // left arrow
            // The right arrow starts at its tip (23,12) and runs the same outline in the opposite
            // direction, ending back at the tip.
            moveTo(23f, 12f); lineToRelative(-5f, -5f); verticalLineToRelative(3f)
            horizontalLineToRelative(-3f); verticalLineToRelative(4f); horizontalLineToRelative(3f)
            verticalLineToRelative(3f); lineToRelative(5f, -5f); close()               // right arrow
            // The down arrow's tip lands at (12,23), one unit inside the bottom edge, matching the
            // other three arrows' inset.
            moveTo(14f, 15f); horizontalLineToRelative(-4f); verticalLineToRelative(3f)
            lineTo(7f, 18f); lineToRelative(5f, 5f); lineToRelative(5f, -5f); horizontalLineToRelative(-3f)
            verticalLineToRelative(-3f); close()                                       // down arrow
        }
    }.build()
}

// Each entry = icon drawable (null draws the open-with glyph) + the pad button label.
private val legend: List<Pair<Int?, String>> = listOf(
    null to "L",
    R.drawable.ic_btn_camera to "R",
    R.drawable.ic_btn_light to "X",
    R.drawable.ic_btn_heavy to "Y",
    R.drawable.ic_btn_jump to "A",
    R.drawable.ic_btn_action to "B",
    R.drawable.ic_btn_blade to "LT",
    R.drawable.ic_btn_run to "RT",
    R.drawable.ic_btn_lock to "RB",
    R.drawable.ic_btn_subweapon to "LB",
    R.drawable.ic_btn_dodge to "X+A",
    R.drawable.ic_btn_ripper to "L3+R3",
    R.drawable.ic_btn_augment to "↑",
    R.drawable.ic_btn_swap to "← →",
    R.drawable.ic_btn_item to "↓",
    R.drawable.ic_btn_start to "Start",
    R.drawable.ic_btn_codec to "Back"
)

/**
 * Lays out the legend as rows of equal-width tiles, taking the action text for entry i from the
 * i-th item of the controls_legend string array.
 */
@Composable
private fun ControlsLegend() {
    val resources = LocalResources.current
    // The string array must follow the same order as the legend list, because entries are matched
    // by position only.
    val rows = resources.getStringArray(R.array.controls_legend)
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Columns are the available width divided by 112 dp, kept between 2 and 6; at 360 dp that
        // gives 3, so the 17 entries form 5 full rows and a last row of 2.
        val perRow = (maxWidth / 112.dp).toInt().coerceIn(2, 6)
        val gap = 8.dp
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            // Chunking indices rather than pairs keeps i available for the string-array lookup.
            legend.indices.chunked(perRow).forEach { chunk ->
                Row(Modifier.height(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(gap)) {
                    chunk.forEach { i ->
                        val (icon, name) = legend[i]
                        // Each legend string is "action|detail"; the detail part is optional.
                        val parts = rows.getOrElse(i) { "" }.split("|", limit = 2)
                        LegendTile(icon, name, parts.getOrElse(0) { "" }, parts.getOrElse(1) { "" },
                            Modifier.weight(1f).fillMaxHeight())
                    }
                    // pad a partial final row with invisible cells so tile widths stay equal
                    repeat(perRow - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * One legend cell: a round icon badge, a pill with the pad label, the action text, and an optional
 * detail line.
 */
@Composable
private fun LegendTile(icon: Int?, name: String, action: String, sub: String,
    modifier: Modifier) {
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    Column(modifier
        .background(cs.surfaceContainerHigh, shape)
        .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // The circular badge is 34 dp and the icon inside it 19 dp, centred.
        Box(Modifier.size(34.dp).background(cs.surfaceContainerHighest, CircleShape)
            .border(1.dp, cs.outlineVariant, CircleShape), contentAlignment = Alignment.Center) {
            // Entries with a null drawable fall back to the vector glyph built above, so both
            // branches draw at the same size and tint.
            if (icon != null)
                Icon(painterResource(icon), null, Modifier.size(19.dp), tint = cs.onSurface)
            else
                Icon(openWithIcon, null, Modifier.size(19.dp), tint = cs.onSurface)
        }
        Spacer(Modifier.height(5.dp))
        // The label is tinted by padColor for the four face buttons and otherwise uses
        // onSurfaceVariant.
        Text(name, modifier = Modifier.background(cs.surfaceVariant, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
            style = MaterialTheme.typography.labelSmall,
            color = padColor(name) ?: cs.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        // The action is capped at two lines so one long entry cannot stretch its row, and
        // therefore every tile in it, without limit.
        Text(action, style = MaterialTheme.typography.labelMedium,
            maxLines = 2, textAlign = TextAlign.Center)
        // The detail line is left out entirely when empty, so no blank space is reserved for it.
        if (sub.isNotEmpty()) Text(sub,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Normal),
            color = cs.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

// Label colors for the A/B/X/Y face buttons.
private fun padColor(name: String): Color? = when (name) {
    "A" -> Color(0xFF5DBB46)
    "B" -> Color(0xFFE5483C)
    "X" -> Color(0xFF3B8CE8)
    "Y" -> Color(0xFFF2C230)
    else -> null
}
