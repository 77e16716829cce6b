/*
 * Pairs update info with a text string to form a two-argument composable body.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.update.UpdateInfo

class LauncherAppKtExternalSyntheticLambda21(
    val info: UpdateInfo,
    val text: String,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Id 0 renders updateInfoTextContent0 and every other id renders updateInfoTextContent1,
        // both with the same info and text.
        return when (classId) {
            0 -> updateInfoTextContent0(info, text, composer as Composer, changed as Int)
            else -> updateInfoTextContent1(info, text, composer as Composer, changed as Int)
        }
    }

}
