package com.calrelix.zandatsu.game

/** Stepped row: [text] shows the current value and [onStep] changes it. */
class MStep(override val label: String, override val help: String?, val text: String, val onStep: (Int) -> Unit) : MenuItem() {
}
