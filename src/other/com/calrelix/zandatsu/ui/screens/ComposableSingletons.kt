/*
 * Supplies ready-made composable lambdas for button labels and one dialog title, grouped by the
 * screen section that shows them. Each lambda is a property of a Kotlin object, so it is built
 * once and the same instance is reused on every access. The text comes from stringResource when
 * the lambda is composed, so it follows the current configuration.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calrelix.zandatsu.R

internal object ComposableSingletons {

    object SaveManagerSectionContent {
        val saveFolder: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.saves_folder))
        }

        val saveExport: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.saves_export))
        }

        val restoreLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.saves_restore))
        }

        /**
         * Shows the same string as restoreLabel but is a separate lambda instance.
         */
        val restoreLabelOther: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.saves_restore))
        }

        val cancelLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.cancel))
        }

        /**
         * Has no RowScope receiver, so it can fill slots that are not inside a Row.
         */
        val restoreTitle: @Composable () -> Unit = {
            Text(stringResource(R.string.saves_restore_title))
        }
    }

    object SettingsScreenContent {
        /**
         * The icon has a null contentDescription because the text beside it names the action, and
         * the 6.dp spacer separates the two.
         */
        val exportLogsButtonContent: @Composable RowScope.() -> Unit = {
            Icon(imageVector = Icons.Filled.Download, contentDescription = null)
            Spacer(modifier = Modifier.width(6.dp))
            Text(stringResource(R.string.export_logs))
        }

        val saveLogButtonContent: @Composable RowScope.() -> Unit = {
            Icon(imageVector = Icons.Filled.Save, contentDescription = null)
            Spacer(modifier = Modifier.width(6.dp))
            Text(stringResource(R.string.err_dialog_save_log))
        }
    }
}
