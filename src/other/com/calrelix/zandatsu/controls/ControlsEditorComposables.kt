/*
 * Provides shared composable icons, labels and button contents for a controls editor, each taking
 * its text or accessibility description from string resources so it follows the device locale. The
 * RowScope-typed values pair an icon with text for button slots, while the parameterless ones suit
 * any slot taking a plain composable.
 */
package com.calrelix.zandatsu.controls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.calrelix.zandatsu.R

/**
 * The tint is fixed white, not taken from the theme, so the icon stays visible only on backgrounds
 * that contrast with white.
 */
internal val cancelIcon = @Composable {
  Icon(
    imageVector = Icons.Filled.Close,
    contentDescription = stringResource(R.string.cancel),
    tint = Color.White,
  )
}

internal val comboLabel = @Composable {
  Text(stringResource(R.string.editor_combo))
}

internal val sequenceLabel = @Composable {
  Text(stringResource(R.string.editor_sequence))
}

internal val newMacroTitle = @Composable {
  Text(stringResource(R.string.editor_new_macro))
}

/**
 * The icon's description is null because the adjacent text already names the action for
 * accessibility services.
 */
internal val addButtonContent: @Composable RowScope.() -> Unit = {
  Icon(Icons.Filled.Add, null)
  Text(stringResource(R.string.editor_add))
}

internal val addStepButtonContent: @Composable RowScope.() -> Unit = {
  Icon(Icons.Filled.Add, null)
  Text(stringResource(R.string.editor_add_step))
}

internal val deleteControlIcon = @Composable {
  Icon(Icons.Filled.Delete, stringResource(R.string.delete))
}

/**
 * Uses the same icon and description as deleteControlIcon but is a separate value, so changing one
 * leaves the other as it is.
 */
internal val deleteStepIcon = @Composable {
  Icon(Icons.Filled.Delete, stringResource(R.string.delete))
}

internal val hideIcon = @Composable {
  Icon(Icons.Filled.VisibilityOff, stringResource(R.string.editor_hide))
}

internal val resetButtonContent: @Composable RowScope.() -> Unit = {
  Icon(Icons.Filled.RestartAlt, null)
  Text(stringResource(R.string.reset))
}
