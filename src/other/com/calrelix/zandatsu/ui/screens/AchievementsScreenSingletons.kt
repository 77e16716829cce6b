/*
 * Provides shared composable pieces for the achievements screen: a refresh icon for a control with
 * no text label, and a filter-none row that is built as lazy-list item content.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calrelix.zandatsu.R

/**
 * This lambda has no receiver. The icon gets a content description because no visible text labels
 * it.
 */
internal val refreshIconContent: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.saves_refresh))
}

/**
 * The LazyItemScope receiver lets this be passed directly as an item's content. The
 * onSurfaceVariant colour gives the label a muted look.
 */
internal val filterNoneItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.achievements_filter_none),
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}
