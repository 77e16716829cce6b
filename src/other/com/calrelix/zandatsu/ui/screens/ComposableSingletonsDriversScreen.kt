/*
 * Holds reusable composable lambdas for drivers screen slots: button labels that pair localized
 * text with an optional leading icon, a header for a lazy list of installed drivers, and a
 * standalone delete icon. Each is stored once as a val, so callers get the same lambda instance on
 * every recomposition. The receiver type sets where each one fits: RowScope lambdas go in row-like
 * button content, and the LazyItemScope lambda goes in a lazy list item.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R

/** Shared composable slot contents for the drivers screen. */
internal object ComposableSingletonsDriversScreenKt {
   internal val useSystemDriverButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.drivers_use_system))
   }

   /**
    * The icon has a null contentDescription because the Text beside it already names the action.
    * The 6 dp spacer is wider than the 4 dp gap used by the other icon buttons here.
    */
   internal val importDriverButtonContent: @Composable RowScope.() -> Unit = {
      Icon(Icons.Filled.FileOpen, contentDescription = null)
      Spacer(Modifier.width(6.dp))
      Text(stringResource(R.string.drivers_import))
   }

   internal val installedDriversHeader: @Composable LazyItemScope.() -> Unit = {
      Text(
         stringResource(R.string.drivers_installed),
         style = MaterialTheme.typography.titleMedium
      )
   }

   /**
    * This suppresses the deprecation warning for Icons.Filled.OpenInNew. The icon is shrunk to 18
    * dp, the same size as the download button's icon.
    */
   @Suppress("DEPRECATION")
   internal val openOnGitHubButtonContent: @Composable RowScope.() -> Unit = {
      Icon(Icons.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(18.dp))
      Spacer(Modifier.width(4.dp))
      Text(stringResource(R.string.open_on_github))
   }

   internal val useDriverButtonContent: @Composable RowScope.() -> Unit = {
      Icon(Icons.Filled.CheckCircle, contentDescription = null)
      Spacer(Modifier.width(4.dp))
      Text(stringResource(R.string.drivers_use))
   }

   /**
    * This lambda has no RowScope receiver and gives the icon its own description, because no text
    * label sits next to it.
    */
   internal val deleteDriverIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
   }

   internal val downloadDriverButtonContent: @Composable RowScope.() -> Unit = {
      Icon(Icons.Filled.CloudDownload, contentDescription = null, modifier = Modifier.size(18.dp))
      Spacer(Modifier.width(4.dp))
      Text(stringResource(R.string.download))
   }
}
