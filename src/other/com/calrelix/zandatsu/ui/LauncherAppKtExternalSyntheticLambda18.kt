/*
 * Packs several unrelated two-argument callbacks into one class. Three untyped captured values are
 * cast according to classId, while p1 and p2 carry the arguments of the call itself. The branches
 * include composable bodies, a drag handler that tracks on-screen movement of the node and
 * forwards the drag delta, and a nested-scroll step that passes on the part not yet consumed and
 * records what was used. The captured values must match the types that the chosen branch casts to,
 * or the call throws.
 */
package com.calrelix.zandatsu.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.DragEvent
import androidx.compose.foundation.gestures.DragGestureNode
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.node.HitTestResultKt
import com.calrelix.zandatsu.data.GpuSuggestion
import com.calrelix.zandatsu.ui.components.labelledContent
import com.calrelix.zandatsu.ui.screens.driversScreenLauncherContent
import com.calrelix.zandatsu.ui.screens.profilePickerSuggestion
import com.calrelix.zandatsu.update.UpdateInfo
import kotlin.jvm.internal.Ref

// Several lambdas share this class; classId selects the body to run.
class LauncherAppKtExternalSyntheticLambda18(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * This constructor takes typed arguments but does not keep flags; the object stores only
     * modifier, second, impl and classId.
     */
    constructor(modifier: Modifier, second: Any?, impl: ComposableLambdaImpl, flags: Int, classId: Int) : this(
        modifier,
        second,
        impl,
        classId,
    )

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            // Id 0 draws the update banner row from the model, the context and the update info.
            0 -> updateBannerRow(
                first as LauncherViewModel,
                second as Context,
                third as UpdateInfo,
                p1 as Composer,
                p2 as Int,
            )
            1 -> {
                val node = first as DragGestureNode
                val ref = second as Ref.LongRef
                val tracker = third as VelocityTracker
                val change = p1 as PointerInputChange
                val offset = p2 as Offset
                // Maps the node's local origin to screen coordinates, so comparing it with the
                // value kept in ref from the previous event shows whether the node itself moved.
                val localToScreen = HitTestResultKt.requireLayoutCoordinates(node).localToScreen_MK_Hz9U(0L)
                // When the origin moved, the difference is added to nodeOffset; for example, an
                // origin at (10,20) before and at (10,50) now adds (0,30).
                if (!Offset.equals_impl0(localToScreen, ref.element)) {
                    val moved = Offset.minus_MK_Hz9U(localToScreen, ref.element)
                    node.nodeOffset = Offset.plus_MK_Hz9U(node.nodeOffset, moved)
                }
                // The new origin is always stored, even when nothing moved, so the next event
                // compares against the latest position.
                ref.element = localToScreen
                // The pointer change reaches the velocity tracker together with the accumulated
                // nodeOffset, which includes every earlier shift of the node.
                RectKt.addPointerInputChange_0AR0LA0(tracker, change, node.nodeOffset)
                val channel = node.channel
                // With no channel the drag delta is not sent; otherwise it is offered without
                // waiting, wrapped as a DragDelta of the raw offset value.
                if (channel != null) {
                    channel.trySend_JP2dKIU(DragEvent.DragDelta(offset.packedValue))
                }
                Unit
            }
            2 -> {
                val ref = first as Ref.FloatRef
                val logic = second as ScrollingLogic
                val scope = third as `ScrollingLogic$nestedScrollScope$1`
                val floatValue = p1 as Float
                // ref holds the total already consumed, so floatValue minus it is the new part; a
                // value of 30 after 20 consumed gives a delta of 10, which is reversed if needed
                // and turned into an offset.
                val delta = logic.toOffset_tuRUvjQ(logic.reverseIfNeeded(floatValue - ref.element))
                val outerLogic = scope.`this$0`
                // The outer logic scrolls by that delta with source 1, and the result is converted
                // back to a float and reversed again so that it matches the direction of the
                // input.
                val consumed = logic.reverseIfNeeded(
                    logic.toFloat_k_4lQ0M(outerLogic.performScroll_3eAAhYA(outerLogic.outerStateScope, delta, 1)),
                )
                // Adding what was consumed keeps the next call's delta relative; if only 4 of the
                // 10 were consumed, ref goes from 20 to 24.
                ref.element += consumed
                Unit
            }
            3 -> {
                val composer = p1 as Composer
                // Id 3 draws a BoxWithConstraints from the captured modifier, alignment and
                // content; it ignores p2 and passes fixed changed flags.
                SpacerKt.BoxWithConstraints(
                    first as Modifier,
                    second as Alignment,
                    third as ComposableLambdaImpl,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(3079),
                )
                Unit
            }
            4 -> {
                val composer = p1 as Composer
                // Like id 3, id 4 ignores p2 and passes fixed flags, here to the text field root
                // box.
                BasicTextKt.CoreTextFieldRootBox(
                    first as Modifier,
                    second as TextFieldSelectionManager,
                    third as ComposableLambdaImpl,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(385),
                )
                Unit
            }
            // Id 5 passes second and third on without casting them.
            5 -> labelledContent(first as String, second, third, p1 as Composer, p2 as Int)
            // Id 6 draws the drivers launcher content, and any id above 6 or below 0 draws the
            // profile picker suggestion.
            6 -> driversScreenLauncherContent(
                first as LauncherViewModel,
                second as String,
                third as ManagedActivityResultLauncher<*, *>,
                p1 as Composer,
                p2 as Int,
            )
            else -> profilePickerSuggestion(
                first as LauncherViewModel,
                second as GpuSuggestion.Suggestion,
                third as MutableState<*>,
                p1 as Composer,
                p2 as Int,
            )
        }
    }

}
