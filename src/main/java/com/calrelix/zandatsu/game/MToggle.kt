package com.calrelix.zandatsu.game

/**
 * Boolean row. [value] is what it reads now and [onSet] applies a new value.
 */
class MToggle(
    override val label: String,
    override val help: String?,
    val value: Boolean,
    override val restart: Boolean = false,
    val onSet: (Boolean) -> Unit
) : MenuItem() {
}
