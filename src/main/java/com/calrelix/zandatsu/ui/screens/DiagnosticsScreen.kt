/*
 * Builds the diagnostics UI in Compose: an opt-in prompt, a settings card that opens a full-screen
 * dialog, and that dialog, which redraws from the state flow exposed by DiagRunner. The view model
 * is only told what the user chose (prompt answers, show or hide, start a run). DiagRunner's state
 * supplies the running flag, the per-test items, the result zip, its entry list and a JSON
 * summary. Once a zip exists, the screen offers three actions: sharing the zip through a
 * FileProvider URI, opening a chat invite, or opening a pre-filled new-issue page built from the
 * summary.
 */
package com.calrelix.zandatsu.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.diag.DiagRunner
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.components.SectionCard
import java.io.File

/**
 * Diagnostics UI:
 *  - [DiagPromptDialog]: asks whether to run the diagnostics test suite.
 *  - [DiagnosticsSection] + [DiagnosticsScreen]: manual run + results.
 */

/** Opt-in prompt. [gpu] is the detected GPU name shown in the text. */
@Composable
fun DiagPromptDialog(vm: LauncherViewModel, gpu: String) {
    val ctx = LocalContext.current
    // Each choice maps onto diagPromptAnswer's two flags. Confirm passes (true, false) and "never"
    // passes (false, true). Both "no" and tapping outside pass (false, false), so a dismissal
    // counts the same as declining once.
    AlertDialog(
        onDismissRequest = { vm.diagPromptAnswer(false, false, ctx) },
        icon = { Icon(Icons.Filled.Memory, null) },
        title = { Text(stringResource(R.string.diag_prompt_title)) },
        text = {
            Text(stringResource(R.string.diag_prompt_text, gpu))
        },
        confirmButton = {
            Button(onClick = { vm.diagPromptAnswer(true, false, ctx) }) {
                Text(stringResource(R.string.diag_prompt_yes))
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = { vm.diagPromptAnswer(false, true, ctx) }) {
                    Text(stringResource(R.string.diag_prompt_never))
                }
                TextButton(onClick = { vm.diagPromptAnswer(false, false, ctx) }) {
                    Text(stringResource(R.string.diag_prompt_no))
                }
            }
        },
    )
}

@Composable
fun DiagnosticsScreen(vm: LauncherViewModel) {
    val ctx = LocalContext.current
    // Collecting DiagRunner.state recomposes the whole dialog on every new state the runner
    // publishes, and every branch below reads this one snapshot.
    val state by DiagRunner.state.collectAsState()

    // Dismissal is ignored while a run is in progress, so back or outside taps cannot hide the
    // screen mid-run. Setting usePlatformDefaultWidth to false lets the Surface fill the whole
    // window.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = { if (!state.running) vm.setShowDiag(false) },
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.diag_title), style = MaterialTheme.typography.headlineSmall)
                // The GPU name is read straight from DiagRunner on each recomposition, not from
                // the state snapshot.
                Text(DiagRunner.gpu().name, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)

                // The intro shows only before the runner has produced any items.
                if (!state.running && state.items.isEmpty()) {
                    Text(stringResource(R.string.diag_intro), style = MaterialTheme.typography.bodyMedium)
                }
                // The contents list stays visible until a result zip exists, so it remains on
                // screen during a run.
                if (state.zip == null) {
                    SectionCard(stringResource(R.string.diag_contents_title)) {
                        // This is a fixed list of resource ids for static text. It is not derived
                        // from state.items.
                        val lines = listOf(
                            R.string.diag_item_sysctl,
                            R.string.diag_item_dri,
                            R.string.diag_item_mesa,
                            R.string.diag_item_gpu,
                            R.string.diag_item_icd,
                            R.string.diag_item_driver,
                            R.string.diag_item_dxvk,
                            R.string.diag_item_vkd3d,
                            R.string.diag_item_vulkan,
                            R.string.diag_item_perf,
                        )
                        lines.forEach { Text("• ${stringResource(it)}", style = MaterialTheme.typography.bodySmall) }
                    }
                }
                if (state.items.isNotEmpty()) {
                    SectionCard(stringResource(R.string.diag_title)) {
                        state.items.forEach { item -> TestRow(ctx, item) }
                    }
                }
                if (state.running) {
                    Text(stringResource(R.string.diag_running), color = MaterialTheme.colorScheme.tertiary)
                }

                // Everything in this block appears only once the runner has set zip.
                state.zip?.let { zip ->
                    val pass = state.items.count { it.status == DiagRunner.Status.PASS }
                    val fail = state.items.count { it.status == DiagRunner.Status.FAIL }
                    // Crashes and timeouts are counted together as the third figure, while SKIP,
                    // PENDING and RUNNING items fall into none of the three counts. For example,
                    // PASS, PASS, FAIL, TIMEOUT, SKIP gives 2, 1, 1.
                    val crash = state.items.count { it.status == DiagRunner.Status.CRASH || it.status == DiagRunner.Status.TIMEOUT }
                    Text(stringResource(R.string.diag_done, pass, fail, crash), style = MaterialTheme.typography.titleMedium)
                    // The size is shown in whole KiB by integer division, so a 1500-byte zip shows
                    // 1 and anything under 1024 bytes shows 0.
                    Text(stringResource(R.string.diag_file, zip.name, (zip.length() / 1024).toInt()), style = MaterialTheme.typography.bodySmall)
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { share(ctx, zip) }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.diag_share)) }
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The summary passed here may be null, and openIssue still builds a page
                        // in that case.
                        FilledTonalButton(onClick = { openIssue(ctx, zip, state.summary) }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.diag_issue)) }
                        FilledTonalButton(onClick = { open(ctx, "https://discord.gg/example") }, modifier = Modifier.weight(1f)) { Text("Discord") }
                    }
                    Text(stringResource(R.string.diag_issue_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    SectionCard(stringResource(R.string.diag_files)) {
                        // Each entry is a name and size pair. Sizes from 1024 bytes up show in
                        // whole KB (2560 shows as 2 KB), and smaller ones show in bytes.
                        state.zipEntries.forEach { (n, sz) ->
                            Text("$n  ${if (sz >= 1024) "${sz / 1024} KB" else "$sz B"}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // Close and start are hidden together while running, matching the blocked
                    // dismissal above, so the dialog can only be left once the run finishes.
                    if (!state.running) {
                        OutlinedButton(onClick = { vm.setShowDiag(false) }) { Text(stringResource(R.string.close)) }
                        Spacer(Modifier.width(8.dp))
                        Button(onClick = { vm.startDiag(ctx) }) {
                            // One button starts the first run and re-runs once a zip exists; only
                            // its label changes.
                            Text(stringResource(if (state.zip == null) R.string.diag_start else R.string.diag_run))
                        }
                    }
                }
            }
        }
    }
}

/** Section card that opens the diagnostics screen. */
@Composable
fun DiagnosticsSection(vm: LauncherViewModel) {
    val ctx = LocalContext.current
    SectionCard(
        stringResource(R.string.diag_section),
        Icons.Filled.Memory,
        subtitle = stringResource(R.string.diag_section_sub),
    ) {
        // This only sets the view model's show flag and does not draw DiagnosticsScreen itself.
        FilledTonalButton(onClick = { vm.setShowDiag(true) }) { Text(stringResource(R.string.diag_section)) }
    }
}

/**
 * Draws one row per test: a fixed 18 dp status icon or spinner, then the label and an optional
 * detail line filling the remaining width, then the status word.
 */
@Composable
private fun TestRow(ctx: Context, item: DiagRunner.Item) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        when (item.status) {
            DiagRunner.Status.PENDING -> Icon(Icons.Filled.HourglassEmpty, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.outline)
            DiagRunner.Status.RUNNING -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            DiagRunner.Status.PASS -> Icon(Icons.Filled.CheckCircle, null, Modifier.size(18.dp), tint = Color(0xFF4CAF50))
            DiagRunner.Status.FAIL -> Icon(Icons.Filled.Cancel, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
            // Crash and timeout share one icon here, but statusText gives them separate words.
            DiagRunner.Status.CRASH, DiagRunner.Status.TIMEOUT -> Icon(Icons.Filled.Warning, null, Modifier.size(18.dp), tint = Color(0xFFFF9800))
            DiagRunner.Status.SKIP -> Icon(Icons.Filled.RemoveCircleOutline, null, Modifier.size(18.dp))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(testLabel(ctx, item.id), style = MaterialTheme.typography.bodyMedium)
            // The message is dropped whenever crashedAt is set, so at most one part survives and
            // the " · " join never combines two. With crashedAt null and an empty message, extra
            // is empty and no line is drawn.
            val extra = listOfNotNull(item.crashedAt?.let { stringResource(R.string.diag_crashed_at, it) },
                                      item.message.takeIf { it.isNotEmpty() && item.crashedAt == null })
                .joinToString(" · ")
            if (extra.isNotEmpty()) Text(extra, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
        }
        Text(statusText(item.status), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun statusText(s: DiagRunner.Status): String = when (s) {
    DiagRunner.Status.PENDING -> stringResource(R.string.diag_st_pending)
    DiagRunner.Status.RUNNING -> stringResource(R.string.diag_st_running)
    DiagRunner.Status.PASS -> stringResource(R.string.diag_st_pass)
    DiagRunner.Status.FAIL -> stringResource(R.string.diag_st_fail)
    DiagRunner.Status.CRASH -> stringResource(R.string.diag_st_crash)
    DiagRunner.Status.TIMEOUT -> stringResource(R.string.diag_st_timeout)
    DiagRunner.Status.SKIP -> stringResource(R.string.diag_st_skip)
}

private fun testLabel(ctx: Context, id: String): String {
    // Looks up R.string.diag_t_<id>, falling back to the raw id.
    val resId = ctx.resources.getIdentifier("diag_t_$id", "string", ctx.packageName)
    // getIdentifier returns 0 when no string of that name exists, and that 0 is the signal to fall
    // back.
    return if (resId != 0) ctx.getString(resId) else id
}

/**
 * Any exception from startActivity, such as no app handling the URL, is caught and ignored,
 * leaving the screen unchanged.
 */
private fun open(ctx: Context, url: String) { try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {} }

private fun share(ctx: Context, f: File) {
    // The authority is the package name plus ".files". It must match a FileProvider declared for
    // the app whose paths cover the zip, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
    val i = Intent(Intent.ACTION_SEND).setType("application/zip")
        .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, f.name)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // A chooser is always shown instead of a default share target, titled with the share label.
    ctx.startActivity(Intent.createChooser(i, ctx.getString(R.string.diag_share)))
}

/** Open a new-issue page pre-filled with the run summary (body cut to 5000
 *  characters). The .zip itself can't be attached via URL. */
private fun openIssue(ctx: Context, f: File, summary: org.json.JSONObject?) {
    // Every lookup is null-safe, so a null summary still produces an issue. In that case the
    // title's GPU becomes "?" and the body fields print as null.
    val gpu = summary?.optJSONObject("gpu")
    val dev = summary?.optJSONObject("device")
    val vk = summary?.optJSONObject("vulkan")
    // optString returns an empty string for a missing key. So a gpu object without a name gives an
    // empty name rather than "?", because the elvis only covers a missing gpu object.
    val title = ctx.getString(R.string.diag_issue_title,
        gpu?.optString("name") ?: "?",
        "${dev?.optString("manufacturer")} ${dev?.optString("model")}".trim())
    val body = buildString {
        // The attach note names the zip first, so the reporter knows which file to add by hand.
        append(ctx.getString(R.string.diag_issue_attach, f.name)); append("\n\n")
        appendLine("- App: ${summary?.optJSONObject("app")?.optString("versionName")}")
        appendLine("- Device: ${dev?.optString("manufacturer")} ${dev?.optString("model")} (${dev?.optString("soc")}), Android ${dev?.optString("android")}")
        appendLine("- GPU: ${gpu?.optString("name")} (${gpu?.optString("family")})")
        // trimEnd removes the trailing spaces left when driverName and driverInfo are empty.
        appendLine("- Driver: ${summary?.optJSONObject("driver")?.optString("active")} ${vk?.optString("driverName") ?: ""} ${vk?.optString("driverInfo") ?: ""}".trimEnd())
        appendLine("- Vulkan: ${vk?.optString("apiVersion") ?: ""}  BC: ${vk?.opt("textureCompressionBC")}  ASTC: ${vk?.opt("textureCompressionASTC_LDR")}")
        // This starts a markdown table, and each test in the summary adds one row below it.
        appendLine("\n| test | result | note |\n|---|---|---|")
        val tests = summary?.optJSONArray("tests")
        // The loop runs zero times when tests is null, so the non-null assertion inside is only
        // reached when an array is present.
        for (i in 0 until (tests?.length() ?: 0)) {
            val t = tests!!.getJSONObject(i)
            // The note prefers crashedAt and falls back to message. It replaces "|" with "/" so it
            // cannot split table columns, and keeps at most 90 characters.
            val note = t.optString("crashedAt").ifEmpty { t.optString("message") }.replace("|", "/").take(90)
            appendLine("| ${t.optString("id")} | ${t.optString("status")} | $note |")
        }
    }
    // The body is cut to its first 5000 characters before encoding, so the encoded parameter can
    // be longer. URLEncoder encodes form-style, turning spaces into "+".
    val url = "https://github.com/example-user/example-repo/issues/new" +
        "?title=" + java.net.URLEncoder.encode(title, "UTF-8") +
        "&body=" + java.net.URLEncoder.encode(body.take(5000), "UTF-8")
    open(ctx, url)
}
