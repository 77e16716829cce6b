/*
 * Shows an error-coloured card only when the device is Adreno and RenutSupport reports a blocker
 * string; otherwise it draws nothing. renutBlockedText turns the blocker into a localized
 * headline. A recommendation line appears for a detected GPU whose support level is not
 * UNSUPPORTED. The bottom of the card is an install button when a callback is supplied, or a note
 * when it is not.
 */
package com.calrelix.zandatsu.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.RenutSupport
import com.calrelix.zandatsu.drivers.DriverRepository
import com.calrelix.zandatsu.drivers.TurnipSupport
import com.calrelix.zandatsu.ui.LauncherViewModel

@Composable
fun RowScope.TurnipOpenDriversText() {
    Text(stringResource(R.string.turnip_open_drivers))
}

/**
 * Turnip warning card.
 *
 * For Adreno with a Renut blocker: shows the blocker explanation and, for supported GPUs, a recommendation.
 * Otherwise: invisible.
 */
@Composable
fun TurnipWarning(
    vm: LauncherViewModel,
    onInstallDriver: (() -> Unit)? = null,
) {
    // The blocker is looked up again only when vm.activeDriver changes; a null result makes the
    // composable return early, so no card is emitted.
    val block = remember(vm.activeDriver) {
        if (DriverRepository.isAdreno()) RenutSupport.blocker() else null
    } ?: return
    val gpu = vm.turnipGpu

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
        border = BorderStroke(1.dp, Level.ERROR.color()),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                renutBlockedText(block),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            // An adreno value of 0 counts as no detected GPU, so the recommendation is skipped
            // both for that and for unsupported GPUs.
            if (gpu.adreno != 0 && gpu.level != TurnipSupport.Level.UNSUPPORTED) {
                Text(
                    stringResource(R.string.turnip_recommended, "Adreno ${gpu.adreno} (${gpu.gen})", TurnipSupport.recommendedForRenut(gpu)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
            // Without a callback, a text note takes the button's place instead of leaving the row
            // empty.
            if (onInstallDriver != null) {
                Button(onClick = onInstallDriver) { Text(stringResource(R.string.install_turnip_driver)) }
            } else {
                Text(
                    stringResource(R.string.turnip_drivers_later),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }
    }
}

@Composable
fun renutBlockedText(block: String): String {
    // Any blocker string containing "crash-qualcomm-a7xx" gets the fixed crash explanation; any
    // other string is inserted verbatim into the renut_block_missing message.
    val why = if (block.contains("crash-qualcomm-a7xx")) {
        stringResource(R.string.renut_block_crash)
    } else {
        stringResource(R.string.renut_block_missing, block)
    }
    // Both explanations end up wrapped in the same renut_blocked headline.
    return stringResource(R.string.renut_blocked, why)
}
