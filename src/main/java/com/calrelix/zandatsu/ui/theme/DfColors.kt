package com.calrelix.zandatsu.ui.theme

import androidx.compose.ui.graphics.Color

object DfColors {
    /**
     * Each value is a Compose colour.
     */
    val night = Color(0xFF0A0B0D)
    val panel = Color(0xFF16181C)
    val slate = Color(0xFF2B3038)
    val sky = Color(0xFF7CC4E4)
    val crimson = Color(0xFFE3263A)
    val cream = Color(0xFFE4E7EB)
    val ember = Color(0xFFFF6A3D)
    val steel = Color(0xFF8C96A3)
    /**
     * The names below are aliases, not new colours. Orange is Ember, Yellow is Crimson, Blue is
     * Sky, BlueDeep is Slate and Navy is Night. StarRed is Yellow and so also Crimson. Changing
     * Crimson therefore also changes Yellow and StarRed.
     */
    val orange = ember
    val crimsonDeep = Color(0xFFB81D2E)
    val yellow = crimson
    val blue = sky
    val blueDeep = slate
    val navy = night
    val starRed = yellow
    val ok = Color(0xFF3FBF8F)
    val warn = Color(0xFFFFB020)
    val error = Color(0xFFFF5A4E)
}
