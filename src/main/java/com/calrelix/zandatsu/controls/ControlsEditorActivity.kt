/*
 * Runs a full-screen Compose editor for dragging, resizing and configuring touch control elements
 * over a TouchControlsView in edit mode. ControlsEditor keeps the working ControlLayout in Compose
 * state and pushes it into the view on each recomposition. Selection changes and drags come back
 * through the view's EditListener. Edits from the add menu, the properties panel and the macro
 * editor all replace the layout through add or update, or by direct assignment, and mark it dirty.
 * They reach disk only on Save or when switching kind while dirty. The activity initialises paths,
 * goes fullscreen and finishes itself when the editor's close callback runs.
 */
package com.calrelix.zandatsu.controls

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.DarkMode
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.game.TouchControlsView
import com.calrelix.zandatsu.ui.theme.DfColors
import com.calrelix.zandatsu.ui.theme.SwordManTheme
import kotlin.math.roundToInt

// Editor de controlos como activity propria, em ecra inteiro.
class ControlsEditorActivity : AppCompatActivity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Must run before setContent, because the editor's first composition calls
        // ControlLayoutStore.load, which reads AppPaths.
        AppPaths.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // A single prefs instance supplies theme, scale, style, directional and badge settings to
        // the editor.
        val prefs = LauncherPrefs(this)
        setContent {
            SwordManTheme(themeMode = prefs.themeMode, darkMode = DarkMode.DARK) {
                // Finishing the activity is the close action both after Save and from the close
                // button. The close button does not save.
                ControlsEditor(prefs) { finish() }
            }
        }
    }
}

/**
 * Inputs offered as chips in the macro editor. BACK and START are absent here, unlike in AddMenu's
 * pad-button list.
 */
private val MACRO_INPUTS = listOf(
    PadInput.X, PadInput.Y, PadInput.A, PadInput.B, PadInput.LB, PadInput.RB, PadInput.LT, PadInput.RT,
    PadInput.UP, PadInput.DOWN, PadInput.LEFT, PadInput.RIGHT, PadInput.L3, PadInput.R3,
)

/**
 * Full-screen editor for touch control layouts. One [LayoutKind] is edited at a time and
 * written back through [ControlLayoutStore]. When [dimmed] is set the background is a
 * translucent black instead of the opaque editor backdrop.
 */
@Composable
fun ControlsEditor(
    prefs: LauncherPrefs,
    dimmed: Boolean = false,
    kind: LayoutKind = LayoutKind.GAMEPLAY,
    close: () -> Unit,
) {
    // The selected overlay is part of the editor's working set; switching it changes what the
    // single canvas loads/saves, so a Gameplay customization can never bleed into Menu.
    var kind by remember { mutableStateOf(kind) }
    // Loaded once on first composition. remember has no key, so a different kind argument from the
    // caller does not reload it.
    var layout by remember { mutableStateOf(ControlLayoutStore.load(kind)) }
    // Id of the element shown in the properties panel; null hides the panel.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var addMenuOpen by remember { mutableStateOf(false) }
    // Set by every edit and cleared by save or a kind switch. It adds the dot to the Save label
    // and decides whether a kind switch writes the current layout first.
    var dirty by remember { mutableStateOf(false) }

    // Writes the layout under its current kind and then closes the editor.
    fun save() {
        ControlLayoutStore.save(layout)
        dirty = false
        close()
    }

    // Appends the element at the end and selects it, so the properties panel opens on the new
    // element.
    fun add(element: ControlElement) {
        layout = layout.copy(elements = layout.elements + element)
        selectedId = element.id
        dirty = true
    }

    // Applies block to each element carrying that id. Because each edit builds a new element list,
    // the update block below pushes it into the view.
    fun update(id: String, block: (ControlElement) -> ControlElement) {
        layout = layout.copy(elements = layout.elements.map { if (it.id == id) block(it) else it })
        dirty = true
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(if (dimmed) Color.Black.copy(alpha = .35f) else DfColors.night),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn before the AndroidView, so the hint sits underneath the controls.
        Text(
            stringResource(R.string.editor_hint),
            modifier = Modifier.align(Alignment.Center),
            color = Color.White.copy(alpha = .35f),
            style = MaterialTheme.typography.titleMedium,
        )
        // factory runs once. Later state changes reach the view only through the update block.
        AndroidView(
            factory = {
                TouchControlsView(it).apply {
                    editMode = true
                    // globalScale is set only at creation, while style, directional and badge are
                    // also re-applied in update.
                    globalScale = prefs.touchScale
                    style = prefs.controlStyle
                    directional = prefs.directional
                    badge = prefs.buttonBadge
                    editListener = object : TouchControlsView.EditListener {
                        override fun onSelected(id: String?) { selectedId = id }
                        // After a drag the view hands back a whole layout, which replaces the
                        // Compose copy.
                        override fun onMoved(moved: ControlLayout) {
                            layout = moved; dirty = true
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.layout = layout; view.selectedId = selectedId
                view.style = prefs.controlStyle; view.directional = prefs.directional
                view.badge = prefs.buttonBadge
            },
        )

        // ---- Top bar ----
        Surface(
            Modifier.align(Alignment.TopCenter),
            shape = RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp),
            color = Color.Black.copy(alpha = .55f),
        ) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Closes without saving. Unsaved edits are lost unless a kind switch has already
                // written them.
                IconButton(onClick = close) { Icon(Icons.Filled.Close, null, tint = Color.White) }
                Text(stringResource(R.string.editor_title), color = Color.White,
                    style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.width(8.dp))
                // Layout kind picker; pending edits are saved before switching.
                listOf(
                    LayoutKind.GAMEPLAY to stringResource(R.string.settings_touch_layout_battle),
                    LayoutKind.MENU to stringResource(R.string.settings_touch_layout_menu),
                    LayoutKind.FULL to stringResource(R.string.settings_touch_layout_map),
                ).forEach { (k, label) ->
                    FilterChip(
                        selected = kind == k,
                        onClick = {
                            if (kind != k) { if (dirty) ControlLayoutStore.save(layout); kind = k
                                // The new kind is read from disk and the selection cleared, so the
                                // panel never shows an element from the previous kind.
                                layout = ControlLayoutStore.load(k)
                                selectedId = null; dirty = false }
                        },
                        label = { Text(label) }, modifier = Modifier.padding(end = 4.dp),
                    )
                }
                Spacer(Modifier.width(4.dp))
                Box {
                    TextButton(onClick = { addMenuOpen = true }) {
                        Icon(Icons.Filled.Add, null); Text(stringResource(R.string.editor_helpers))
                    }
                    AddMenu(addMenuOpen, layout, { addMenuOpen = false }) { e ->
                        addMenuOpen = false
                        // An id already in the layout, such as a hidden helper or hidden custom
                        // element, is made visible in place and keeps its position and settings.
                        // Only new ids are appended.
                        if (layout.elements.any { it.id == e.id }) update(e.id) { it.copy(visible = true) } else add(e)
                    }
                }
                // Defaults replace the working layout in memory only; they reach disk on Save or
                // on a dirty kind switch.
                TextButton(onClick = { layout = GameActions.defaultLayout(kind); selectedId = null; dirty = true }) {
                    Icon(Icons.Filled.Refresh, null); Text(stringResource(R.string.reset))
                }
                TextButton(onClick = { save(); }) {
                    // The dot marks unsaved changes.
                    Icon(Icons.Filled.Save, null); Text(stringResource(R.string.save) + if (dirty) " •" else "")
                }
            }
        }

        // ---- Contextual properties panel ----
        val sel = layout.elements.firstOrNull { it.id == selectedId }
        // The panel shows only while the selected id matches an element, so deleting the element
        // or resetting the layout closes it.
        if (sel != null) {
            Surface(
                Modifier.align(Alignment.BottomCenter).padding(8.dp)
                    .widthIn(max = 560.dp).heightIn(max = 300.dp),
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = .95f),
            ) {
                // The three callbacks are edit, hide and delete. Hide keeps the element with
                // visible = false so the add menu can restore it, while delete removes it from the
                // list.
                ElementPanel(sel, { update(sel.id, it) }, {
                    update(sel.id) { e -> e.copy(visible = false) }; selectedId = null
                }, {
                    layout = layout.copy(elements = layout.elements.filterNot { e -> e.id == sel.id })
                    selectedId = null; dirty = true
                })
            }
        }
    }
}

/**
 * Builds the add dropdown from the current layout: helpers not yet visible, hidden non-helper
 * elements, a fixed list of pad buttons and a new macro.
 */
@Composable
private fun AddMenu(open: Boolean, layout: ControlLayout, onDismiss: () -> Unit, onAdd: (ControlElement) -> Unit) {
    // Only visible ids count as present, so a hidden helper is offered again, and its onAdd takes
    // the update path in ControlsEditor.
    val have = layout.elements.filter { it.visible }.map { it.id }.toSet()
    DropdownMenu(expanded = open, onDismissRequest = onDismiss) {
        // Standard helpers that are not visible in the layout yet.
        Text(stringResource(R.string.editor_helpers), style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 12.dp))
        // A helper id missing from this map falls back to the macro string for its menu text.
        val helperLabels = mapOf(
            "dodge" to R.string.helper_dodge, "ripper" to R.string.helper_ripper,
            "augment" to R.string.helper_augment, "item" to R.string.helper_item,
            "weapon_l" to R.string.helper_weapon_l, "weapon_r" to R.string.helper_weapon_r,
            "subweapon" to R.string.helper_subweapon, "center_cam" to R.string.helper_center_cam,
            "menu" to R.string.helper_menu)
        // A new helper is placed at the centre at 52 dp, with its upper-cased id as label, so
        // "center_cam" gets "CENTER_CAM".
        GameActions.HELPERS.filter { it.first !in have }.forEach { (id, action, icon) ->
            DropdownMenuItem(
                text = { Text(stringResource(helperLabels[id] ?: R.string.editor_macro)) },
                onClick = { onAdd(ControlElement(id, ElementKind.BUTTON, action, icon,
                    id.uppercase(), .5f, .5f, 52f)) },
            )
        }
        // Hidden elements that are not standard helpers can be shown again from here.
        layout.elements.filter { !it.visible && GameActions.HELPERS.none { h -> h.first == it.id } }.forEach { el ->
            DropdownMenuItem(
                text = { Text(stringResource(R.string.editor_show, el.label.ifBlank { el.id })) },
                onClick = { onAdd(el.copy(visible = true)) },
            )
        }
        HorizontalDivider()
        Text(stringResource(R.string.editor_pad_buttons), style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 12.dp))
        // New pad buttons get ids such as pad_lb_12345, from the current milliseconds modulo
        // 100000. The pad_ prefix is what ElementPanel checks to offer deletion.
        listOf(
            PadInput.A, PadInput.B, PadInput.X, PadInput.Y, PadInput.LB, PadInput.RB, PadInput.LT, PadInput.RT,
            PadInput.BACK, PadInput.START, PadInput.L3, PadInput.R3,
        ).forEach { input ->
            DropdownMenuItem(
                text = { Text(GameActions.classicLabel(input, false)) },
                onClick = {
                    val id = "pad_${input.name.lowercase()}_${System.currentTimeMillis() % 100000}"
                    onAdd(ControlElement(id, ElementKind.BUTTON, ControlAction.Press(setOf(input)),
                        ControlIcon.MACRO, GameActions.classicLabel(input, false), .5f, .5f, 52f))
                },
            )
        }
        HorizontalDivider()
        // A new macro starts as a combo of X and Y labelled M. Its macro_ prefix enables
        // MacroEditor and deletion in ElementPanel.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.editor_macro)) },
            onClick = {
                val id = "macro_${System.currentTimeMillis() % 100000}"
                onAdd(ControlElement(id, ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.X, PadInput.Y)),
                    ControlIcon.MACRO, "M", .5f, .5f, 52f))
            },
        )
    }
}

/**
 * Shows the element name, hide and delete buttons, size and opacity sliders, and the macro editor
 * for macro_ ids. Every change is sent through onChange as a transform of the element.
 */
@Composable
private fun ElementPanel(
    element: ControlElement,
    onChange: ((ControlElement) -> ControlElement) -> Unit,
    onHide: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(element.label.ifBlank { element.id }, modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall)
            IconButton(onClick = onHide) { Icon(Icons.Filled.Close, null) }
            // Delete is offered for added pad and macro elements and for standard helpers. Other
            // default elements can only be hidden.
            val deletable = element.id.startsWith("macro_") || element.id.startsWith("pad_")
            val helper = !deletable && GameActions.HELPERS.any { it.first == element.id }
            if (deletable || helper) IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, null, tint = MaterialTheme.colorScheme.error)
            }
        }
        // Look areas get a larger size range than buttons.
        val sizeRange = if (element.kind == ElementKind.LOOK) 120f..600f else 28f..220f
        // The slider value is clamped to the range, so a button stored at 300 dp still renders at
        // the slider's top while the text shows 300 dp.
        LabeledSlider(stringResource(R.string.editor_size), element.sizeDp.coerceIn(sizeRange), sizeRange,
            "${element.sizeDp.roundToInt()} dp") {
            onChange { e -> e.copy(sizeDp = it) }
        }
        // The slider goes down to 10%, while loading accepts values down to 5%.
        LabeledSlider(stringResource(R.string.editor_opacity), element.opacity, .1f..1f,
            "${(element.opacity * 100).roundToInt()}%") {
            onChange { e -> e.copy(opacity = it) }
        }
        // Whether the macro editor shows depends only on the id prefix, not on the action type.
        if (element.id.startsWith("macro_")) {
            MacroEditor(element, onChange)
        }
    }
}

/**
 * Fixed 90 dp label and 56 dp value widths keep the sliders aligned across rows. onChange receives
 * the raw, unrounded float.
 */
@Composable
private fun LabeledSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>,
                          display: String, onChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(90.dp), style = MaterialTheme.typography.bodyMedium)
        Slider(value, onChange, modifier = Modifier.weight(1f), valueRange = range)
        Text(display, modifier = Modifier.width(56.dp).padding(start = 6.dp),
            style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Edits a macro's label and action, switching between a combo (one Press of several inputs) and a
 * sequence of timed steps. Every handler builds its new action from the action captured in this
 * composition and sends it as an element transform.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MacroEditor(element: ControlElement, onChange: ((ControlElement) -> ControlElement) -> Unit) {
    val action = element.action
    val isSeq = action is ControlAction.Sequence
    // Local copy of the label so the selected chip updates right away; reset when another element is edited.
    var label by remember(element.id) { mutableStateOf(element.label) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.editor_label), modifier = Modifier.width(90.dp))
        // Labels come from a fixed list. A stored label outside the list leaves no chip selected.
        listOf("M", "M1", "M2", "SP", "EX", "Z").forEach { name ->
            FilterChip(
                selected = label == name,
                onClick = { label = name; onChange { it.copy(label = name) } },
                label = { Text(name) }, modifier = Modifier.padding(end = 4.dp),
            )
        }
    }

    // itemShape(index, 2) gives the two buttons the joined shapes of a two-item row.
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        SegmentedButton(selected = !isSeq,
            onClick = {
                // Sequence -> combo: keep every input used by any step.
                if (isSeq) {
                    // For example, steps {X}, {X, A}, {B} become Press({X, A, B}). Step order,
                    // frame counts and holdLast are dropped.
                    val inputs = action.steps.flatMap { it.inputs }.toSet()
                    onChange { it.copy(action = ControlAction.Press(inputs)) }
                }
            },
            shape = SegmentedButtonDefaults.itemShape(0, 2)) { Text(stringResource(R.string.editor_combo_help)) }
        SegmentedButton(selected = isSeq,
            onClick = {
                // Combo -> sequence: the combo becomes the first step.
                if (!isSeq) {
                    // The current combo inputs become one 3-frame step with holdLast off. An empty
                    // combo gives an empty first step.
                    val inputs = (action as ControlAction.Press).inputs
                    onChange { it.copy(action = ControlAction.Sequence(listOf(MacroStep(inputs, 3)), false)) }
                }
            },
            shape = SegmentedButtonDefaults.itemShape(1, 2)) { Text(stringResource(R.string.editor_sequence_help)) }
    }

    if (action is ControlAction.Press) {
        Text(stringResource(R.string.editor_combo_help), style = MaterialTheme.typography.bodySmall)
        // Toggling a chip adds or removes that input, and an empty set is accepted.
        InputChips(action.inputs) { input ->
            val next = if (input in action.inputs) action.inputs - input else action.inputs + input
            onChange { it.copy(action = ControlAction.Press(next)) }
        }
    } else if (action is ControlAction.Sequence) {
        Text(stringResource(R.string.editor_sequence_help), style = MaterialTheme.typography.bodySmall)
        // Each step is edited by its index against the captured action, and every change replaces
        // the whole steps list.
        action.steps.forEachIndexed { i, step ->
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                Column(Modifier.padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.editor_step, i + 1), modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelLarge)
                        IconButton(onClick = {
                            onChange { e ->
                                val steps = action.steps.filterIndexed { idx, _ -> idx != i }
                                // Removing the only step leaves one empty 3-frame step, so this
                                // editor never produces a sequence with no steps.
                                e.copy(action = action.copy(steps = steps.ifEmpty { listOf(MacroStep(emptySet(), 3)) }))
                            }
                        }) { Icon(Icons.Filled.Close, null) }
                    }
                    // Toggles one input in step i only; the other steps are kept as they are in
                    // the captured action.
                    InputChips(step.inputs) { input ->
                        val next = if (input in step.inputs) step.inputs - input else step.inputs + input
                        onChange { e -> e.copy(action = action.copy(
                            steps = action.steps.mapIndexed { idx, s -> if (idx == i) s.copy(inputs = next) else s })) }
                    }
                    // The slider covers 1..60 frames, while loading accepts up to 600. Moving it
                    // stores the value rounded to whole frames, so 12.6 becomes 13.
                    LabeledSlider(stringResource(R.string.editor_frames), step.frames.toFloat(), 1f..60f,
                        "${step.frames}f") { f ->
                        onChange { e -> e.copy(action = action.copy(
                            steps = action.steps.mapIndexed { idx, s -> if (idx == i) s.copy(frames = f.roundToInt()) else s })) }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Adds an empty 3-frame step at the end; the button is disabled once there are 16
            // steps.
            OutlinedButton(
                onClick = { onChange { e -> e.copy(action = action.copy(steps = action.steps + MacroStep(emptySet(), 3))) } },
                enabled = action.steps.size < 16,
            ) { Text("+") }
            Spacer(Modifier.weight(1f))
            Text(stringResource(R.string.editor_hold_last), style = MaterialTheme.typography.bodySmall)
            // Changes only holdLast and leaves the steps untouched.
            Switch(checked = action.holdLast, onCheckedChange = { on ->
                onChange { e -> e.copy(action = action.copy(holdLast = on)) }
            })
        }
    }
    Text(stringResource(R.string.editor_macro_note),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Shows one chip per MACRO_INPUTS entry, in that order. An input in the set that is not in that
 * list, such as BACK, has no chip and cannot be toggled off here.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InputChips(selected: Set<PadInput>, onToggle: (PadInput) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        MACRO_INPUTS.forEach { input ->
            FilterChip(
                selected = input in selected,
                onClick = { onToggle(input) },
                label = { Text(inputName(input)) },
            )
        }
    }
}

/**
 * X, Y, A and B show game action names from resources; every other input uses
 * GameActions.classicLabel.
 */
@Composable
private fun inputName(input: PadInput): String = when (input) {
    PadInput.X -> stringResource(R.string.input_light); PadInput.Y -> stringResource(R.string.input_heavy)
    PadInput.A -> stringResource(R.string.input_jump); PadInput.B -> stringResource(R.string.input_action)
    else -> GameActions.classicLabel(input, false)
}
