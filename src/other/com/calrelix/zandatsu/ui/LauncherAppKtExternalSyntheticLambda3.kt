/*
 * Packs four captured values and a branch number into one two-argument function object, so a
 * single class can serve several different callbacks. A caller builds it through one of two
 * constructors and later calls invoke with a composer and a changed-flags value. invoke then uses
 * the stored branch number to cast the captured values back to the types that branch expects, and
 * forwards them to one target.
 */
package com.calrelix.zandatsu.ui

import android.content.Context
import androidx.compose.foundation.lazy.`LazyListKt$rememberLazyListMeasurePolicy$1$1`
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.calrelix.zandatsu.controls.ControlElement
import com.calrelix.zandatsu.controls.ControlsEditorActivityKt
import com.calrelix.zandatsu.data.CrashReport
import com.calrelix.zandatsu.ui.screens.ProfilePickerKt

// $r8$classId selects which captured lambda body this instance forwards to.
class `LauncherAppKt$$ExternalSyntheticLambda3` : Function2<Any?, Any?, Any?> {
    /**
     * This is fixed at construction. 0, 1 and 2 each pick their own branch, and any other value,
     * such as 3 or -1, falls to the ProfilePickerKt branch.
     */
    @JvmField val `$r8$classId`: Int
    /**
     * The four captured slots are typed Any? because each branch reads them as different types. A
     * slot holding the wrong type for its branch throws ClassCastException in invoke.
     */
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?
    @JvmField val `f$3`: Any?

    constructor(captured0: Any?, captured1: Any?, captured2: Any?, captured3: Any?, classId: Int) {
        // This constructor accepts any branch number, so the caller must pair it with captures
        // that match that branch's casts.
        `$r8$classId` = classId
        `f$0` = captured0
        `f$1` = captured1
        `f$2` = captured2
        `f$3` = captured3
    }

    /**
     * Every branch reads p1 as the composer. Branches 0, 2 and the last pass p2 on as a nullable
     * Int, while branch 1 does not read p2.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (`$r8$classId`) {
            0 -> return LauncherAppKt.`$r8$lambda$dPjgjf_DyLMkzdstclXZlvEHa80`(
                `f$0` as CrashReport?, `f$1` as LauncherViewModel?,
                `f$2` as Function1<*, *>?, `f$3` as Context?, p1 as Composer?, p2 as Int?
            )
            1 -> {
                // The function, modifier and measure policy are cast to non-null types, so a null
                // in any of those slots fails before LazyLayout is called.
                val function = `f$0` as Function0<*>
                val modifier = `f$1` as Modifier
                val state = `f$2` as LazyLayoutPrefetchState?
                val measurePolicy = `f$3` as `LazyListKt$rememberLazyListMeasurePolicy$1$1`
                val composer = p1 as Composer
                // The changed value is derived from the constant 1 rather than from p2, and this
                // branch returns Unit itself instead of a target's result.
                LazyLayoutKt.LazyLayout(
                    function, modifier, state, measurePolicy, composer,
                    AnchoredGroupPath.updateChangedFlags(1)
                )
                return Unit
            }
            2 -> return ControlsEditorActivityKt.`$r8$lambda$TQVlcFMD4qW9DsSr5VE0QhilyZ4`(
                `f$0` as ControlElement?, `f$1` as MutableState<*>?, `f$2` as MutableState<*>?,
                `f$3` as MutableState<*>?, p1 as Composer?, p2 as Int?
            )
            else -> return ProfilePickerKt.`$r8$lambda$9GwHBI7DBYMUCISIMYlIJUM41iw`(
                `f$0` as ColorScheme?, `f$1` as String?, `f$2` as String?, `f$3` as String?,
                p1 as Composer?, p2 as Int?
            )
        }
    }

    constructor(
        function: Function0<*>?,
        modifier: Modifier?,
        state: LazyLayoutPrefetchState?,
        measurePolicy: `LazyListKt$rememberLazyListMeasurePolicy$1$1`?,
        classId: Int
    ) {
        // This constructor always selects branch 1, the LazyLayout branch, whose casts match the
        // four parameter types it takes.
        `$r8$classId` = 1
        `f$0` = function
        `f$1` = modifier
        `f$2` = state
        `f$3` = measurePolicy
    }
}
