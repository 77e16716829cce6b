package com.calrelix.zandatsu.game

/** Section header. */
class MHeader(override val label: String) : MenuItem() { }
