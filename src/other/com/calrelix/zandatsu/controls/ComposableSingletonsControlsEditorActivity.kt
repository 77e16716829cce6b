/*
 * Supplies fixed composable content for the controls editor: icons, labels and button bodies. Each
 * lambda is created once as a field of this object and reused wherever it is passed. Strings are
 * looked up with stringResource each time a lambda composes, so the text follows the current
 * locale.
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

internal object `ComposableSingletons$ControlsEditorActivityKt` {

	// Fields
	internal val cancelIcon  : @Composable () -> Unit
		= {
			Icon(Icons.Filled.Close, stringResource(R.string.cancel), tint = Color.White)
		}

	/**
	 * The RowScope receiver means this can only be placed in a row-scoped slot, such as button
	 * content. The icon has no content description because the text beside it already names the
	 * action.
	 */
	internal val addButtonContent  : @Composable RowScope.() -> Unit
		= {
			Icon(Icons.Filled.Add, null)
			Text(stringResource(R.string.editor_add))
		}

	internal val resetButtonContent  : @Composable RowScope.() -> Unit
		= {
			Icon(Icons.Filled.RestartAlt, null)
			Text(stringResource(R.string.reset))
		}

	internal val newMacroTitle  : @Composable () -> Unit
		= {
			Text(stringResource(R.string.editor_new_macro))
		}

	/**
	 * This icon stands alone, so it carries its own content description for accessibility.
	 */
	internal val hideIcon  : @Composable () -> Unit
		= {
			Icon(Icons.Filled.VisibilityOff, stringResource(R.string.editor_hide))
		}

	internal val deleteControlIcon  : @Composable () -> Unit
		= {
			Icon(Icons.Filled.Delete, stringResource(R.string.delete))
		}

	internal val comboLabel  : @Composable () -> Unit
		= {
			Text(stringResource(R.string.editor_combo))
		}

	internal val sequenceLabel  : @Composable () -> Unit
		= {
			Text(stringResource(R.string.editor_sequence))
		}

	/**
	 * This has the same content as deleteControlIcon but is a separate instance.
	 */
	internal val deleteStepIcon  : @Composable () -> Unit
		= {
			Icon(Icons.Filled.Delete, stringResource(R.string.delete))
		}

	internal val addStepButtonContent  : @Composable RowScope.() -> Unit
		= {
			Icon(Icons.Filled.Add, null)
			Text(stringResource(R.string.editor_add_step))
		}
}
