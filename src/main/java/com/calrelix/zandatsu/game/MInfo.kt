package com.calrelix.zandatsu.game

/** Read-only status line. */
class MInfo(override val label: String) : MenuItem() { }
