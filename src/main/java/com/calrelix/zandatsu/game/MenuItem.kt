package com.calrelix.zandatsu.game

// Itens de um menu controller-first (cima/baixo · esq/dir · A confirma · B volta ·
// L1/R1 troca de aba); cabeçalhos e infos não são selecionáveis. A navegação
// genérica mora no [MenuController].
sealed class MenuItem {
    open val help: String? = null
    /**
     * Only MToggle overrides restart, so every other item keeps false.
     */
    open val restart: Boolean = false
    abstract val label: String

    /**
     * This is derived from the type alone. A new non-selectable item kind must be listed here, or
     * move and ensureRow will land on it.
     */
    val selectable: Boolean get() = this !is MHeader && this !is MInfo
}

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
