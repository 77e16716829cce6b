/*
 * Packs an Int and four captured values into one two-argument function shared by four unrelated
 * callbacks. The first constructor always selects branch 0, while the second takes the branch
 * number from its caller. invoke casts f$1 to f$4 back to the types its branch expects and
 * forwards them, with the Int in f$0, to a target. Branch 1 is the exception: it calls the
 * captured composable content directly.
 */
package com.calrelix.zandatsu.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.text.contextmenu.provider.`BasicTextContextMenuProvider$SessionImpl`
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import com.calrelix.zandatsu.controls.ControlElement
import com.calrelix.zandatsu.controls.ControlsEditorActivityKt
import com.calrelix.zandatsu.data.CrashReport
import com.calrelix.zandatsu.ui.screens.HomeScreenKt

// $r8$classId selects which captured lambda body this instance forwards to.
class `LauncherAppKt$$ExternalSyntheticLambda5` : Function2<Any?, Any?, Any?> {
    /**
     * The first constructor sets 0, and the second supplies 1, 2 or other values. Any number other
     * than 0, 1 or 2 reaches the HomeScreenKt branch.
     */
    @JvmField val `$r8$classId`: Int
    /**
     * Where this Int goes depends on the branch. It is forwarded first in branch 0 and fifth in
     * branch 2 and the last branch, and branch 1 turns it into flags instead.
     */
    @JvmField val `f$0`: Int
    /**
     * f$1 to f$4 are typed Any? because each branch reads them as different types.
     */
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?
    @JvmField val `f$3`: Any?
    @JvmField val `f$4`: Any?

    constructor(
        argument: Int,
        report: CrashReport?,
        model: LauncherViewModel?,
        launcher: ManagedActivityResultLauncher<*, *>?,
        context: Context?
    ) {
        // This is fixed to 0 so these captures line up with the casts in the LauncherAppKt branch.
        `$r8$classId` = 0
        `f$0` = argument
        `f$1` = report
        `f$2` = model
        `f$3` = launcher
        `f$4` = context
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val report = `f$1` as CrashReport?
                val model = `f$2` as LauncherViewModel?
                val launcher = `f$3` as ManagedActivityResultLauncher<*, *>?
                val context = `f$4` as Context?
                val composer = p1 as Composer?
                val changed = p2 as Int
                // The Int is passed ahead of the report, model, launcher and context, then the
                // composer and flags follow.
                return LauncherAppKt.`$r8$lambda$pQlpbTo80IkQAhLOhGKa4Ai6pRA`(
                    `f$0`, report, model, launcher, context, composer, changed
                )
            }
            // Branch 1 does not read p2, and it needs a non-null composer and content; a null in
            // f$1 or p1 fails the cast.
            1 -> {
                val content = `f$1` as ComposableLambdaImpl
                val session = `f$2` as `BasicTextContextMenuProvider$SessionImpl`?
                val composer = p1 as Composer
                // The flags are rebuilt from the captured Int rather than from p2, with the low
                // bit forced on. For example, if updateChangedFlags returned 6, changed would be
                // 7.
                val changed = AnchoredGroupPath.updateChangedFlags(`f$0`) or 1
                // f$3 and f$4 are passed through without a cast as the content's second and third
                // arguments.
                content.invoke(session, `f$3`, `f$4`, composer, changed)
                return Unit
            }
            2 -> {
                // The captured Int follows the element and the three functions, so the target
                // receives it just before the composer.
                val element = `f$1` as ControlElement?
                val function = `f$2` as Function1<*, *>?
                val firstAction = `f$3` as Function0<*>?
                val secondAction = `f$4` as Function0<*>?
                val composer = p1 as Composer?
                val changed = p2 as Int
                return ControlsEditorActivityKt.`$r8$lambda$OTnZYfo6oRXeFe5ScH1kOHdqAFo`(
                    element, function, firstAction, secondAction, `f$0`, composer, changed
                )
            }
            else -> {
                // The texts, modifier and function come first here, then the captured Int.
                val firstText = `f$1` as String?
                val secondText = `f$2` as String?
                val modifier = `f$3` as Modifier?
                val function = `f$4` as Function0<*>?
                val composer = p1 as Composer?
                val changed = p2 as Int
                return HomeScreenKt.`$r8$lambda$pVXw46jBdVJCZqmaUuUu7F7g0V4`(
                    firstText, secondText, modifier, function, `f$0`, composer, changed
                )
            }
        }
    }

    constructor(
        captured1: Any?,
        captured2: Any?,
        captured3: Any?,
        captured4: Any?,
        argument: Int,
        classId: Int
    ) {
        // Nothing here checks the branch number against the casts in invoke, so the caller must
        // supply one that matches the captures.
        `$r8$classId` = classId
        `f$1` = captured1
        `f$2` = captured2
        `f$3` = captured3
        `f$4` = captured4
        `f$0` = argument
    }
}
