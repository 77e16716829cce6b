/*
 * Draws a fixed-size 18 dp filled check mark with no content description, so accessibility
 * services skip it.
 */
package com.calrelix.zandatsu.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CheckIcon() {
    Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp))
}
