package com.calrelix.zandatsu.game

class MHeader(val id: String, override val label: String) : MenuItem()
class MInfo(val id: String, override val label: String, val value: String) : MenuItem()
class MToggle(
    val id: String, override val label: String,
    val value: Boolean, override val restart: Boolean, val onSet: (Boolean) -> Unit,
) : MenuItem()

class MChoice(
    val id: String, override val label: String,
    val options: List<String>, val index: Int, val onSet: (Int) -> Unit,
) : MenuItem()

// valor ajustável com esq/dir
class MStep(
    val id: String, override val label: String, val value: String,
    val onStep: (Int) -> Unit,
) : MenuItem()

class MAction(val id: String, override val label: String, val run: () -> Unit) : MenuItem()
