/*
 * Turns a model and an index into a two-argument composable body that draws one screen section
 * chosen by classId. The functions come either from this package or from the screens package.
 * Every branch passes the model, the index, the Composer and the Int through unchanged, so the
 * chosen function receives exactly what was captured and supplied.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.ui.screens.aboutScreenContent
import com.calrelix.zandatsu.ui.screens.achievementsScreenContent
import com.calrelix.zandatsu.ui.screens.controlsScreenContent
import com.calrelix.zandatsu.ui.screens.debugScreenContent
import com.calrelix.zandatsu.ui.screens.driversScreenContent
import com.calrelix.zandatsu.ui.screens.homeScreenContent
import com.calrelix.zandatsu.ui.screens.homeScreenExtra
import com.calrelix.zandatsu.ui.screens.performanceScreenContent
import com.calrelix.zandatsu.ui.screens.performanceScreenExtra
import com.calrelix.zandatsu.ui.screens.profilePickerContent
import com.calrelix.zandatsu.ui.screens.settingsScreenContent

class LauncherAppKtExternalSyntheticLambda16(
    val model: LauncherViewModel,
    val index: Int,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Ids 0 to 3 call the local screenSection functions and 4 to 13 call functions from the
        // screens package; any other id, for example 14 or 99, renders settingsScreenContent.
        return when (classId) {
            // The arguments must be the Composer and an Int, and a wrong type makes the cast throw
            // before anything is drawn.
            0 -> screenSection0(model, index, composer as Composer, changed as Int)
            1 -> screenSection1(model, index, composer as Composer, changed as Int)
            2 -> screenSection2(model, index, composer as Composer, changed as Int)
            3 -> screenSection3(model, index, composer as Composer, changed as Int)
            4 -> aboutScreenContent(model, index, composer as Composer, changed as Int)
            5 -> achievementsScreenContent(model, index, composer as Composer, changed as Int)
            6 -> controlsScreenContent(model, index, composer as Composer, changed as Int)
            7 -> debugScreenContent(model, index, composer as Composer, changed as Int)
            8 -> driversScreenContent(model, index, composer as Composer, changed as Int)
            9 -> homeScreenContent(model, index, composer as Composer, changed as Int)
            // Home and performance each have two ids, 9 and 10 and then 11 and 12, and each id is
            // a separate body that receives the same arguments.
            10 -> homeScreenExtra(model, index, composer as Composer, changed as Int)
            11 -> performanceScreenContent(model, index, composer as Composer, changed as Int)
            12 -> performanceScreenExtra(model, index, composer as Composer, changed as Int)
            13 -> profilePickerContent(model, index, composer as Composer, changed as Int)
            else -> settingsScreenContent(model, index, composer as Composer, changed as Int)
        }
    }

}
