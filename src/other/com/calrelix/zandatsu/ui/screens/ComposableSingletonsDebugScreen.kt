/*
 * Holds fixed composable lambdas for debug screen slots: two button labels for row content and an
 * info block for column content. Each reads its text from string resources when it is composed, so
 * the text follows the current locale.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calrelix.zandatsu.R

/** Shared composable slot contents for the debug screen. */
internal object ComposableSingletonsDebugScreenKt {
   internal val exportLogsButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.export_logs))
   }

   internal val gpuNoticeButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.about_gpu_notice))
   }

   /**
    * Both paragraphs use bodySmall from whichever MaterialTheme is active where this lambda is
    * composed, not where it is defined.
    */
   internal val debugInfoSectionContent: @Composable ColumnScope.() -> Unit = {
      Text(
         stringResource(R.string.debug_capture_text),
         style = MaterialTheme.typography.bodySmall
      )
      Text(
         stringResource(R.string.debug_selftest_text),
         style = MaterialTheme.typography.bodySmall
      )
   }
}
