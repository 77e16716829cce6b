package com.calrelix.zandatsu.ui.components

/**
 * Holds a callback and a value, and invokes the callback with that value on demand.
 */
class CommonLambda8 : Function0<Any?> {

    val classId: Int
    val callback: Function1<Any?, Unit>
    val value: Any?

    constructor(classId: Int, value: Any?, callback: Function1<Any?, Unit>) {
        this.classId = classId
        this.callback = callback
        this.value = value
    }

    /** Passes the captured [value] to [callback] through the body selected by [classId]. */
    override fun invoke(): Any? {
        // classId 0 selects the value. Any other id applies it.
        return when (classId) {
            0 -> selectValue(callback, value)
            else -> applyValue(callback, value)
        }
    }
}
