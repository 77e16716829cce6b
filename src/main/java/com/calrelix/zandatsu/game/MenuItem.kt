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
