/*
 * Packs unrelated three-argument bodies behind one class, and the meaning and type of p1 to p3
 * depend entirely on classId. Most cases forward the two captures plus a layout scope, composer
 * and changed flag to composables. Case 1 handles a drag start for a DragGestureNode: it lazily
 * creates the node's event channel and listener coroutine, then queues a DragStarted event. Case 2
 * resolves a SpanStyle's font and sets a typeface span on a Spannable range.
 */
package com.calrelix.zandatsu.ui.components

import android.graphics.Typeface
import android.text.Spannable
import androidx.compose.foundation.gestures.DragEvent
import androidx.compose.foundation.gestures.DragGestureNode
import androidx.compose.foundation.gestures.`DragGestureNode$startListeningForEvents$1`
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.android.style.TypefaceSpan
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.TypefaceResult
import androidx.compose.ui.text.platform.`AndroidParagraphIntrinsics$$ExternalSyntheticLambda0`
import androidx.emoji2.text.EmojiProcessor
import com.calrelix.zandatsu.controls.ControlsEditorActivityKt
import com.calrelix.zandatsu.data.GraphicsPreset
import com.calrelix.zandatsu.ui.LauncherTab
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.screens.HomeScreenKt
import com.calrelix.zandatsu.ui.screens.MoreScreenKt
import com.calrelix.zandatsu.ui.screens.PerformanceScreenKt
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

// Shared three-argument lambda with two captured values; classId picks the body.
class CommonLambda21(val classId: Int, val firstCapture: Any?, val secondCapture: Any?) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (classId) {
            // Case 0 forwards a list and an untyped second capture to a RowScope composable.
            0 -> CommonKt.rowContent(firstCapture as List<*>, secondCapture, p1 as RowScope, p2 as Composer, (p3 as Int))
            1 -> {
                // Drag start: begin listening for drag events and emit the start point.
                val node = firstCapture as DragGestureNode
                val tracker = secondCapture as VelocityTracker
                val change = p1 as PointerInputChange
                val dragChange = p2 as PointerInputChange
                val offset = p3 as Offset
                // The node's offset is reset to zero on every drag-start attempt, even when
                // canDrag rejects the change.
                node.nodeOffset = Offset.Zero
                // If canDrag rejects the pointer change, nothing else happens: no channel, no
                // listener, no velocity sample and no event.
                if (node.canDrag.invoke(change)) {
                    if (!node.isListeningForEvents) {
                        // The channel is created once and kept on the node. Int.MAX_VALUE capacity
                        // makes it unlimited, so trySend below never fails for lack of space.
                        if (node.channel == null) {
                            node.channel = Channel(Int.MAX_VALUE)
                        }
                        // The flag is set alongside the launch, so later drag starts skip this
                        // block and reuse the one listener coroutine.
                        node.isListeningForEvents = true
                        node.coroutineScope.launch(
                            block = `DragGestureNode$startListeningForEvents$1`(node, null) as suspend CoroutineScope.() -> Unit
                        )
                    }
                    // Feeds the accepted change into the velocity tracker at zero offset, giving
                    // later velocity calculations a starting sample.
                    tracker.addPointerInputChange(change, Offset.Zero)
                    // The start point is the drag change's position minus the supplied offset. For
                    // example, position (120, 80) with offset (20, 5) gives (100, 75).
                    val startPoint = dragChange.position - offset
                    val channel = node.channel
                    // channel is read into a local and null-checked. trySend's result is ignored,
                    // so a closed channel drops the event without error.
                    if (channel != null) {
                        channel.trySend(DragEvent.DragStarted(startPoint))
                    }
                }
                Unit
            }
            2 -> {
                // Resolves the span's typeface and applies it over [start, end).
                val spannable = firstCapture as Spannable
                val lambda = secondCapture as `AndroidParagraphIntrinsics$$ExternalSyntheticLambda0`
                val style = p1 as SpanStyle
                val start = p2 as Int
                val end = p3 as Int
                // fontFamily may be null and is passed on as-is. A missing weight, style or
                // synthesis falls back to Normal, Normal and All respectively.
                val fontFamily = style.fontFamily
                val weight = style.fontWeight ?: FontWeight.Normal
                val fontStyle = style.fontStyle ?: FontStyle.Normal
                val fontSynthesis = style.fontSynthesis ?: FontSynthesis.All
                val intrinsics = lambda.`f$0`
                // The resolver is cast to FontFamilyResolverImpl, so any other resolver
                // implementation throws ClassCastException here.
                val result = (intrinsics.fontFamilyResolver as FontFamilyResolverImpl)
                    .resolve(fontFamily, weight, fontStyle, fontSynthesis)
                val typeface: Typeface
                // An immutable result supplies the typeface directly from its value. Any other
                // result takes the branch below, which also replaces intrinsics.resolvedTypefaces.
                if (result !is TypefaceResult.Immutable) {
                    val resolvedTypefaces = EmojiProcessor(result, intrinsics.resolvedTypefaces)
                    intrinsics.resolvedTypefaces = resolvedTypefaces
                    typeface = resolvedTypefaces.mGlyphChecker as Typeface
                } else {
                    typeface = result.value as Typeface
                }
                // start and end come straight from p2 and p3 without checks, and setSpan throws if
                // they fall outside the spannable's bounds.
                spannable.setSpan(TypefaceSpan(0, typeface), start, end, 33)
                Unit
            }
            // Cases 3 to 6 forward to screen composables. Each expects its own scope type in p1, a
            // Composer in p2 and an Int in p3.
            3 -> ControlsEditorActivityKt.flowRowContent(firstCapture as Set<*>, secondCapture as Function1<*, *>, p1 as FlowRowScope, p2 as Composer, (p3 as Int))
            4 -> HomeScreenKt.boxContent(firstCapture as LauncherViewModel, secondCapture as Function1<*, *>, p1 as BoxWithConstraintsScope, p2 as Composer, (p3 as Int))
            // Case 5 takes a LauncherTab and a String. Every classId above 5 goes to
            // PerformanceScreenKt with a map and a GraphicsPreset.
            5 -> MoreScreenKt.columnContent(firstCapture as LauncherTab, secondCapture as String, p1 as ColumnScope, p2 as Composer, (p3 as Int))
            else -> PerformanceScreenKt.rowPresetContent(firstCapture as Map<*, *>, secondCapture as GraphicsPreset, p1 as RowScope, p2 as Composer, (p3 as Int))
        }
    }
}
