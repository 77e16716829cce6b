/*
 * Builds the settings screen as one scrollable column of cards: appearance and language options, a
 * save manager section, and log export actions. Every setting is read from and written through the
 * LauncherViewModel passed in. The screen's only own state is a document-creation launcher for
 * saving logs. Each segmented control shows the view model's current value and calls one of its
 * setters when the user picks an option.
 */
package com.calrelix.zandatsu.ui.screens

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AppLanguage
import com.calrelix.zandatsu.data.DarkMode
import com.calrelix.zandatsu.data.LogExporter
import com.calrelix.zandatsu.data.ThemeMode
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.components.SectionCard
import com.calrelix.zandatsu.ui.components.SettingSegmented
import com.calrelix.zandatsu.ui.components.SettingSwitch

@Composable
fun SettingsScreen(vm: LauncherViewModel) {
    val context = LocalContext.current
    // Registers a system "create document" picker for plain text. The callback runs when the
    // picker returns; a null uri (the user cancelled) skips the save. The file is written by
    // vm.saveLogTo using the captured context.
    val saveLog = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri -> uri?.let { vm.saveLogTo(context, it) } }
    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolling content
    // and scrolls with the cards.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SectionCard(stringResource(R.string.settings_app), Icons.Filled.Palette) { ThemeSettings(vm) }
        SaveManagerSection()
        SectionCard(stringResource(R.string.settings_logs), Icons.Filled.Description, subtitle = stringResource(R.string.settings_logs_sub)) {
            Row(verticalAlignment = Alignment.Top) {
                // Both log buttons are enabled only while vm.busy is null, so a log export cannot
                // start during another busy operation.
                FilledTonalButton({ vm.exportLogs(context) }, enabled = vm.busy == null) { Icon(Icons.Filled.ContentCopy, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.btn_copy_all)) }
                Spacer(Modifier.width(8.dp))
                // Opens the picker with a suggested file name; the log is written later, in the
                // callback registered above.
                OutlinedButton({ saveLog.launch(LogExporter.suggestedName()) }, enabled = vm.busy == null) { Icon(Icons.Filled.FileDownload, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.btn_save_txt)) }
            }
            Text(stringResource(R.string.err_dialog_discord_help), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ColumnScope.ThemeSettings(model: LauncherViewModel) {
    // The subtitle is shown only below Android 12 (API S), where Material You dynamic color is
    // unavailable; from S on it is null. The option stays selectable in both cases.
    SettingSegmented(stringResource(R.string.settings_theme), listOf(ThemeMode.GAME to "Revengeance", ThemeMode.MATERIAL_YOU to "Material You"), model.themeMode, subtitle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) null else stringResource(R.string.settings_theme_material_unavailable), onSelect = model::setTheme)
    // The labels here come from string resources, so they follow the app language, unlike the
    // fixed theme names above.
    SettingSegmented(stringResource(R.string.settings_dark), listOf(DarkMode.SYSTEM to stringResource(R.string.dark_system), DarkMode.LIGHT to stringResource(R.string.dark_light), DarkMode.DARK to stringResource(R.string.dark_dark)), model.darkMode, onSelect = model::setDark)
    // Only the system option uses a string resource; the other labels are fixed short codes.
    SettingSegmented(
        title = stringResource(R.string.settings_language),
        subtitle = stringResource(R.string.settings_language_sub),
        options = listOf(
            AppLanguage.SYSTEM to stringResource(R.string.lang_system),
            AppLanguage.PORTUGUESE to "PT",
            AppLanguage.ENGLISH to "EN",
            AppLanguage.SPANISH to "ES"
        ),
        selected = model.appLanguage,
        onSelect = model::setLanguage
    )
    // Switches whether the app checks for updates on start, using the view model's stored flag and
    // its change handler.
    SettingSwitch(stringResource(R.string.settings_check_updates), checked = model.checkUpdatesOnStart, onCheckedChange = model::changeCheckUpdatesOnStart)
}
