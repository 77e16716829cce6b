/*
 * A one-argument lambda class with two bodies. Id 0 builds the drivers lazy list from the view
 * model, flag, launcher and context, and any other id draws an icon over existing content.
 */
package com.calrelix.zandatsu.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.scale
import com.calrelix.zandatsu.ui.LauncherViewModel

class DriversScreenLambda19(val first: Any?, val flag: Boolean, val second: Any?, val third: Any?, val `$id`: Int) : Function1<Any?, Unit> {

    // `$id` selects which of the merged lambda bodies runs.
    override fun invoke(target: Any?) {
        when (this.`$id`) {
            0 -> driversScreenLazyList(this.first as LauncherViewModel, this.flag, this.second as ManagedActivityResultLauncher<*, *>, this.third as Context, target as LazyListScope)
            else -> {
                // The drawing body reads its three captured values as a visibility check, a bitmap
                // and that bitmap's color filter.
                val iconVisible = this.first as Function0<*>
                val bitmap = this.second as ImageBitmap
                val filter = this.third as BlendModeColorFilter
                val scope = target as ContentDrawScope
                // The content is drawn first, so the bitmap lands on top of it.
                scope.drawContent()
                // The check runs on every draw and must return a Boolean; when it returns false,
                // only the content is drawn.
                if (iconVisible.invoke() as Boolean) {
                    // The flag chooses between a mirrored and a plain drawing of the same bitmap.
                    if (this.flag) {
                        // Mirror horizontally around the center.
                        scope.scale(-1f, 1f) {
                            drawImage(bitmap, colorFilter = filter)
                        }
                    } else {
                        scope.drawImage(bitmap, colorFilter = filter)
                    }
                }
            }
        }
    }
}
