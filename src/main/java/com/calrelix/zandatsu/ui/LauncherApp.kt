/*
 * Builds the launcher's top-level Compose UI around one LauncherViewModel. A saveable tab value
 * picks what TabContent shows. Only the main tabs are listed, in a bottom NavigationBar or, in
 * wide landscape windows, a NavigationRail. Other tabs open under a back header that returns to
 * MORE, and system back walks sub-screens to MORE and main tabs to HOME. After the Scaffold,
 * dialogs for the GPU notice, what's new, updates, diagnostics and errors are drawn whenever their
 * view-model flags or values are set. Their buttons call back into the view model or switch the
 * tab.
 */
package com.calrelix.zandatsu.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.CrashReport
import com.calrelix.zandatsu.data.ErrorKind
import com.calrelix.zandatsu.data.GpuSuggestion
import com.calrelix.zandatsu.data.LogExporter
import com.calrelix.zandatsu.data.RenutSupport
import com.calrelix.zandatsu.drivers.TurnipSupport
import com.calrelix.zandatsu.ui.components.renutBlockedText
import com.calrelix.zandatsu.update.UpdateChecker
import com.calrelix.zandatsu.ui.screens.AboutScreen
import com.calrelix.zandatsu.ui.screens.AchievementsScreen
import com.calrelix.zandatsu.ui.screens.ControlsScreen
import com.calrelix.zandatsu.ui.screens.DebugScreen
import com.calrelix.zandatsu.ui.screens.DiagPromptDialog
import com.calrelix.zandatsu.ui.screens.DiagnosticsScreen
import com.calrelix.zandatsu.ui.screens.DriversScreen
import com.calrelix.zandatsu.ui.screens.HomeScreen
import com.calrelix.zandatsu.ui.screens.MoreScreen
import com.calrelix.zandatsu.ui.screens.PerformanceScreen
import com.calrelix.zandatsu.ui.screens.ProfilePicker
import com.calrelix.zandatsu.ui.screens.SettingsScreen

@Composable
fun LauncherApp(vm: LauncherViewModel) {
    // Kept with rememberSaveable so the chosen tab is restored after configuration changes such as
    // rotation, instead of resetting with the composition.
    var tab by rememberSaveable { mutableStateOfTab() }
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Keyed on vm.message, so each newly assigned message restarts the effect. showSnackbar
    // suspends until the snackbar goes away, and only then is the message cleared. Clearing it
    // changes the key to null, which restarts the effect and exits at the null check. A new
    // message that arrives while one is shown cancels the old effect, so the newer one is
    // displayed.
    LaunchedEffect(vm.message) {
        val msg = vm.message ?: return@LaunchedEffect
        // msg.args are spread as varargs into the format of msg.res. If there are fewer args than
        // placeholders, getString throws.
        snackbar.showSnackbar(context.getString(msg.res, *msg.args.toTypedArray()))
        vm.message = null
    }
    // Enabled only away from HOME, so back on HOME falls through to the activity's default
    // handling. A main tab goes straight to HOME and a sub-screen goes to MORE, so two presses
    // take a sub-screen back to HOME.
    BackHandler(enabled = tab != LauncherTab.HOME) {
        tab = if (tab.main) LauncherTab.HOME else LauncherTab.MORE
    }

    // Drawn while the view model says a profile must be chosen. While it is up, the what's-new
    // dialog below is held back.
    if (vm.needsProfile) ProfilePicker(vm)

    // wide landscape window: navigation rail instead of the bottom bar
    val cfg = LocalConfiguration.current
    // Wide means landscape and at least 600 dp across. For example, 900×400 dp is wide, while
    // 640×700 (portrait) and 560×320 (too narrow) are not.
    val wide = cfg.screenWidthDp > cfg.screenHeightDp && cfg.screenWidthDp >= 600
    // Sub-screens are not in the navigation lists, so MORE stays highlighted while one is open,
    // matching where the back header leads.
    val current = if (tab.main) tab else LauncherTab.MORE
    // entries keeps declaration order, so the bar and rail list main tabs in the order LauncherTab
    // declares them.
    val mainTabs = LauncherTab.entries.filter { it.main }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.safeDrawing,
        bottomBar = {
            if (!wide) {
                // Built only when not wide. In wide windows the rail inside the content Row takes
                // its place, so just one of the two navigation controls exists at a time.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    // Tapping an item sets tab directly. Tapping the highlighted MORE while a
                    // sub-screen is open therefore returns to the MORE list.
                    mainTabs.forEach { t ->
                        NavigationBarItem(
                            selected = current == t,
                            onClick = { tab = t },
                            icon = { Icon(t.icon, null) },
                            label = { Text(stringResource(t.title), softWrap = false, maxLines = 1) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MaterialTheme.colorScheme.surfaceVariant,
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        Row(Modifier
            .fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
            if (wide) {
                // Window insets are zeroed because the Scaffold already pads this Row by
                // safeDrawing. Letting the rail add its own insets as well would pad twice.
                NavigationRail(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                ) {
                    // Equal-weight spacers above and below the items centre them vertically in the
                    // rail.
                    Spacer(Modifier.weight(1f))
                    mainTabs.forEach { t ->
                        NavigationRailItem(
                            selected = current == t,
                            onClick = { tab = t },
                            icon = { Icon(t.icon, null) },
                            label = { Text(stringResource(t.title), softWrap = false, maxLines = 1) },
                            colors = NavigationRailItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MaterialTheme.colorScheme.surfaceVariant,
                            ),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                }
            }
            // Weight 1 gives the content column whatever width the rail leaves, or the full width
            // when there is no rail.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Sits above the header and body, so a running task stays visible on every tab.
                BusyBar(vm.busy)
                if (!tab.main) {
                    // Its back button leads to MORE, the same target system back uses for
                    // sub-screens.
                    SubScreenHeader(tab) { tab = LauncherTab.MORE }
                }
                // Screens get the tab setter as goTo, so they can navigate without owning the tab
                // state.
                TabContent(tab, vm) { tab = it }
            }
        }
    }

    // These dialogs overlap rather than queue. The GPU notice holds back the what's-new dialog and
    // the diagnostics prompt, and what's-new also waits for the profile picker. The update,
    // diagnostics and error dialogs show whenever their own values are set.
    if (vm.showGpuNotice) GpuNotice(vm) { tab = it }
    if (vm.showWhatsNew && !vm.showGpuNotice && !vm.needsProfile) WhatsNewDialog(vm)
    if (vm.showUpdateDialog) UpdateDialog(vm)
    if (vm.showDiag) DiagnosticsScreen(vm)
    // Needs a GPU value to be present, and waits while either the GPU notice or the diagnostics
    // screen is open.
    vm.diagPromptGpu?.let { if (!vm.showGpuNotice && !vm.showDiag) DiagPromptDialog(vm, it) }
    // Not gated on anything else, so it can appear together with any dialog above.
    vm.errorReport?.let { ErrorDialog(vm, it) { t -> tab = t } }
}

/** Thin strip showing the running task and its progress. */
@Composable
private fun BusyBar(busy: Busy?) {
    // Returns without drawing anything when no task runs, so the strip takes no space at all.
    busy ?: return
    Column(Modifier
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.secondaryContainer)
        .padding(horizontal = 16.dp, vertical = 8.dp)) {
        // An empty detail adds nothing, so no dangling separator follows the label. For example,
        // detail "3/10" gives "<label> · 3/10".
        val detail = if (busy.detail.isNotEmpty()) " · ${busy.detail}" else ""
        Text(stringResource(busy.label) + detail,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall)
        // A Spacer with only a minimum height leaves a 4 dp gap between the text and the bar.
        Spacer(Modifier.heightIn(min = 4.dp))
        val p = busy.progress
        // Known progress draws a determinate bar clamped to 0..1, so 1.2 shows as full and -0.1 as
        // empty. Null progress switches to the indeterminate animated bar.
        if (p != null) LinearProgressIndicator(
            progress = { p.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
        else LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/** "This went wrong" — friendly text first, technical detail tucked below,
 *  with a one‑tap shortcut to the thing that usually fixes it. */
@Composable
private fun ErrorDialog(vm: LauncherViewModel, report: CrashReport,
                        goTo: (LauncherTab) -> Unit) {
    // Captured here because the button lambdas below need a Context to save the log, start
    // activities and relaunch.
    val context = LocalContext.current
    // "Save as…" → system file picker, no storage permission needed
    val saveLog = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) vm.saveLogTo(context, uri)
    }
    // Maps each ErrorKind to a title and body resource. Because it is a when expression with no
    // else, it must cover every enum value, so adding a kind will not compile until a pair is
    // added here.
    val (title, text) = when (report.kind) {
        ErrorKind.CRASH ->
            R.string.err_dialog_crash_title to R.string.err_dialog_crash_text
        ErrorKind.NO_BOOT ->
            R.string.err_dialog_noboot_title to R.string.err_dialog_noboot_text
        ErrorKind.DRIVER_BOOT ->
            R.string.err_dialog_driver_boot_title to R.string.err_dialog_driver_boot_text
        ErrorKind.DRIVER_INSTALL ->
            R.string.err_dialog_driver_title to R.string.err_dialog_driver_text
        ErrorKind.BAD_ISO ->
            R.string.err_dialog_iso_title to R.string.err_dialog_iso_text
        ErrorKind.IMPORT ->
            R.string.err_dialog_import_title to R.string.err_dialog_import_text
        ErrorKind.GPU_RESET ->
            R.string.err_dialog_gpu_reset_title to R.string.err_dialog_gpu_reset_text
    }
    // Tapping outside or pressing back only clears the error through dismissError, with no
    // navigation.
    AlertDialog(
        onDismissRequest = { vm.dismissError() },
        icon = { Icon(Icons.Filled.ErrorOutline, null,
            tint = MaterialTheme.colorScheme.error) },
        title = { Text(stringResource(title)) },
        text = {
            Column(Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The body is capped at 420 dp and scrolls, so a long log tail cannot push the
                // buttons off the dialog.
                Text(stringResource(text),
                    style = MaterialTheme.typography.bodyMedium)
                // report.detail is shown as given, not looked up as a resource.
                Text(report.detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                // Skipped for empty or whitespace-only tails, so no empty box is drawn.
                if (report.tail.isNotBlank()) {
                    Surface(shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                        Text(report.tail,
                            Modifier.padding(10.dp),
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace))
                    }
                }
                // crash-by-driver: offer the safe fallback right here
                if (report.kind == ErrorKind.DRIVER_BOOT) {
                    // Switches to the system driver first, then closes the dialog.
                    Button(onClick = {
                        vm.useSystemDriver()
                        vm.dismissError()
                    }) { Text(stringResource(R.string.err_dialog_driver_system)) }
                }
                Text(stringResource(R.string.err_dialog_discord_help),
                    style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // The picker opens pre-filled with LogExporter.suggestedName(). The log is
                    // written only if the user picks a location, because a cancelled picker yields
                    // a null Uri.
                    FilledTonalButton(onClick = {
                        saveLog.launch(LogExporter.suggestedName())
                    }) {
                        Icon(Icons.Filled.Save, null)
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.err_dialog_save_log))
                    }
                    OutlinedButton(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://invite.example/launcher")))
                    }) { Text(stringResource(R.string.err_dialog_discord)) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.dismissError() }) {
                Text(stringResource(R.string.err_dialog_close))
            }
        },
        dismissButton = {
            when (report.kind) {
                // Each kind gets at most one shortcut, and the error is always dismissed before
                // acting. Driver errors jump to DRIVERS, crashes and no-boot go to PERFORMANCE,
                // and BAD_ISO and IMPORT fall to else with no second button.
                ErrorKind.DRIVER_BOOT, ErrorKind.DRIVER_INSTALL ->
                    TextButton(onClick = { vm.dismissError(); goTo(LauncherTab.DRIVERS) }) {
                        Text(stringResource(R.string.err_dialog_go_drivers))
                    }
                ErrorKind.CRASH, ErrorKind.NO_BOOT ->
                    TextButton(onClick = { vm.dismissError(); goTo(LauncherTab.PERFORMANCE) }) {
                        Text(stringResource(R.string.err_dialog_go_perf))
                    }
                // one-tap recovery for a wedged GPU
                ErrorKind.GPU_RESET ->
                    TextButton(onClick = { vm.dismissError(); vm.play(context) }) {
                        // The GPU-reset shortcut relaunches through vm.play with the current
                        // Context right after the dialog closes.
                        Text(stringResource(R.string.err_dialog_launch_again))
                    }
                else -> {}
            }
        },
    )
}

/** The honest state of the GPU‑renderer story, in one friendly screen. */
@Composable
private fun GpuNotice(vm: LauncherViewModel, goTo: (LauncherTab) -> Unit) {
    // Every button and every outside dismissal calls dismissGpuNotice first, so jumping to another
    // tab also closes the notice. The two shortcuts share a Row in the dismiss slot.
    AlertDialog(
        onDismissRequest = { vm.dismissGpuNotice() },
        icon = { Icon(Icons.Filled.Memory, null,
            tint = MaterialTheme.colorScheme.primary) },
        title = { Text(stringResource(R.string.gpu_notice_title)) },
        text = {
            Text(gpuNoticeText(vm),
                Modifier
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState()))
        },
        confirmButton = {
            TextButton(onClick = { vm.dismissGpuNotice() }) {
                Text(stringResource(R.string.gpu_notice_ok))
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = { vm.dismissGpuNotice(); goTo(LauncherTab.DRIVERS) }) {
                    Text(stringResource(R.string.gpu_notice_to_drivers))
                }
                TextButton(onClick = { vm.dismissGpuNotice(); goTo(LauncherTab.PERFORMANCE) }) {
                    Text(stringResource(R.string.gpu_notice_to_perf))
                }
            }
        },
    )
}

/** Back pill + section title for the other screens. */
@Composable
private fun SubScreenHeader(tab: LauncherTab, onBack: () -> Unit) {
    Row(Modifier
        .fillMaxWidth()
        .padding(start = 4.dp, end = 16.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            // The content description uses the MORE label because MORE is where this button leads.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.nav_more))
        }
        Icon(tab.icon, null, Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Text(stringResource(tab.title), style = MaterialTheme.typography.titleLarge)
    }
}

/** Tab body, held to one readable width so wide windows don't stretch rows. */
@Composable
private fun TabContent(tab: LauncherTab, vm: LauncherViewModel,
                       goTo: (LauncherTab) -> Unit) {
    // The outer box fills the area and centres the inner one, which is at most 920 dp wide. For
    // example, a full-width screen in a 1200 dp area gets 920 dp with 140 dp on each side, while
    // on a 400 dp phone it simply fills the width.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(Modifier
            .fillMaxHeight()
            .widthIn(max = 920.dp), contentAlignment = Alignment.TopStart) {
            // Only HOME and MORE receive goTo, so those two are the screens that can switch tabs
            // themselves.
            when (tab) {
                LauncherTab.HOME -> HomeScreen(vm, goTo)
                LauncherTab.PERFORMANCE -> PerformanceScreen(vm)
                LauncherTab.DRIVERS -> DriversScreen(vm)
                LauncherTab.CONTROLS -> ControlsScreen(vm)
                LauncherTab.DEBUG -> DebugScreen(vm)
                LauncherTab.MORE -> MoreScreen(goTo)
                LauncherTab.SETTINGS -> SettingsScreen(vm)
                LauncherTab.ABOUT -> AboutScreen(vm)
                LauncherTab.ACHIEVEMENTS -> AchievementsScreen(vm)
            }
        }
    }
}

/** Update available: version + changelog, one-tap download & install. */
@Composable
private fun UpdateDialog(vm: LauncherViewModel) {
    // Nothing is drawn while showUpdateDialog is set but updateInfo is still null.
    val info = vm.updateInfo ?: return
    val context = LocalContext.current
    // The language code of the first configured locale, for example "de", selects which text
    // info.changelog returns.
    val lang = context.resources.configuration.locales[0].language
    AlertDialog(
        onDismissRequest = { vm.showUpdateDialog = false },
        title = { Text(stringResource(R.string.update_title, info.version)) },
        text = {
            Column(Modifier
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(
                    R.string.update_current, UpdateChecker.currentVersion()),
                    style = MaterialTheme.typography.bodySmall)
                Text(stringResource(R.string.update_changelog),
                    style = MaterialTheme.typography.titleSmall)
                Surface(shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                    // A blank changelog for that language is replaced by the no-changelog message,
                    // so the box is never empty.
                    val changelog = info.changelog(lang).ifBlank {
                        stringResource(R.string.update_no_changelog)
                    }
                    Text(changelog, Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.downloadUpdate(context) }) {
                // With an apkUrl the button offers install, and without one it offers to open the
                // page. Both cases call downloadUpdate, which decides what to do.
                Text(stringResource(if (info.apkUrl != null)
                    R.string.update_install else R.string.update_open_page))
            }
        },
        dismissButton = {
            Row {
                // Skip hands the decision to vm.skipUpdate. Later and outside taps only clear
                // showUpdateDialog.
                TextButton(onClick = { vm.skipUpdate() }) {
                    Text(stringResource(R.string.update_skip))
                }
                TextButton(onClick = { vm.showUpdateDialog = false }) {
                    Text(stringResource(R.string.update_later))
                }
            }
        },
    )
}

/** "What's new" dialog. */
@Composable
private fun WhatsNewDialog(vm: LauncherViewModel) {
    // Both the OK button and outside taps go through dismissWhatsNew. The title includes the
    // version reported by UpdateChecker.currentVersion.
    AlertDialog(
        onDismissRequest = { vm.dismissWhatsNew() },
        icon = { Icon(Icons.Filled.AutoAwesome, null,
            tint = MaterialTheme.colorScheme.primary) },
        title = { Text(stringResource(R.string.whats_new_title, UpdateChecker.currentVersion())) },
        text = { WhatsNewText() },
        confirmButton = {
            TextButton(onClick = { vm.dismissWhatsNew() }) {
                Text(stringResource(R.string.whats_new_ok))
            }
        },
    )
}

/** Body of the "what's new" dialog: the release notes, then the known issues; scrolls when long. */
@Composable
private fun WhatsNewText() {
    Column(Modifier
        .heightIn(max = 360.dp)
        .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.whats_new_text),
            style = MaterialTheme.typography.bodyMedium)
        Text(stringResource(R.string.whats_new_known_title),
            style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.whats_new_known_text),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Builds the GPU notice body as three paragraphs separated by blank lines: driver status,
 * suggested preset and crash advice. It is composable because it reads string resources and
 * remembers values.
 */
@Composable
private fun gpuNoticeText(vm: LauncherViewModel): String {
    val gpu = vm.turnipGpu
    // re-checked when the active driver changes
    val blocker = remember(vm.activeDriver) { RenutSupport.blocker() }
    // A non-zero gpu.adreno gives a model label, for example one ending in 740. Otherwise it falls
    // back to gpuName, or to socName when gpuName is empty.
    val adreno = if (gpu.adreno != 0) "Adreno ${gpu.adreno}"
        else vm.gpuName.ifEmpty { vm.socName }
    // Used only by the need-driver and both-ok messages.
    val driverVer = TurnipSupport.recommendedForRenut(gpu)
    // The cases are checked in order. When vm.isAdreno is false, a null blocker gives the generic
    // message and a non-null one explains the blocker. On a matching GPU, a blocker gives a
    // message naming the driver version to install. With no blocker, systemAndTurnipOk picks the
    // both-work message, and otherwise the driver-ok one is shown.
    val driverStatus = when {
        !vm.isAdreno && blocker == null -> stringResource(R.string.gpu_notice_other, adreno)
        !vm.isAdreno -> renutBlockedText(blocker!!)
        blocker != null ->
            stringResource(R.string.gpu_notice_need_driver, adreno, driverVer!!)
        TurnipSupport.systemAndTurnipOk(gpu) ->
            stringResource(R.string.gpu_notice_both_ok, adreno, driverVer!!)
        else ->
            stringResource(R.string.gpu_notice_driver_ok, adreno)
    }
    // With no keys, detection runs once and the tier is kept for as long as this composition stays
    // in place.
    val tier = remember { GpuSuggestion.detect().tier }
    val presetRes = listOf(R.string.preset_minimum, R.string.preset_light,
        R.string.preset_balanced, R.string.preset_high, R.string.preset_ultra)
    // tier is clamped to 0..4 to index the five presets. For example, 2 gives balanced, 7 gives
    // ultra and -1 gives minimum.
    val preset = stringResource(presetRes[tier.coerceIn(0, 4)])
    val profile = stringResource(R.string.gpu_notice_profile, preset)
    val crash = stringResource(R.string.gpu_notice_crash)
    return "$driverStatus\n\n$profile\n\n$crash"
}

/**
 * Initial value for the saveable tab state, so a fresh start always opens on HOME.
 */
private fun mutableStateOfTab(): MutableState<LauncherTab> = mutableStateOf(LauncherTab.HOME)
