/*
 * Holds fixed composable content lambdas for the home screen's buttons and one icon. Each is built
 * once when the object is first accessed and is then reused wherever it is passed, such as a
 * button's content slot. Most lay out an icon with no description, a small spacer and a label, so
 * the label alone names the control for accessibility. Labels are read with stringResource during
 * composition, so they follow the current locale.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddToHomeScreen
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelix.zandatsu.R

/** Button and icon contents used by the home screen. */
object ComposableSingletonsHomeScreen {
    /**
     * The play label uses an 8 dp gap and titleMedium with 2 sp letter spacing, where the other
     * buttons use a plain 6 dp gap.
     */
    internal val playButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.play),
            style = MaterialTheme.typography.titleMedium.copy(letterSpacing = 2.sp)
        )
    }

    /**
     * softWrap false with maxLines 1 keeps the label on one line, so a label too long for the
     * button is cut off instead of wrapping and making the button taller.
     */
    internal val importIsoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Album, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.import_iso), softWrap = false, maxLines = 1)
    }

    internal val verifyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.VerifiedUser, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.verify), softWrap = false, maxLines = 1)
    }

    internal val changeIsoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Album, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.home_change_iso), softWrap = false, maxLines = 1)
    }

    internal val importFolderButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.FolderOpen, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.import_folder), softWrap = false, maxLines = 1)
    }

    internal val importDlcButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Extension, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.import_dlc), softWrap = false, maxLines = 1)
    }

    /**
     * This has no RowScope receiver and no text, so the icon carries the dlc_remove description
     * itself and screen readers still announce it.
     */
    internal val removeDlcIconContent: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.dlc_remove))
    }

    /**
     * The suppression covers deprecation warnings inside this lambda, such as the icon reference.
     * Unlike the other labels, this one has no line limit and may wrap.
     */
    @Suppress("DEPRECATION")
    internal val createShortcutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.AddToHomeScreen, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.create_shortcut))
    }
}
