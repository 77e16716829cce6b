package com.calrelix.zandatsu.game

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs

// Regras genéricas de navegação dos menus controller-first: cima/baixo
// percorrem só os itens selecionáveis (com repetição ao segurar), esquerda/direita ajustam
// o item, A/Enter ativa, B/Start/Select/Esc volta e L1/R1 (ou L2/R2) trocam de aba.
// Fica agnóstico de layout e do destino do "voltar" (cada tela decide via [onClose]).
class MenuController {
    var tabCount: Int = 1
    var onClose: () -> Unit = {}

    var items: List<MenuItem> = emptyList()

    var padConnected: Boolean by mutableStateOf(false)

    private var heldDir = 0
    private val main = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every REPEAT_MS while a direction is held. stopRepeat clears heldDir and
     * removes the pending post, which ends the loop.
     */
    private val repeat = object : Runnable {
        override fun run() {
            if (heldDir == 0) return
            direction(heldDir)
            main.postDelayed(this, REPEAT_MS)
        }
    }

    /**
     * These are Compose state, so the UI recomposes when tab or row changes. A row of -1 means
     * nothing is selected, and the first down press then lands on the first selectable item.
     */
    var tab: Int by mutableIntStateOf(0)
    var row: Int by mutableIntStateOf(-1)

    fun open(firstTab: Int) {
        // With tabCount 0 or less the range collapses to 0.
        tab = firstTab.coerceIn(0, if (tabCount > 0) tabCount - 1 else 0)
        row = -1
    }

    fun selectTab(i: Int) {
        if (i != tab) {
            tab = i
            row = -1
        }
    }

    fun onKeyDown(keyCode: Int): Boolean {
        // Any gamepad button marks the pad as connected, even one with no menu action.
        if (KeyEvent.isGamepadButton(keyCode)) padConnected = true
        // Unmapped gamepad buttons still return true, so they are consumed. Other unmapped keys
        // return false.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> direction(DIR_UP)
            KeyEvent.KEYCODE_DPAD_DOWN -> direction(DIR_DOWN)
            KeyEvent.KEYCODE_DPAD_LEFT -> direction(DIR_LEFT)
            KeyEvent.KEYCODE_DPAD_RIGHT -> direction(DIR_RIGHT)
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                activate()
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_ESCAPE -> close()
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2 -> changeTab(-1)
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2 -> changeTab(1)
            else -> return KeyEvent.isGamepadButton(keyCode)
        }
        return true
    }

    // D-pad direcional (hat) / analógico esquerdo chegam como eixos: dispara uma vez por
    // cruzamento do limiar, e a repetição ao segurar vem do loop de repetição abaixo.
    fun onMotion(ev: MotionEvent) {
        val hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X)
        val hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y)
        val xa = ev.getAxisValue(MotionEvent.AXIS_X)
        val ya = ev.getAxisValue(MotionEvent.AXIS_Y)
        // The hat is used when pushed past 0.5, otherwise the left stick. Vertical needs 0.6 and
        // wins ties with horizontal.
        val x = if (abs(hx) > 0.5f) hx else xa
        val y = if (abs(hy) > 0.5f) hy else ya
        val dir = when {
            abs(y) >= 0.6f && abs(y) >= abs(x) -> if (y < 0) DIR_UP else DIR_DOWN
            abs(x) >= 0.6f -> if (x < 0) DIR_LEFT else DIR_RIGHT
            else -> 0
        }
        // Only a change of direction fires. The first step happens now, the repeat starts after
        // 380 ms and then runs every 120 ms. Going back to neutral (0) stops it.
        if (dir != heldDir) {
            stopRepeat()
            heldDir = dir
            if (dir != 0) {
                direction(dir)
                main.postDelayed(repeat, FIRST_REPEAT_MS)
            }
        }
    }

    fun stopRepeat() {
        heldDir = 0
        main.removeCallbacks(repeat)
    }

    private fun direction(dir: Int) {
        when (dir) {
            DIR_UP -> move(-1)
            DIR_DOWN -> move(1)
            DIR_LEFT -> adjust(-1)
            DIR_RIGHT -> adjust(1)
        }
    }

    // próximo item selecionável (pula cabeçalhos/infos), sem cruzar o fim da lista
    private fun move(delta: Int) {
        // There is no wrap. At either end, or with nothing selectable ahead, row keeps its value.
        var i = row + delta
        while (i >= 0 && i < items.size) {
            if (items[i].selectable) {
                row = i
                return
            }
            i += delta
        }
    }

    private fun changeTab(delta: Int) {
        // Wraps around, e.g. tab 0, delta -1 and tabCount 3 give 2.
        selectTab((tab + delta + tabCount) % tabCount)
    }

    // garante que a linha selecionada é válida; senão vai ao primeiro item selecionável
    fun ensureRow() {
        if (items.getOrNull(row)?.selectable != true) {
            // This is -1 when the list has no selectable item.
            row = items.indexOfFirst { it.selectable }
        }
    }

    fun activate() {
        // Toggles and choices advance as a right press would. Other items do nothing.
        when (val it = items.getOrNull(row)) {
            is MAction -> it.run()
            is MToggle, is MChoice -> adjust(1)
            else -> {}
        }
    }

    fun adjust(dir: Int) {
        when (val it = items.getOrNull(row)) {
            is MToggle -> it.onSet(!it.value)
            is MChoice -> if (it.options.isNotEmpty()) {
                val n = it.options.size
                // Wraps both ways, e.g. n 3, index 0 and dir -1 give 2.
                it.onSet((n + it.index + dir) % n)
            }
            is MStep -> it.onStep(dir)
            else -> {}
        }
    }

    fun close() {
        // Cancels any pending repeat before onClose runs.
        stopRepeat()
        onClose()
    }

    private companion object {
        const val DIR_UP = 1
        const val DIR_DOWN = 2
        const val DIR_LEFT = 3
        const val DIR_RIGHT = 4
        const val REPEAT_MS = 120L
        const val FIRST_REPEAT_MS = 380L
    }
}
