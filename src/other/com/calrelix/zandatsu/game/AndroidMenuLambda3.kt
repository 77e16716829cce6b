/*
 * Defers one of three lookups that pair a held object with an int: a menu row label, a line index
 * for a text offset, or a profile picker row, chosen by classId.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.calrelix.zandatsu.game

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.GapBuffer
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.screens.profilePickerRow

class AndroidMenuLambda3(
    private val value: Int,
    private val classId: Int,
    private val first: Any?
) : Function0<Any?> {

    override fun invoke(): Any? = when (classId) {
        0 -> menuRowLabel(first as MenuController, value)
        1 -> ((first as GapBuffer).buffer as TextLayoutResult).multiParagraph.getLineForOffset(value)
        else -> profilePickerRow(first as LauncherViewModel, value)
    }
}
