/*
 * Renders the about screen as a scrolling, centred column: a layered app icon, title, version and
 * developer lines, three rows of buttons, an optional update entry and a project card. Buttons
 * either open an external web page through the local open helper or call into LauncherViewModel to
 * check for updates, show what's new, show the GPU notice or export logs. The screen keeps no
 * state of its own apart from scroll position. It reads vm.updateState, vm.busy and vm.updateInfo
 * while composing to decide which controls are enabled or shown.
 */
package com.calrelix.zandatsu.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.UpdateState
import com.calrelix.zandatsu.ui.components.ButtonRow
import com.calrelix.zandatsu.ui.components.SectionCard
import com.calrelix.zandatsu.ui.theme.logoStyle

@Composable
fun AboutScreen(vm: LauncherViewModel) {
    val context = LocalContext.current

    // Builds an ACTION_VIEW intent from the URL and starts it with the composition's context, so
    // the system picks whichever app handles the link.
    fun open(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and moves with it rather than framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Stacks the two launcher drawables in one 128dp square, background first and foreground
        // on top. The rounded clip on this Box also cuts off anything its children draw outside
        // the square.
        Box(modifier = Modifier.size(128.dp).iconClip(), contentAlignment = Alignment.TopStart) {
            Icon(
                painter = painterResource(R.drawable.ic_launcher_background),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                tint = Color.Unspecified,
            )
            // graphicsLayer scales the foreground drawing 1.5x around its centre without changing
            // its 128dp layout size, so it draws at 192dp. The extra 32dp on each side is removed
            // by the parent's clip. tint = Color.Unspecified keeps the drawable's own colours.
            Icon(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = 1.5f, scaleY = 1.5f),
                tint = Color.Unspecified,
            )
        }

        Text(
            text = "ZANDATSU",
            style = logoStyle.copy(fontSize = 30.sp),
            color = MaterialTheme.colorScheme.onBackground,
        )
        Text(
            text = stringResource(R.string.game_title),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The string literal and the integer fill the two format arguments of about_version, in
        // that order.
        Text(
            text = stringResource(R.string.about_version, "1.4.1", 8),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = stringResource(R.string.about_developer, "exampledev"),
            style = MaterialTheme.typography.titleMedium,
        )

        ButtonRow(Modifier, true) {
            Button(
                onClick = { open("https://github.com/exampledev/Zandatsu") },
            ) { Text("GitHub") }
            // Disabled while a check is running, which blocks a second checkUpdates call until
            // updateState leaves CHECKING.
            OutlinedButton(
                onClick = { vm.checkUpdates(true) },
                enabled = vm.updateState != UpdateState.CHECKING,
            ) {
                // While checking, an 18dp spinner with a 2dp stroke takes the icon's place, so the
                // label keeps its position.
                if (vm.updateState == UpdateState.CHECKING) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.SystemUpdate, contentDescription = null)
                }
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.about_check_updates))
            }
        }

        ButtonRow(Modifier, true) {
            OutlinedButton(
                onClick = { open("https://discord.gg/exampleinvite") },
            ) { Text("Discord") }
            OutlinedButton(
                onClick = { open("https://www.youtube.com/@exampledev") },
            ) { Text("Youtube") }
            OutlinedButton(
                onClick = { open("https://ko-fi.com/exampledev") },
            ) { Text("Ko-fi") }
        }

        ButtonRow(Modifier, true) {
            OutlinedButton(
                onClick = { vm.openWhatsNew() },
            ) { Text(stringResource(R.string.about_whats_new)) }
            OutlinedButton(
                onClick = { vm.openGpuNotice() },
            ) { Text(stringResource(R.string.about_gpu_notice)) }
            // Enabled only while vm.busy is null.
            OutlinedButton(
                onClick = { vm.exportLogs(context) },
                enabled = vm.busy == null,
            ) { Text(stringResource(R.string.about_export_logs)) }
        }

        // Appears only in the AVAILABLE state. Tapping it sets vm.showUpdateDialog to true. If
        // updateInfo is null, an empty string is passed as the version argument.
        if (vm.updateState == UpdateState.AVAILABLE) {
            TextButton(onClick = { vm.showUpdateDialog = true }) {
                Text(stringResource(R.string.about_update_available, vm.updateInfo?.version ?: ""))
            }
        }

        // The arguments are, in order, the card title, the header icon and a full-width modifier.
        // The trailing lambda supplies the card's body.
        SectionCard(
            stringResource(R.string.about_project_title),
            Icons.Filled.Favorite,
            Modifier.fillMaxWidth(),
        ) {
            Text(
                text = stringResource(R.string.about_project_text),
                style = MaterialTheme.typography.bodySmall,
            )
            // Opens the repository of the project described in about_project_text.
            TextButton(onClick = { open("https://github.com/exampleauthor/rexglue-sdk") }) {
                Text(stringResource(R.string.about_project_repo))
            }
            Text(
                text = stringResource(R.string.about_credits),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = stringResource(R.string.about_legal),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Rounds the corners by 28dp. On the 128dp icon this is about 22% of the side.
 */
private fun Modifier.iconClip(): Modifier = clip(RoundedCornerShape(28.dp))
