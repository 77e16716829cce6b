/*
 * Keeps five shared label lambdas, each showing one localized text label in a row-scoped slot such
 * as a button's content. Each is created once with this object and reused by every caller, which
 * passes the lambda itself and never copies its text.
 */
package com.calrelix.zandatsu.controls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calrelix.zandatsu.R

/**
 * Text-only RowScope content. Each string is resolved during composition, so labels follow the
 * current locale and configuration.
 */
internal object `ComposableSingletons$PadMapperActivityKt` {

	// Fields
	internal val refreshButtonContent  : @Composable RowScope.() -> Unit
		= {
			Text(stringResource(R.string.saves_refresh))
		}

	internal val autoButtonContent  : @Composable RowScope.() -> Unit
		= {
			Text(stringResource(R.string.mapper_auto))
		}

	internal val saveButtonContent  : @Composable RowScope.() -> Unit
		= {
			Text(stringResource(R.string.mapper_save))
		}

	internal val clearButtonContent  : @Composable RowScope.() -> Unit
		= {
			Text(stringResource(R.string.mapper_clear))
		}

	/**
	 * All fields are plain vals, so one instance per label is created when the object first loads.
	 */
	internal val cancelButtonContent  : @Composable RowScope.() -> Unit
		= {
			Text(stringResource(R.string.mapper_cancel))
		}
}
