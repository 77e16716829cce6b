package com.calrelix.zandatsu.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calrelix.zandatsu.R

@Composable
fun RowScope.TurnipOpenDriversText() {
    Text(stringResource(R.string.turnip_open_drivers))
}
