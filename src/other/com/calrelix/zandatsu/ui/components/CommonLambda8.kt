package com.calrelix.zandatsu.ui.components

/**
 * Holds a callback and a value, and invokes the callback with that value on demand.
 */
class CommonLambda8 : Function0<Any?> {

    val classId: Int
    val f0: Function1<Any?, Unit>
    val f1: Any?

    constructor(classId: Int, f1: Any?, f0: Function1<Any?, Unit>) {
        this.classId = classId
        this.f0 = f0
        this.f1 = f1
    }

    /** Passes the captured [f1] to the callback [f0] through the body selected by [classId]. */
    override fun invoke(): Any? {
        // classId 0 selects the value. Any other id applies it.
        return when (classId) {
            0 -> selectValue(f0, f1)
            else -> applyValue(f0, f1)
        }
    }
}
