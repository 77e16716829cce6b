/*
 * Holds two text-only button labels for the profile picker, each built once with the object and
 * reused. The RowScope receiver fits a button's content slot, and the labels come from string
 * resources.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calrelix.zandatsu.R

/** Button contents used by the profile picker. */
object ComposableSingletonsProfilePicker {
    internal val acceptButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_accept))
    }

    internal val chooseMyselfButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_choose_myself))
    }
}
