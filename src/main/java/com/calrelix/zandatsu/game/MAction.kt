package com.calrelix.zandatsu.game

/**
 * Action row. [actionText] is the button label; [run] is invoked when it is activated.
 */
class MAction(override val label: String, override val help: String?, val actionText: String, val danger: Boolean = false, val run: () -> Unit) : MenuItem() { }
