/*
 * Builds the launcher's home tab in Jetpack Compose, reading state from LauncherViewModel and
 * passing every user action back to it. HomeScreen picks a two-column or single-column arrangement
 * from the available width. It then lays out a header with the install status and start button, a
 * grid summarising the current settings, an achievements card, the game-files card, the launch
 * options and a row of external links. The settings tiles, the achievements card and the drivers
 * warning do not change tabs themselves; they hand a LauncherTab to the goTo callback supplied by
 * the caller. The play, import, DLC-removal and cleanup buttons are disabled while vm.busy is
 * non-null.
 */
package com.calrelix.zandatsu.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.FileStatus
import com.calrelix.zandatsu.data.FrameMode
import com.calrelix.zandatsu.data.GameOrientation
import com.calrelix.zandatsu.data.IsoSource
import com.calrelix.zandatsu.data.ScreenInfo
import com.calrelix.zandatsu.data.frameMode
import com.calrelix.zandatsu.ui.LauncherTab
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.components.ButtonRow
import com.calrelix.zandatsu.ui.components.Level
import com.calrelix.zandatsu.ui.components.Pill
import com.calrelix.zandatsu.ui.components.SectionCard
import com.calrelix.zandatsu.ui.components.SettingSegmented
import com.calrelix.zandatsu.ui.components.SettingSwitch
import com.calrelix.zandatsu.ui.components.StatusLine
import com.calrelix.zandatsu.ui.components.SwordStage
import com.calrelix.zandatsu.ui.components.TurnipWarning
import com.calrelix.zandatsu.ui.components.color
import com.calrelix.zandatsu.ui.theme.DfColors
import com.calrelix.zandatsu.ui.theme.logoStyle

@Composable
fun HomeScreen(vm: LauncherViewModel, goTo: (LauncherTab) -> Unit) {
    // BoxWithConstraints exposes maxWidth, so the layout follows the space given to this screen;
    // at 700dp or more the cards split into two columns of equal weight.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= 700.dp
        // Two columns on wide screens, a single column otherwise.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The warning sits above both layouts, and its callback sends the user to the drivers
            // tab.
            TurnipWarning(vm) { goTo(LauncherTab.DRIVERS) }
            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Hero(vm, wide = true)
                        SetupSummary(vm, goTo)
                        // In the wide layout the setup summary is always shown, and only the
                        // achievements tile waits for a playable install.
                        if (vm.install?.playable == true) {
                            AchievementsTile(vm, goTo)
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        GameFilesCard(vm)
                        LaunchOptionsCard(vm)
                    }
                }
            } else {
                // In the narrow layout the setup summary and the achievements tile both appear
                // only when install reports playable, so an incomplete install shows just the
                // header, the file card and the launch card.
                Hero(vm, wide = false)
                if (vm.install?.playable == true) {
                    SetupSummary(vm, goTo)
                    AchievementsTile(vm, goTo)
                }
                GameFilesCard(vm)
                LaunchOptionsCard(vm)
            }
            CommunityLinks()
        }
    }
}

@Composable
private fun Hero(vm: LauncherViewModel, wide: Boolean) {
    val context = LocalContext.current
    val install = vm.install
    // Branch order matters. A DIFFERENT status on the xex is checked before playable, so it shows
    // the wrong-region error even when playable is also true. Installed but not playable gives the
    // incomplete warning. A null install, whose state is not known yet, shows the checking
    // message. A null xex skips the region branch.
    val status = when {
        install == null -> stringResource(R.string.status_checking) to Level.INFO
        install.xex?.status == FileStatus.DIFFERENT -> stringResource(R.string.status_wrong_region) to Level.ERROR
        install.playable -> stringResource(R.string.status_ready) to Level.OK
        install.installed -> stringResource(R.string.status_incomplete) to Level.WARN
        else -> stringResource(R.string.status_not_installed) to Level.WARN
    }
    // The stage is 236dp tall in the wide layout and 250dp in the narrow one, with rounded corners
    // clipped and outlined.
    SwordStage(
        Modifier.fillMaxWidth()
            .height(if (wide) 236.dp else 250.dp).clip(RoundedCornerShape(16.dp))
            .border(1.dp, DfColors.slate, RoundedCornerShape(16.dp))
    ) {
        // The title block is anchored top-left. The logo line has softWrap off and one line at
        // most, so on narrow widths it is cut off rather than pushed onto a second line.
        Column(Modifier.align(Alignment.TopStart).padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.game_title_small), color = DfColors.steel,
                style = MaterialTheme.typography.labelMedium.copy(
                    letterSpacing = 3.sp))
            Text("REVENGEANCE", color = DfColors.cream, softWrap = false, maxLines = 1,
                style = logoStyle.copy(fontSize = 30.sp))
            Box(Modifier.width(56.dp).height(2.dp).background(DfColors.crimson))
            Spacer(Modifier.height(6.dp))
            // A ready status uses sky blue instead of the normal OK level colour. Every other
            // level keeps its usual colour.
            Pill(status.first, if (status.second == Level.OK) DfColors.sky else color(status.second))
        }
        // A bottom strip fades from transparent to a 90% opaque night colour behind the start
        // button, so the button stands over a darkened band rather than directly on the stage
        // drawing.
        Box(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, DfColors.night.copy(alpha = 0.9f))))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Start is enabled only when install is playable and busy is null. On wide screens the
            // button keeps at least 200dp at the right end; on narrow ones it fills the strip.
            Button(
                onClick = { vm.play(context) }, enabled = install?.playable == true && vm.busy == null,
                modifier = Modifier.height(54.dp).then(if (wide) Modifier.widthIn(min = 200.dp) else Modifier.fillMaxWidth()),
                colors = ButtonDefaults.buttonColors(containerColor = DfColors.crimson, contentColor = Color.White),
                shape = RoundedCornerShape(10.dp),
            ) {
                Icon(Icons.Filled.PlayArrow, null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.start_game), style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}

@Composable
private fun SetupSummary(vm: LauncherViewModel, goTo: (LauncherTab) -> Unit) {
    val config = vm.config
    // Maps the stored preset name to a label; any value not listed falls through to the custom
    // label.
    val presetLabel = when (config.renutPreset) {
        "MEDIUM" -> stringResource(R.string.renut_preset_medium)
        "LOW" -> stringResource(R.string.renut_preset_low)
        "HIGH" -> stringResource(R.string.renut_preset_high)
        "ULTRA" -> stringResource(R.string.renut_preset_ultra)
        "MINIMUM" -> stringResource(R.string.preset_minimum)
        else -> stringResource(R.string.sum_custom)
    }
    // When the resolution follows the screen, the label comes from ScreenInfo's matched
    // resolution. Both branches keep only the text before the first space, and a label without a
    // space is kept whole.
    val resolutionLabel = if (config.resolutionScreen)
        stringResource(R.string.sum_screen_res, ScreenInfo.matchedResolution().label.substringBefore(' '))
    else config.resolution.label.substringBefore(' ')
    // This when has no else branch, so a new FrameMode constant will not compile until it gets a
    // label here.
    val frameLabel = when (config.frameMode) {
        FrameMode.FPS30 -> "30"
        FrameMode.FPS60 -> "60"
        FrameMode.FPS120_INTERP -> "120"
    }
    val ratio = ScreenInfo.ratioLabel()
    // The widescreen string is formatted with the screen ratio and then cut at its first space, so
    // only its leading word reaches the tile. Values other than widescreen and stretch show the
    // original label.
    val aspectLabel = when (config.effectiveAspect) {
        "widescreen" -> stringResource(R.string.aspect_widescreen, ratio).substringBefore(' ')
        "stretch" -> stringResource(R.string.aspect_stretch)
        else -> stringResource(R.string.aspect_original)
    }
    val renderer = if (config.useRenut) "Renut" else "Xenia"
    // A null activeDriver is shown as the system label.
    val driver = vm.activeDriver ?: stringResource(R.string.sum_system)

    // Each tile carries its label resource, the value to display and the tab opened on tap. Five
    // tiles lead to the performance tab and the driver tile leads to the drivers tab.
    val tiles = listOf(
        Triple(R.string.sum_profile, presetLabel, LauncherTab.PERFORMANCE),
        Triple(R.string.sum_renderer, renderer, LauncherTab.PERFORMANCE),
        Triple(R.string.sum_resolution, resolutionLabel, LauncherTab.PERFORMANCE),
        Triple(R.string.sum_fps, frameLabel, LauncherTab.PERFORMANCE),
        Triple(R.string.sum_image, aspectLabel, LauncherTab.PERFORMANCE),
        Triple(R.string.sum_driver, driver, LauncherTab.DRIVERS),
    )

    SectionCard(stringResource(R.string.home_setup_title), Icons.Filled.Tune,
        subtitle = stringResource(R.string.home_setup_sub)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Three columns are used from 330dp of card width, otherwise two. With six tiles that
            // gives two rows of three or three rows of two.
            val columns = if (maxWidth >= 330.dp) 3 else 2
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                tiles.chunked(columns).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { (labelRes, value, tab) ->
                            SummaryTile(stringResource(labelRes), value, Modifier.weight(1f)) { goTo(tab) }
                        }
                        // Pads a short last row with weighted spacers so its tiles keep the same
                        // width as tiles in full rows. For example, seven tiles in three columns
                        // would leave one tile plus two spacers. With the current six tiles the
                        // count is zero in both modes.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun SummaryTile(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded corners. Padding comes after clickable, so the padded margin also responds to taps.
    Column(
        modifier.clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // The label is held to one line and the value to two lines with an ellipsis, which limits
        // how tall a tile can grow.
        Text(label, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        Text(value, style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun AchievementsTile(vm: LauncherViewModel, onOpen: (LauncherTab) -> Unit) {
    val summary = vm.achievements
    // Progress text needs a summary with at least one achievement; a null summary or a total of
    // zero shows the generic subtitle. The arguments fill the format string in this order:
    // unlocked count, total count, unlocked score, total score.
    val sub = if (summary != null && summary.totalCount > 0)
        stringResource(R.string.achievements_progress_sub, summary.unlockedCount, summary.totalCount, summary.unlockedScore, summary.totalScore)
    else stringResource(R.string.more_achievements_sub)
    // The whole card is the tap target and opens the achievements tab through the callback.
    Card(onClick = { onOpen(LauncherTab.ACHIEVEMENTS) },
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        shape = RoundedCornerShape(14.dp)) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).background(DfColors.crimson.copy(alpha = .16f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.EmojiEvents, null, tint = DfColors.crimson)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.tab_achievements), style = MaterialTheme.typography.titleMedium)
                Text(sub, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Icon(Icons.Filled.PlayArrow, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun CommunityLinks() {
    val context = LocalContext.current
    // Each tap builds an ACTION_VIEW intent for the given address and starts it from the
    // composition's context.
    fun open(url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Text(stringResource(R.string.community_sub), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.align(Alignment.CenterHorizontally))
        // The four buttons share the row with equal weights, each with its own icon tint.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LinkButton("GitHub", Icons.Filled.Code, DfColors.cream, Modifier.weight(1f)) { open("https://code.example/launcher") }
            LinkButton("YouTube", Icons.Filled.SmartDisplay, Color(0xFFE62117), Modifier.weight(1f)) { open("https://video.example/channel") }
            LinkButton("Ko-fi", Icons.Filled.LocalCafe, Color(0xFF13A8D8), Modifier.weight(1f)) { open("https://donate.example/launcher") }
            LinkButton("Discord", Icons.Filled.Forum, Color(0xFF5865F2), Modifier.weight(1f)) { open("https://chat.example/invite") }
        }
    }
}

@Composable
private fun LinkButton(label: String, icon: ImageVector, tint: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The small 4dp content padding leaves room for the icon stacked above the label within the
    // fixed 60dp height, even when four buttons share one row.
    OutlinedButton(onClick, modifier.height(60.dp), shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        contentPadding = PaddingValues(4.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(22.dp), tint = tint)
            Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

@Composable
private fun GameFilesCard(vm: LauncherViewModel) {
    val context = LocalContext.current
    // Folder picker. A cancelled picker returns null, which is ignored.
    val importGame = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
        if (it != null) vm.importGame(it)
    }
    // Single-file picker for the ISO, with the same null check on cancel.
    val importIso = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        if (it != null) vm.importIso(it)
    }
    // Multi-file picker for DLC. Its result list goes straight to importDlc; on cancel the picker
    // contract delivers an empty list.
    val importDlc = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> vm.importDlc(uris) }
    val install = vm.install
    // Display name of the ISO in use, falling back to the last path segment of its URI.
    val isoName = remember(install) {
        IsoSource.current()?.first?.let { uri ->
            runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            }.getOrNull() ?: Uri.decode(uri.lastPathSegment ?: "").substringAfterLast('/')
        }
    }
    // Tracks whether the per-file check list is expanded. The state is local to this card and
    // resets when the card leaves composition.
    var showFiles by remember { mutableStateOf(false) }
    val isoMimeTypes = arrayOf("application/x-iso9660-image", "application/octet-stream", "*/*")
    SectionCard(
        stringResource(R.string.game_files_title), Icons.Filled.FolderOpen,
        subtitle = stringResource(R.string.game_files_subtitle),
    ) {
        // Until a game is installed, help text replaces the line saying which source is in use.
        if (install?.installed != true) {
            Text(stringResource(R.string.game_files_help), style = MaterialTheme.typography.bodySmall)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (isoName != null) Icons.Filled.Album else Icons.Filled.FolderOpen,
                    null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (isoName != null) stringResource(R.string.home_iso_in_use, isoName)
                    else stringResource(R.string.home_folder_in_use),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // importIssue pairs a string resource with the value inserted into it, and is shown as an
        // error line.
        vm.importIssue?.let { (resId, value) -> StatusLine(stringResource(resId, value), Level.ERROR) }
        // Without an install, the ISO import is the primary tonal button. Once installed, the
        // refresh button takes that place and the ISO import becomes an outlined alternative. The
        // folder and DLC imports appear in both cases.
        ButtonRow {
            if (install?.installed != true) {
                FilledTonalButton(onClick = { importIso.launch(isoMimeTypes) },
                    enabled = vm.busy == null) {
                    Icon(Icons.Filled.Album, null); Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.import_iso_storage_button))
                }
            } else {
                FilledTonalButton(onClick = { vm.refreshInstall(true) }, enabled = vm.busy == null) {
                    Icon(Icons.Filled.Refresh, null); Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.game_files_details))
                }
                OutlinedButton(onClick = { importIso.launch(isoMimeTypes) }, enabled = vm.busy == null) {
                    Icon(Icons.Filled.Album, null); Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.import_iso_button_alt))
                }
            }
            OutlinedButton(onClick = { importGame.launch(null) }, enabled = vm.busy == null) {
                Icon(Icons.Filled.FolderOpen, null); Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.import_folder_button))
            }
            // Any file type is accepted for DLC.
            OutlinedButton(onClick = { importDlc.launch(arrayOf("*/*")) }, enabled = vm.busy == null) {
                Icon(Icons.Filled.Inventory2, null); Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.import_dlc_button))
            }
        }

        // Imported DLC packages, each removable.
        if (vm.dlcs.isNotEmpty()) {
            Text(stringResource(R.string.dlc_title, vm.dlcs.size),
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(top = 4.dp))
            vm.dlcs.forEach { dlc ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(dlc.name, style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1)
                        // A damaged package shows only an error line, with no size or install
                        // state.
                        if (dlc.damaged) {
                            Text(stringResource(R.string.dlc_damaged),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error)
                        } else {
                            // Sizes below 1,048,576 bytes are shown in KB, rounded up: 1,500 bytes
                            // gives (1500 + 1023) / 1024 = 2 KB, and 1,048,575 bytes gives 1024
                            // KB. From 1,048,576 bytes on they are shown in MB with one decimal,
                            // so 1,572,864 bytes is 1.5 MB. The decimal separator follows the
                            // default locale.
                            val size = if (dlc.bytes < 1_048_576)
                                "%d KB".format((dlc.bytes + 1023) / 1024)
                            else "%.1f MB".format(dlc.bytes / 1_048_576.0)
                            val state = stringResource(
                                if (dlc.installed) R.string.dlc_installed else R.string.dlc_pending)
                            Text("$state · $size", style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    // Removal passes the package's file to the view model and is blocked while
                    // another task runs.
                    IconButton(onClick = { vm.removeDlc(dlc.file) },
                        enabled = vm.busy == null) {
                        Icon(Icons.Filled.Close, stringResource(R.string.dlc_remove))
                    }
                }
            }
        }

        // Shown only when stale bytes are reported. The count is divided by 1e9, so 2,500,000,000
        // bytes reads as 2.5 GB.
        if (vm.staleBytes > 0) {
            OutlinedButton(onClick = { vm.deleteStaleFiles() }, enabled = vm.busy == null) {
                Icon(Icons.Filled.DeleteSweep, null)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.delete_old_extracted,
                    "%.1f GB".format(vm.staleBytes / 1e9)))
            }
        }
        // The file-list toggle exists only for an installed game; otherwise takeIf yields null and
        // the block is skipped.
        install?.takeIf { it.installed }?.let { inst ->
            TextButton(onClick = { showFiles = !showFiles }) {
                Text(stringResource(if (showFiles) R.string.hide_files else R.string.show_files))
            }
            // Each check becomes one status line. A missing file is an error only when required
            // and informational otherwise, while wrong region and wrong size are always errors.
            // The when over FileStatus has no else branch, so a new status needs a branch here.
            if (showFiles) inst.checks.forEach { check ->
                val (text, lv) = when (check.status) {
                    FileStatus.OK -> stringResource(R.string.file_ok) to Level.OK
                    FileStatus.MISSING -> stringResource(
                        if (check.required) R.string.file_missing_required else R.string.file_missing_optional,
                    ) to (if (check.required) Level.ERROR else Level.INFO)
                    FileStatus.DIFFERENT -> stringResource(R.string.file_wrong_region) to Level.ERROR
                    FileStatus.WRONG_SIZE -> stringResource(R.string.file_wrong_size) to Level.ERROR
                }
                StatusLine("${check.name} — $text", lv)
            }
        }
    }
}

@Composable
private fun LaunchOptionsCard(vm: LauncherViewModel) {
    val context = LocalContext.current
    SectionCard(stringResource(R.string.launch_options_title), Icons.Filled.ScreenRotation) {
        // The order of this list sets the order of the segments, with landscape first.
        val orientationOptions = listOf(
            GameOrientation.LANDSCAPE to stringResource(R.string.orientation_landscape),
            GameOrientation.PORTRAIT to stringResource(R.string.orientation_portrait),
            GameOrientation.AUTO to stringResource(R.string.orientation_auto),
        )
        // Changes go through the view model's setOrientation, which also saves them.
        SettingSegmented(stringResource(R.string.orientation), orientationOptions,
            vm.gameOrientation) { vm.setOrientation(it) }
        // The switch shows vm.skipLogos and passes each change to changeSkipLogos.
        SettingSwitch(stringResource(R.string.cheats_skip_logos),
            subtitle = stringResource(R.string.cheats_skip_logos_sub),
            checked = vm.skipLogos, onCheckedChange = { vm.changeSkipLogos(it) })
        // Shortcut creation needs the composition's context and, unlike the file actions, is not
        // disabled while busy.
        OutlinedButton(onClick = { vm.createShortcut(context) }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.Home, null); Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.create_shortcut))
        }
        Text(stringResource(R.string.create_shortcut_help), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}
