/*
 * Builds a single scrolling debug screen from a LauncherViewModel: each control reads the current
 * config snapshot and writes changes back through updateConfig. Every switch passes a lambda that
 * copies the config it receives with exactly one field replaced, so the other settings are left as
 * they were. The two buttons call view-model actions directly. The log export takes the
 * composition's Context, and the GPU notice button takes no arguments.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.components.ButtonRow
import com.calrelix.zandatsu.ui.components.Level
import com.calrelix.zandatsu.ui.components.MIcon
import com.calrelix.zandatsu.ui.components.SectionCard
import com.calrelix.zandatsu.ui.components.SettingSwitch
import com.calrelix.zandatsu.ui.components.StatusLine

/**
 * Debug — app diagnostics. Log settings and export ([LauncherViewModel.exportLogs]),
 * a capture section, and GPU/experimental renderer flags ([safeGpu] and others).
 */
@Composable
fun DebugScreen(vm: LauncherViewModel) {
    // The switches show values from this snapshot. A toggle appears to change only when the screen
    // recomposes with a newer config.
    val cfg = vm.config
    // The Context is captured here, in composition, because exportLogs is later called from an
    // onClick lambda where LocalContext cannot be read.
    val context = LocalContext.current

    // verticalScroll comes before padding, so the 16dp inset sits inside the scrolled content and
    // moves with it instead of staying fixed at the edges.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        StatusLine(stringResource(R.string.debug_note), Level.INFO)

        SectionCard(
            stringResource(R.string.debug_logs_title),
            Icons.Filled.Description,
            subtitle = stringResource(R.string.debug_logs_sub),
        ) {
            SettingSwitch(stringResource(R.string.settings_verbose_log), stringResource(R.string.settings_verbose_log_sub), cfg.verboseLog) { vm.updateConfig { c -> c.copy(verboseLog = it) } }
            SettingSwitch(stringResource(R.string.settings_perf_log), stringResource(R.string.settings_perf_log_sub), cfg.perfLogging) { vm.updateConfig { c -> c.copy(perfLogging = it) } }
            ButtonRow {
                // Export is enabled only while vm.busy is null. Any non-null value greys the
                // button out until it clears. The GPU notice button beside it has no such check.
                OutlinedButton(onClick = { vm.exportLogs(context) }, enabled = vm.busy == null) { MIcon(Icons.Filled.FileDownload); Text(stringResource(R.string.action_export_logs)) }
                OutlinedButton(onClick = { vm.openGpuNotice() }) { MIcon(Icons.Filled.Memory); Text(stringResource(R.string.action_open_gpu_notice)) }
            }
        }

        // This section receives the same view model, so it shares the config and busy state used
        // by the cards around it.
        DiagnosticsSection(vm)

        SectionCard(
            stringResource(R.string.debug_capture_title),
            Icons.Filled.CameraAlt,
        ) {
            // The capture card has only this informational line and no controls.
            StatusLine(stringResource(R.string.debug_capture_note), Level.INFO)
        }

        SectionCard(
            stringResource(R.string.perf_gpu_title),
            Icons.Filled.BugReport,
            subtitle = stringResource(R.string.perf_gpu_sub),
        ) {
            SettingSwitch(stringResource(R.string.settings_safe_gpu), stringResource(R.string.settings_safe_gpu_sub), cfg.safeGpu) { vm.updateConfig { c -> c.copy(safeGpu = it) } }
            // This warning appears only while safeGpu is true in the current snapshot and
            // disappears once it is switched off.
            if (cfg.safeGpu) StatusLine(stringResource(R.string.settings_safe_gpu_on), Level.WARN)
            HorizontalDivider()
            SettingSwitch(stringResource(R.string.settings_rt_direct), stringResource(R.string.settings_rt_direct_sub), cfg.rtDirect) { vm.updateConfig { c -> c.copy(rtDirect = it) } }
            SettingSwitch(stringResource(R.string.settings_spec_shaders), stringResource(R.string.settings_spec_shaders_sub), cfg.specShaders) { vm.updateConfig { c -> c.copy(specShaders = it) } }
            SettingSwitch(stringResource(R.string.settings_clear_1x), stringResource(R.string.settings_clear_1x_sub), cfg.clearTo1x) { vm.updateConfig { c -> c.copy(clearTo1x = it) } }
            SettingSwitch(stringResource(R.string.settings_into_texture), stringResource(R.string.settings_into_texture_sub), cfg.intoTexture) { vm.updateConfig { c -> c.copy(intoTexture = it) } }
            SettingSwitch(stringResource(R.string.settings_post_lite), stringResource(R.string.settings_post_lite_sub), cfg.postLite) { vm.updateConfig { c -> c.copy(postLite = it) } }
            // directResolve is stored as an Int but shown as a switch. Any nonzero value counts as
            // on, and toggling writes 1 or 0. For example, a stored 2 shows as on; switching it
            // off and on again stores 1.
            SettingSwitch(stringResource(R.string.settings_direct_resolve), stringResource(R.string.settings_direct_resolve_sub), cfg.directResolve != 0) { vm.updateConfig { c -> c.copy(directResolve = if (it) 1 else 0) } }
            // The fast variant is shown only while directResolve is nonzero. Hiding it does not
            // reset directResolveFast, so its last value remains in the config.
            if (cfg.directResolve != 0) {
                SettingSwitch(stringResource(R.string.settings_direct_resolve_fast), stringResource(R.string.settings_direct_resolve_fast_sub), cfg.directResolveFast) { vm.updateConfig { c -> c.copy(directResolveFast = it) } }
            }
        }
    }
}
