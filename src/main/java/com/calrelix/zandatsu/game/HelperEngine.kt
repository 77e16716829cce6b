package com.calrelix.zandatsu.game

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.calrelix.zandatsu.controls.ControlAction
import com.calrelix.zandatsu.controls.MacroStep
import com.calrelix.zandatsu.controls.PadInput
import com.calrelix.zandatsu.data.AppLog
import kotlin.math.abs
import org.libsdl.app.SwordManPad

/**
 * Cérebro único do pad virtual.
 *
 * - Toque segurado: [press] / [releaseElement]. Combo: [press] com
 *   ControlAction.Sequence.
 *
 * - Alterna automaticamente o layout de batalha/menu consultando o nativo
 *   pelo modo de jogo: 1 significa batalha; 0, 3, 4, 11–13 e 16 voltam
 *   ao menu.
 *
 * - [paused]: espelha o estado de pausa sincronizado com o nativo a cada tick.
 */
class HelperEngine {

    private val thread = HandlerThread("SwordManInput").apply { start() }
    private val handler = Handler(thread.looper)
    private val lock = Any()

    private val held = HashMap<String, Set<PadInput>>()
    private val sequences = HashMap<String, Running>()
    private var stickX = 0f
    private var stickY = 0f
    private var lookX = 0f
    private var lookY = 0f
    private var running = false

    private val sent = HashSet<PadInput>()
    private var sentLx = 0f
    private var sentLy = 0f
    private var sentRx = 0f
    private var sentRy = 0f

    @Volatile var paused = false
        private set

    /** Repassado ao nativo junto com o pedido de pausa a cada [step]. */
    @Volatile var pauseQuickMenu = true

    private val tick = object : Runnable {
        override fun run() {
            // The deadline comes from the time taken before step(), so the time step() takes does
            // not add up as drift; if step() runs past 16 ms, the next tick runs at once.
            val now = SystemClock.uptimeMillis()
            step(tick = true)
            if (running) handler.postAtTime(this, now + TICK_MS)
        }
    }

    private fun keyFor(input: PadInput): Int? = when (input) {
        PadInput.A -> KeyEvent.KEYCODE_BUTTON_A
        PadInput.B -> KeyEvent.KEYCODE_BUTTON_B
        PadInput.X -> KeyEvent.KEYCODE_BUTTON_X
        PadInput.Y -> KeyEvent.KEYCODE_BUTTON_Y
        PadInput.LB -> KeyEvent.KEYCODE_BUTTON_L1
        PadInput.RB -> KeyEvent.KEYCODE_BUTTON_R1
        PadInput.BACK -> KeyEvent.KEYCODE_BUTTON_SELECT
        PadInput.START -> KeyEvent.KEYCODE_BUTTON_START
        PadInput.L3 -> KeyEvent.KEYCODE_BUTTON_THUMBL
        PadInput.R3 -> KeyEvent.KEYCODE_BUTTON_THUMBR
        PadInput.UP -> KeyEvent.KEYCODE_DPAD_UP
        PadInput.DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
        PadInput.LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
        PadInput.RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
        // Os gatilhos vão como eixo; os movimentos relativos são convertidos
        // antes do envio. Nenhum deles vira tecla.
        else -> null
    }

    // --- segurar / pressionar rápido ------------------------------------

    // Um soltar só acontece [MIN_PRESS_MS] depois do apertar. Cada pressionamento
    // tem um id de toque: se o dedo voltar a apertar dentro da janela, o id
    // avança e o soltar agendado se anula, sem cortar o segundo pressionamento.
    private val pressedAt = HashMap<String, Long>()
    private val releaseToken = HashMap<String, Int>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun press(id: String, action: ControlAction) {
        synchronized(lock) {
            pressedAt[id] = SystemClock.uptimeMillis()
            // Each press moves this id's token forward. A delayed release from an earlier press
            // compares against it and does nothing if a newer press has arrived.
            val token = (releaseToken[id] ?: 0) + 1
            releaseToken[id] = token
            when (action) {
                is ControlAction.Press -> held[id] = action.inputs
                is ControlAction.Sequence ->
                    if (action.steps.isNotEmpty()) {
                        sequences[id] = Running(action.steps, action.holdLast)
                    }
            }
        }
        // Only Press posts an immediate step; a Sequence starts on the next tick.
        if (action is ControlAction.Press) handler.post { step() }
    }

    /** Soltura sem filtro, caminho final do motor. */
    private fun releaseNow(id: String) {
        synchronized(lock) {
            held.remove(id)
            sequences[id]?.let {
                it.released = true
                // A holdLast combo already on its last step is dropped at once. Otherwise
                // `released` lets it play to the end, and after that its last step no longer waits
                // for the finger.
                if (it.holdLast && it.index >= it.steps.size - 1)
                    sequences.remove(id)
            }
        }
        handler.post { step() }
    }

    /** Solta com filtro de bounce: adia até [MIN_PRESS_MS] desde o pressionamento. */
    fun releaseElement(id: String) {
        val (token, delay) = synchronized(lock) {
            val token = releaseToken[id] ?: 0
            // If this id was never pressed, heldFor is huge and the release happens now. Example:
            // a press 30 ms ago gives delay 80 − 30 = 50 ms.
            val heldFor = SystemClock.uptimeMillis() - (pressedAt[id] ?: 0L)
            token to (MIN_PRESS_MS - heldFor)
        }
        if (delay > 0L) {
            handler.postDelayed({
                val stillLast = synchronized(lock) { releaseToken[id] } == token
                if (stillLast) releaseNow(id)
            }, delay)
        } else releaseNow(id)
    }

    /** Pressionamento segurado; o estado persiste até o próximo [setDpad]/[press] */
    fun setDpad(id: String, inputs: Set<PadInput>) {
        synchronized(lock) {
            if (inputs.isEmpty()) held.remove(id) else held[id] = inputs
        }
        handler.post { step() }
    }

    /** Posição do analógico esquerdo (normalizada −1..1). */
    fun setStick(x: Float, y: Float) {
        synchronized(lock) {
            stickX = x.coerceIn(-1f, 1f)
            stickY = y.coerceIn(-1f, 1f)
        }
        // Sem post aqui: o tick de 16 ms já lê o stick todo quadro.
    }

    /** Posição do analógico direito (câmera/mira). */
    fun setLook(x: Float, y: Float) {
        synchronized(lock) {
            lookX = x.coerceIn(-1f, 1f)
            lookY = y.coerceIn(-1f, 1f)
        }
        handler.post { step() }
    }

    fun setStickSprint(active: Boolean) {
        synchronized(lock) {
            if (active) held["stick_sprint"] = setOf(PadInput.RT) else held.remove("stick_sprint")
        }
        handler.post { step() }
    }

    @Volatile var freeze = false
        set(value) {
            field = value
            handler.post { step() }
        }

    @Volatile var menuOpen = false
        set(value) {
            field = value
            handler.post { step() }
        }

    /**
     * Modo de jogo anterior, para detectar só a borda “estava no jogo →
     * saiu dele” (ver [trackBattle]).
     */
    private var lastMode = -1

    private fun flush(forward: Set<PadInput>, lx: Float, ly: Float, rx: Float, ry: Float) {
        // Clearing `sent` means every held button is sent again once the pad is attached.
        if (!SwordManPad.isAttached()) {
            sent.clear(); return
        }
        for (b in PadInput.entries) {
            val down = b in forward
            if (down == (b in sent)) continue
            when (b) {
                // Triggers go out as axes 4 and 5: 1 when pressed, −1 when released.
                PadInput.LT -> SwordManPad.axis(4, if (down) 1f else -1f)
                PadInput.RT -> SwordManPad.axis(5, if (down) 1f else -1f)
                else -> keyFor(b)?.let { SwordManPad.button(it, down) }
            }
            if (down) sent.add(b) else sent.remove(b)
        }
        if (lx != sentLx) {
            SwordManPad.axis(0, lx); sentLx = lx
        }
        if (ly != sentLy) {
            SwordManPad.axis(1, ly); sentLy = ly
        }
        if (rx != sentRx) {
            SwordManPad.axis(2, rx); sentRx = rx
        }
        if (ry != sentRy) {
            SwordManPad.axis(3, ry); sentRy = ry
        }
    }

    private fun hasActiveTouchInput(): Boolean =
        synchronized(lock) {
            // 0.15 is the dead zone. A stick resting within it does not count as touch.
            held.isNotEmpty() || sequences.isNotEmpty() ||
                abs(stickX) > 0.15f || abs(stickY) > 0.15f ||
                abs(lookX) > 0.15f || abs(lookY) > 0.15f
        }

    /** Converte os movimentos relativos em direcional: trás → esquerda, frente → direita. */
    private fun resolveRelative(inputs: Set<PadInput>): Set<PadInput> {
        // The set is returned unchanged when there is nothing to convert, so no copy is made.
        if (PadInput.FORWARD !in inputs && PadInput.BACKWARD !in inputs) return inputs
        val resolved = inputs.toMutableSet()
        if (resolved.remove(PadInput.BACKWARD)) resolved.add(PadInput.LEFT)
        if (resolved.remove(PadInput.FORWARD)) resolved.add(PadInput.RIGHT)
        return resolved
    }

    /**
     * Um quadro do motor: sincroniza a pausa, acompanha o modo e envia o estado ao pad. Only the
     * tick ([tick] true) counts frames; the extra steps that input changes post just send the state.
     */
    private fun step(tick: Boolean = false) {
        paused = NativeGameState.syncPause(menuOpen || freeze, pauseQuickMenu)
        // While paused, the mode is not read, so the switch counters and the game-exit edge stay
        // frozen.
        if (!paused && tick) trackBattle(NativeGameState.playMode())

        // Diagnóstico a cada 30 ticks, só quando o texto muda.
        val diag = this.diag
        // diagTicks counts only while `diag` is set, so the first dump comes 30 ticks after it is
        // set.
        if (diag != null && tick && ++diagTicks >= 30) {
            diagTicks = 0
            val dumpPath = fightDumpPath
            if (dumpPath != null) NativeGameState.dumpFight(dumpPath, 0)
            val debug = NativeGameState.battleDebug() ?: ""
            if (debug != diagLast) {
                diagLast = debug
                diag(debug + " layout=" + (if (inBattle) "luta" else "menus") + (if (paused) " (pausa)" else ""))
            }
        }

        val active = HashSet<PadInput>()
        val sx: Float
        val sy: Float
        val lx: Float
        val ly: Float
        synchronized(lock) {
            for (inputs in held.values) active.addAll(inputs)
            val iterator = sequences.entries.iterator()
            while (iterator.hasNext()) {
                val (_, seq) = iterator.next()
                if (seq.done) {
                    iterator.remove()
                    continue
                }
                active.addAll(seq.steps[seq.index].inputs)
                // O último passo de um combo com holdLast fica até o dedo soltar.
                if (!tick || seq.index == seq.steps.size - 1 && seq.holdLast && !seq.released) continue
                // The count drops after the inputs are added, so a step with frames = 4 stays
                // active for 4 ticks. A step with frames ≤ 0 still lasts one tick.
                seq.framesLeft = seq.framesLeft - 1
                if (seq.framesLeft <= 0) {
                    seq.index = seq.index + 1
                    // Past the last step, index equals size, so `done` holds and the entry is
                    // removed on the next tick.
                    seq.framesLeft = seq.steps.getOrNull(seq.index)?.frames ?: 0
                }
            }
            sx = stickX
            sy = stickY
            lx = lookX
            ly = lookY
        }
        flush(resolveRelative(active), sx, sy, lx, ly)
    }

    /** Auto-troca de layout pelo modo de jogo lido do nativo. */
    private fun trackBattle(mode: Int) {
        // Only the change from mode 1 to a known mode fires this. Negative modes neither fire it
        // nor update lastMode.
        if (mode >= 0 && mode != 1 && lastMode == 1) {
            mainHandler.post { onLeftGame?.invoke() }
        }
        if (mode >= 0) lastMode = mode
        if (mode < 0 || !autoSwitch) return

        val target: Boolean? = when (mode) {
            1 -> true
            0, 3, 4, 11, 12, 13, 16 -> false
            else -> null
        }

        if (!battleKnown) {
            battleKnown = true
            // The first known mode sets the layout with no wait. An unknown mode starts in menus.
            inBattle = target ?: false
            lastClass = target
            diag?.invoke("estado inicial -> " + if (inBattle) "luta" else "menus")
            // The value is copied so the main thread gets the layout decided here, not a later
            // value of inBattle.
            val now = inBattle
            mainHandler.post { onBattleChanged?.invoke(now) }
            return
        }

        // The dwell count also grows on unknown modes. An unknown mode returns without clearing
        // candidateTicks.
        dwellTicks++
        if (target == null) return
        // At 16 ms per tick, 60 ticks ≈ 0.96 s, 36 ≈ 0.58 s and 300 ≈ 4.8 s.
        val needed = if (target) GAME_STABLE_TICKS else if (mode == 0) TITLE_STABLE_TICKS else MENU_STABLE_TICKS
        if (target != lastClass) {
            lastClass = target
            candidateTicks = 0
        }
        if (target == inBattle) {
            candidateTicks = 0
            return
        }
        // Não sai da batalha enquanto houver toque ativo no pad.
        if (inBattle && !target && hasActiveTouchInput()) {
            candidateTicks = 0
            return
        }
        // Both conditions are needed: a steady mode, and at least MIN_DWELL_TICKS (≈ 2.4 s) since
        // the last automatic switch.
        if (++candidateTicks >= needed && dwellTicks >= MIN_DWELL_TICKS) {
            if (manualHold) manualHold = false
            inBattle = target
            candidateTicks = 0
            dwellTicks = 0
            AppLog.i("controls", "estado: " + if (target) "jogo" else "menus")
            diag?.invoke("troca -> " + (if (target) "luta" else "menus") + " (modo=" + mode + ")")
            mainHandler.post { onBattleChanged?.invoke(target) }
        }
    }

    private var diagTicks = 0
    private var diagLast = ""

    /** Caminho onde o nativo grava o dump da luta durante o diagnóstico. */
    @Volatile var fightDumpPath: String? = null

    /** Layout atual: true = batalha, false = menus. */
    @Volatile var inBattle = false
        private set
    private var battleKnown = false
    private var lastClass: Boolean? = null
    private var candidateTicks = 0
    /**
     * The count starts full, so the first automatic switch is not held back by the dwell rule.
     */
    private var dwellTicks = MIN_DWELL_TICKS

    @Volatile private var manualHold = false

    /**
     * Gate da auto-troca por modo de jogo.
     */
    @Volatile var autoSwitch = true

    /** Recebe os textos de diagnóstico (estado do nativo e trocas de layout). */
    @Volatile var diag: ((String) -> Unit)? = null

    /** Avisa, na main thread, após a troca automática de layout. */
    var onBattleChanged: ((Boolean) -> Unit)? = null

    /** Chamado na main thread quando o modo de jogo deixa a batalha. */
    @Volatile var onLeftGame: (() -> Unit)? = null

    /** Troca manual do layout; zera a contagem da troca automática. */
    fun noteManualLayout(inBattle: Boolean) {
        manualHold = true
        // Later automatic switches compare against this manual layout.
        this.inBattle = inBattle
        candidateTicks = 0
    }

    /** Para o motor e encerra a thread de entrada. */
    fun release() {
        // quitSafely still runs messages already due, including the final neutral flush posted by
        // stop().
        stop(); thread.quitSafely()
    }

    fun start() {
        synchronized(lock) {
            // This guard keeps a second start() from running two tick chains at once.
            if (running) return
            running = true
        }
        handler.post(tick)
    }

    fun stop() {
        synchronized(lock) {
            running = false
            // Clearing before the flush sends every button up and every axis back to 0.
            held.clear(); sequences.clear(); stickX = 0f; stickY = 0f; lookX = 0f; lookY = 0f
        }
        handler.removeCallbacks(tick)
        handler.post { flush(emptySet(), 0f, 0f, 0f, 0f) }
    }

    /** Toque curto em R3 (4 quadros). */
    fun tapR3() {
        // holdLast is false, so the tap runs its 4 ticks (≈ 64 ms) with no release call.
        press("look_tap", ControlAction.Sequence(listOf(MacroStep(setOf(PadInput.R3), 4)), false))
        handler.post { step() }
    }

    class Running(val steps: List<MacroStep>, val holdLast: Boolean) {
        var index = 0
        var framesLeft = steps.firstOrNull()?.frames ?: 0
        var released = false
        val done: Boolean get() = index >= steps.size
    }

    companion object {
        /** Intervalo do tick do motor (~62 Hz). */
        private const val TICK_MS = 16L

        /**
         * Ticks estáveis exigidos para a troca automática: para entrar no jogo,
         * para voltar aos menus e para voltar ao título (modo 0).
         */
        const val GAME_STABLE_TICKS = 60
        const val MENU_STABLE_TICKS = 36
        const val TITLE_STABLE_TICKS = 300

        /** Tempo mínimo entre apertar e soltar um botão. */
        const val MIN_PRESS_MS = 80L

        /** Ticks mínimos entre duas trocas automáticas de layout. */
        const val MIN_DWELL_TICKS = 150
    }
}
