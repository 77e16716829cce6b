/*
 * Holds reusable button contents that each render one localized text label; typing them as
 * composable RowScope receivers lets them fill any RowScope content slot, such as a Material3
 * Button's.
 */
package com.calrelix.zandatsu.controls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.calrelix.zandatsu.R

internal val autoButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.mapper_auto))
}

internal val clearButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.mapper_clear))
}

/**
 * Unlike its neighbours, the label comes from the saves_refresh string rather than a mapper_ one,
 * so it changes whenever that string does.
 */
internal val refreshButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.saves_refresh))
}

internal val saveButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.mapper_save))
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.mapper_cancel)) }
