/*
 * Shows a save backup card: the user picks a folder through the system document-tree picker,
 * exports saves into it, sees the backups listed there and restores one after confirming in a
 * dialog. The chosen folder URI is kept in the private "save_manager" preferences and read back on
 * first composition, and each change of it relists the backups. Export and restore call
 * SaveManager on the IO dispatcher, turn the outcome or any throwable into a text and level
 * status, then clear busy and relist. While busy is true the export and restore buttons are
 * disabled, and restoreTarget holds the backup whose confirmation dialog is open.
 */
package com.calrelix.zandatsu.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.SaveManager
import com.calrelix.zandatsu.ui.components.Level
import com.calrelix.zandatsu.ui.components.ButtonRow
import com.calrelix.zandatsu.ui.components.SectionCard
import com.calrelix.zandatsu.ui.components.StatusLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sezione di backup/ripristino dei salvataggi.
 *
 * L'esportazione va nella cartella scelta (SAF) dall'utente;
 * il ripristino di un backup dell'elenco chiede prima conferma.
 */
@Composable
fun SaveManagerSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one SharedPreferences instance across recompositions; its "tree" key stores
    // the folder URI as a string.
    val prefs = remember { ctx.getSharedPreferences("save_manager", Context.MODE_PRIVATE) }

    var treeUri by remember {
        // This runs only on first composition: a stored string is parsed back into a Uri, and it
        // stays null until a folder has been chosen.
        mutableStateOf(prefs.getString("tree", null)?.let { Uri.parse(it) })
    }
    var backups by remember { mutableStateOf(listOf<SaveManager.Backup>()) }
    var status by remember { mutableStateOf<Pair<String, Level>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var restoreTarget by remember { mutableStateOf<SaveManager.Backup?>(null) }

    fun refresh() {
        // The listing runs off the main thread with the folder current at call time, and its
        // result replaces the whole list.
        scope.launch { backups = withContext(Dispatchers.IO) { SaveManager.list(ctx, treeUri) } }
    }
    // Keyed on treeUri, so the list loads once at start and again after every new folder choice.
    LaunchedEffect(treeUri) { refresh() }

    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // A null uri means the picker was cancelled and nothing changes; otherwise the
            // persistable read/write grant keeps the stored URI usable after the app restarts.
            ctx.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            prefs.edit().putString("tree", uri.toString()).apply()
            treeUri = uri
        }
    }

    SectionCard(
        title = stringResource(R.string.saves_title),
        icon = Icons.Filled.Save,
        subtitle = stringResource(R.string.saves_sub)
    ) {
        ButtonRow {
            // The current folder, when there is one, is passed as the picker's starting location.
            OutlinedButton(onClick = { pickFolder.launch(treeUri) }) {
                Text(stringResource(R.string.saves_choose_folder))
            }
            FilledTonalButton(
                enabled = treeUri != null && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        status = withContext(Dispatchers.IO) {
                            try {
                                // When there are no saves, export is not attempted and a warning
                                // is shown instead.
                                if (!SaveManager.hasSaves()) {
                                    ctx.getString(R.string.saves_no_data) to Level.WARN
                                } else {
                                    // The !! relies on this button being enabled only while
                                    // treeUri is non-null.
                                    val dest = SaveManager.exportTo(ctx, treeUri!!)
                                    ctx.getString(R.string.saves_ok_export, dest) to Level.OK
                                }
                            } catch (e: Throwable) {
                                // Any throwable, errors included, becomes an ERROR status; a null
                                // message is shown as "?".
                                ctx.getString(R.string.saves_fail, e.message ?: "?") to Level.ERROR
                            }
                        }
                        // busy is cleared and the list reloaded after success or failure alike, so
                        // a new export shows up.
                        busy = false
                        refresh()
                    }
                }
            ) { Text(stringResource(R.string.saves_export)) }
        }

        // This hint stays until a folder is chosen; the status line below keeps the last result
        // until the next operation replaces it.
        if (treeUri == null) {
            StatusLine(stringResource(R.string.saves_folder_none), Level.INFO)
        }
        status?.let { (text, lvl) -> StatusLine(text, lvl) }

        if (backups.isEmpty()) {
            Text(stringResource(R.string.saves_empty), style = MaterialTheme.typography.bodySmall)
        } else {
            backups.forEach { b ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column(Modifier.weight(1f)) {
                        // Backups with a non-null file get the fixed automatic label, while all
                        // others show their own name.
                        Text(
                            text = if (b.file != null) stringResource(R.string.saves_auto) else b.name,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "${DateFormat.format("dd/MM/yyyy HH:mm", b.time)} · ${b.size / 1024} KB",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    TextButton(
                        enabled = !busy,
                        onClick = { restoreTarget = b }
                    ) { Text(stringResource(R.string.saves_restore)) }
                }
            }
        }
    }

    // Conferma ripristino
    restoreTarget?.let { b ->
        AlertDialog(
            onDismissRequest = { restoreTarget = null },
            title = { Text(stringResource(R.string.saves_restore_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.saves_restore_text,
                        b.name, stringResource(R.string.saves_auto)
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    restoreTarget = null
                    busy = true
                    scope.launch {
                        // The confirm handler clears restoreTarget before launching, so the dialog
                        // closes while the work runs.
                        status = withContext(Dispatchers.IO) {
                            when {
                                // The running-game check comes first: when it is true, restore is
                                // never called and a warning is shown.
                                SaveManager.gameRunning(ctx) ->
                                    ctx.getString(R.string.saves_game_running) to Level.WARN
                                else -> try {
                                    // The value that restore returns is passed into the success
                                    // message.
                                    val n = SaveManager.restore(ctx, b)
                                    ctx.getString(R.string.saves_ok_restore, n) to Level.OK
                                } catch (e: Throwable) {
                                    ctx.getString(R.string.saves_fail, e.message ?: "?") to Level.ERROR
                                }
                            }
                        }
                        // As with export, busy is reset and the list reloaded whatever the
                        // outcome.
                        busy = false
                        refresh()
                    }
                }) { Text(stringResource(R.string.saves_restore)) }
            },
            dismissButton = { TextButton(onClick = { restoreTarget = null }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}
