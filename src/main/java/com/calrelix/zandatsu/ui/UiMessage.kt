package com.calrelix.zandatsu.ui

/**
 * Mensagem para a tela. Guarda o id do recurso de string mais os argumentos de formatacao.
 */
data class UiMessage(val res: Int, val args: List<Any> = emptyList(), val id: Long = System.nanoTime())
