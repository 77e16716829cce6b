package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R

/** Shared composable contents of the buttons, cards and dialogs on the controls screen. */
internal object ComposableSingletonsControlsScreen {

    /** Content of the FilledTonalButton that edits the touch layout. */
    val editTouchButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Edit, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.settings_touch_edit))
    }

    /** Content of the OutlinedButton that resets the controls. */
    val resetOutlinedButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.RestartAlt, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.reset))
    }

    /** Content of the SectionCard showing the controls legend. */
    val legendCardContent: @Composable ColumnScope.() -> Unit = {
        ControlsLegend()
    }

    /** Content of the FilledTonalButton that opens the mapper. */
    val openMapperButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.SportsEsports, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.mapper_open))
    }

    /** Content of the TextButton confirming a reset. */
    val resetTextButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reset))
    }

    /** Content of the TextButton that cancels a dialog. */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /** Title of the touch reset dialog. */
    val resetTouchDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_touch_reset_title))
    }

    /** Text of the touch reset dialog. */
    val resetTouchDialogText: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_touch_reset_text))
    }

    /** Label of the profile name field. */
    val profileNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.profiles_name))
    }

    /** Content of the FilledTonalButton that saves a profile. */
    val saveProfileButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profiles_save))
    }

    /** Content of the OutlinedButton that loads a profile. */
    val loadProfileButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profiles_load))
    }

    /** Content of the TextButton that deletes a profile. */
    val deleteProfileButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profiles_delete))
    }
}
