/*
 * Adapts two scoped composables, a menu content box and a performance screen, to the
 * three-argument function shape that a layout calls with its scope. Six captured values are held
 * untyped. Each public constructor fixes classId and the order in which they are stored, and
 * invoke casts them back in that order.
 */
package com.calrelix.zandatsu.game

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.data.GraphicsPreset
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.screens.performanceScreenContent

/**
 * Because this constructor is private, it is reachable only through the two typed constructors
 * below, so classId always matches the stored types.
 */
class AndroidMenuLambda6 private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?
) : Function3<Any, Composer, Int, Any?> {

    constructor(
        preset: GraphicsPreset,
        labels: Map<GraphicsPreset, String>,
        selected: GraphicsPreset,
        model: LauncherViewModel,
        ranges: Map<GraphicsPreset, *>,
        descriptions: Map<GraphicsPreset, String>
    ) : this(1, preset, labels, selected, model, ranges, descriptions)

    constructor(
        controller: MenuController,
        visibility: MutableTransitionState<Boolean>,
        scheme: ColorScheme,
        items: List<MenuItem>,
        listState: LazyListState,
        rows: List<MenuItem>
    ) : this(0, controller, visibility, scheme, items, listState, rows)

    /**
     * The scope arrives as Any and is cast per branch: classId 0 needs a BoxWithConstraintsScope
     * and classId 1 a ColumnScope, otherwise a ClassCastException is thrown.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any, composer: Composer, changed: Int): Any? = when (classId) {
        0 -> menuContentBox(
            first as MenuController,
            second as MutableTransitionState<Boolean>,
            third as ColorScheme,
            fourth as List<MenuItem>,
            fifth as LazyListState,
            sixth as List<MenuItem>,
            scope as BoxWithConstraintsScope,
            composer,
            changed
        )
        else -> performanceScreenContent(
            first as GraphicsPreset,
            second as Map<GraphicsPreset, String>,
            third as GraphicsPreset,
            fourth as LauncherViewModel,
            fifth as Map<GraphicsPreset, *>,
            sixth as Map<GraphicsPreset, String>,
            scope as ColumnScope,
            composer,
            changed
        )
    }
}
