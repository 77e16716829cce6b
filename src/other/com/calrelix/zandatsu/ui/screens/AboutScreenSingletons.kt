/*
 * Holds fixed composable lambdas for the About screen's buttons and notice, each typed with a
 * RowScope receiver so it can fill a row-shaped content slot such as a Material3 Button's content.
 * Keeping them as top-level vals means each label has one shared lambda instance instead of a new
 * one per call.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calrelix.zandatsu.R

/**
 * The icon has no content description because the text next to it already names the button, and
 * the 6 dp spacer keeps the icon apart from that label.
 */
internal val aboutButtonGitHub: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Code, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("GitHub")
}

/**
 * Brand names are literal strings and are never translated, while the resource-based labels below
 * resolve against the current locale during composition.
 */
internal val aboutButtonYouTube: @Composable RowScope.() -> Unit = {
    Text("YouTube")
}

internal val aboutButtonKoFi: @Composable RowScope.() -> Unit = {
    Text("Ko-fi")
}

internal val aboutNoticeGpu: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.about_gpu_notice))
}

internal val aboutButtonExportLogs: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.export_logs))
}

internal val aboutButtonDiscord: @Composable RowScope.() -> Unit = {
    Text("Discord")
}

internal val aboutButtonWhatsNew: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.about_whats_new))
}

internal val aboutTextButtonReXGlue: @Composable RowScope.() -> Unit = {
    Text("ReXGlue SDK")
}
