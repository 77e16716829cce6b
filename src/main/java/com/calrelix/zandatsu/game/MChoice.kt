package com.calrelix.zandatsu.game

/**
 * Choice over a list of labels.
 *
 * [options] is the displayed list and [index] the selected slot; [onSet] receives a new slot.
 */
class MChoice(override val label: String, override val help: String?, val options: List<String>, val index: Int, override val restart: Boolean = false, val onSet: (Int) -> Unit) : MenuItem() { }
