/*
 * Holds fixed composable lambdas used as slot content by the launcher's dialogs, buttons and tabs.
 * Each is a property of a singleton object, created once when the object is first accessed, so
 * every caller gets the same instance. Lambdas with a RowScope receiver fit button-content slots,
 * which lay their children out in a row. Plain () -> Unit lambdas fit icon and title slots. Text
 * comes from stringResource at composition time, so it follows the current locale, and no state is
 * shared between the lambdas.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.BuildConfig
import com.calrelix.zandatsu.R

/**
 * Composable lambdas shared by the launcher's dialogs and buttons.
 */
internal object LauncherAppSingletons {
    /**
     * The RowScope receiver lets this be passed straight into a Material button's content slot.
     */
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }

    internal val updateSkipText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_skip))
    }

    /**
     * This is a literal rather than a string resource, so the label stays the same in every
     * locale.
     */
    internal val discordText: @Composable RowScope.() -> Unit = {
        Text("Discord")
    }

    internal val useSystemDriverText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.err_dialog_use_system_driver))
    }

    /**
     * The format argument is substituted into the placeholder of the whats_new_title resource, so
     * the resource must declare exactly one string placeholder.
     */
    internal val whatsNewTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.whats_new_title, BuildConfig.VERSION_NAME))
    }

    internal val laterText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.later))
    }

    /**
     * Scrollable body of the "what's new" dialog: release notes followed by known issues.
     */
    internal val whatsNewContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // heightIn caps the column at 360dp and verticalScroll lets longer text scroll inside
            // that cap. spacedBy puts a 12dp gap between the three texts, which appear in order:
            // release notes, known-issues heading, known-issues body.
            Text(
                stringResource(R.string.whats_new_text),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                stringResource(R.string.whats_new_known_title),
                style = MaterialTheme.typography.titleSmall,
            )
            // onSurfaceVariant with bodySmall makes the known issues read as secondary to the
            // release notes above.
            Text(
                stringResource(R.string.whats_new_known_text),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * With a null contentDescription, accessibility services skip the icon, so the nearby text
     * must carry the meaning.
     */
    internal val infoIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Info, contentDescription = null)
    }

    internal val gpuNoticeOkText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.gpu_notice_ok))
    }

    /**
     * The tint is read from the theme's error color, so it follows light and dark schemes.
     */
    internal val errorIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ErrorOutline,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts. Unlike the other icons it has a
     * description, since it can appear without a label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    /**
     * The 6dp spacer separates the icon from its label inside the button row.
     */
    internal val saveLogButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Save, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.err_dialog_save_log))
    }

    internal val gpuNoticeTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.gpu_notice_title))
    }

    internal val performanceButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tab_performance))
    }

    /**
     * This uses the same resource as performanceButtonText, but it is a separate instance, so each
     * one can change without affecting the other.
     */
    internal val performanceTabText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tab_performance))
    }

    internal val driversButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tab_drivers))
    }

    internal val playAgainText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.err_dialog_play_again))
    }

    internal val memoryIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Memory, contentDescription = null)
    }

    internal val driversTabText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tab_drivers))
    }

    /**
     * This shows the same string as gpuNoticeOkText.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.gpu_notice_ok))
    }
}
