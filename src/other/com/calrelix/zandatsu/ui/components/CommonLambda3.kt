/*
 * One Function3 implementation serves several unrelated bodies, chosen by an integer classId, each
 * casting the captured f0 and the arguments it needs to the types that body expects. The cases
 * cover a text-field minimum-size measure step, composable content for several screens and a flow
 * row, setting a text-field selection from semantics, a long-press drag start, a mutex unlock,
 * forwarding a Throwable to a handler, and a semaphore release. Callers must pair each id with the
 * matching captured object and argument types, or a cast in invoke throws ClassCastException.
 */
package com.calrelix.zandatsu.ui.components

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.`LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.TextFieldSize
import androidx.compose.foundation.text.input.internal.CoreTextFieldSemanticsModifierNode
import androidx.compose.runtime.Composer
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Constraints
import com.calrelix.zandatsu.controls.PadMapperActivity
import com.calrelix.zandatsu.ui.screens.aboutContent
import com.calrelix.zandatsu.ui.screens.controlsContent
import com.calrelix.zandatsu.ui.screens.homeContent
import kotlinx.coroutines.sync.MutexImpl
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl
import kotlin.collections.emptyMap
import kotlin.ranges.coerceIn

class CommonLambda3 : Function3<Any?, Any?, Any?, Any?> {

    /**
     * f0 is the single captured object, whose real type depends on classId.
     */
    val f0: Any?
    val classId: Int

    constructor(classId: Int, captured: Any?) {
        this.classId = classId
        this.f0 = captured
    }

    /**
     * This constructor fixes classId 9, the mutex-unlock body, and captures the mutex; the owner
     * argument is not stored.
     */
    constructor(mutexImpl: MutexImpl, owner: MutexImpl.CancellableContinuationWithOwner) : this(9, mutexImpl)

    /** Runs the lambda body selected by [classId] with the captured [f0]. */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (classId) {
            2 -> {
                val textFieldSize = f0 as TextFieldSize
                val measureScope = p1 as MeasureScope
                val measurable = p2 as Measurable
                val constraints = p3 as Constraints
                // coerceIn clamps the stored minimum size into the incoming bounds, e.g. a minSize
                // width of 50.7 becomes 50, then 80 when constraints allow 80..400.
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = textFieldSize.minSize.width.toInt().coerceIn(constraints.minWidth, constraints.maxWidth),
                        minHeight = textFieldSize.minSize.height.toInt().coerceIn(constraints.minHeight, constraints.maxHeight)
                    )
                )
                // The layout takes the child's measured size and puts the child at the origin.
                measureScope.layout(placeable.width, placeable.height, emptyMap()) {
                    placeable.placeRelative(0, 0)
                }
            }
            // Composable bodies pass the Composer and the int in p2 and p3 straight through to the
            // content function, with p1 as the receiver scope.
            4 -> PadMapperActivity.padMapperContent(
                f0 as PadMapperActivity,
                p1 as FlowRowScope,
                p2 as Composer,
                p3 as Int,
            )
            7 -> homeContent(
                f0 as String,
                p1 as ColumnScope,
                p2 as Composer,
                p3 as Int,
            )
            6 -> controlsContent(
                f0 as Array<String>,
                p1 as BoxWithConstraintsScope,
                p2 as Composer,
                p3 as Int,
            )
            5 -> aboutContent(
                f0 as Context,
                p1 as ColumnScope,
                p2 as Composer,
                p3 as Int,
            )
            // p1 and p2 are the selection ends; p3 says whether they are already in original-text
            // coordinates, and if not, both are mapped back through offsetMapping.
            3 -> {
                val node = f0 as CoreTextFieldSemanticsModifierNode
                var start = p1 as Int
                var end = p2 as Int
                val relativeToOriginalText = p3 as Boolean
                if (!relativeToOriginalText) {
                    start = node.offsetMapping.transformedToOriginal(start)
                }
                if (!relativeToOriginalText) {
                    end = node.offsetMapping.transformedToOriginal(end)
                }
                // True is returned only when the node is enabled, the requested range differs from
                // the current selection and both ends lie in [0, text length].
                var selectionChanged = false
                if (node.enabled) {
                    val selection = node.value.selection
                    if (start != selection.start || end != selection.end) {
                        // Example: for text length 5 and a range of 2 to 7, the bounds check
                        // fails, so the toolbar is hidden, handles are cleared and false is
                        // returned.
                        if (minOf(start, end) >= 0 && maxOf(start, end) <= node.value.annotatedString.text.length) {
                            // A non-collapsed range in transformed coordinates enters selection
                            // mode; every other accepted range hides the toolbar and clears the
                            // handles before the value changes.
                            if (!relativeToOriginalText && start != end) {
                                node.manager.enterSelectionMode(true)
                            } else {
                                val manager = node.manager
                                manager.updateFloatingToolbar(false)
                                manager.setHandleState(HandleState.None)
                            }
                            // The new value keeps the text, replaces the selection and sets the
                            // composition to null.
                            node.state.onValueChange.invoke(
                                TextFieldValue(node.value.annotatedString, TextRange(start, end), null)
                            )
                            selectionChanged = true
                        } else {
                            val manager = node.manager
                            manager.updateFloatingToolbar(false)
                            manager.setHandleState(HandleState.None)
                        }
                    }
                }
                selectionChanged
            }
            // The captured composable lambda is handed to flowRowContent as the row's content.
            0 -> flowRowContent(
                f0 as Function2<Composer, Int, Unit>,
                p1 as FlowRowScope,
                p2 as Composer,
                p3 as Int,
            )
            1 -> {
                // Only p2 is read: the drag change's position is passed to onStart on the captured
                // lambda's f$0, and p1 and p3 are ignored.
                val longPressLambda = f0 as `LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
                val dragChange = p2 as PointerInputChange
                longPressLambda.`f$0`.onStart(dragChange.position)
                Unit
            }
            // All three arguments are ignored; the captured mutex comes from the secondary
            // constructor.
            9 -> {
                val mutexImpl = f0 as MutexImpl
                // Clears the owner before releasing the lock.
                MutexImpl.`owner$volatile$FU`.set(mutexImpl, null)
                mutexImpl.unlock(null)
                Unit
            }
            // p1 is forwarded to the captured handler as a Throwable; p2 and p3 are unused.
            8 -> {
                val handler = f0 as (Throwable) -> Unit
                handler.invoke(p1 as Throwable)
                Unit
            }
            else -> {
                // Any classId outside 0..9 lands here and releases the captured
                // SemaphoreAndMutexImpl.
                val semaphoreAndMutexImpl = f0 as SemaphoreAndMutexImpl
                semaphoreAndMutexImpl.release()
                Unit
            }
        }
    }
}
