package com.calrelix.zandatsu.game

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

import com.calrelix.zandatsu.controls.MacroStep
import com.calrelix.zandatsu.controls.PadInput
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.AppPaths

import java.io.File

import org.libsdl.app.SwordManPad

/**
 * Piloto automatico e gravador de botoes, guiado por comandos recebidos por
 * broadcast ([ACTION], extra "cmd"), por exemplo "rec-start" / "rec-stop".
 *
 * A sequencia mora em um arquivo legivel e editavel: <appDir>/autoplay.seq,
 * uma linha por acao ("wait <ms>" ou "press <PAD>"). Tambem da pra mandar uma
 * rajada direto com "seq" (ver [parseSequence]).
 */
class AutoPilot(
    private val activity: Activity,
    private val press: (PadInput) -> Unit,
    /** medicao automatica, rodada ao fim do autoplay */
    private val selfTest: () -> Unit,
    /** grava frames do jogo */
    private val captureFrames: () -> Unit = {},
    /** toca uma sequencia de macros */
    private val sequence: (List<MacroStep>) -> Unit = {},
) {
    val main = Handler(Looper.getMainLooper())
    private val recLines = ArrayList<String>()
    private var recording = false
    private var recT0 = 0L
    private var recLast = 0L
    private val seqFile get() = File(AppPaths.appDir, "autoplay.seq")

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val cmd = intent.getStringExtra("cmd")?.trim() ?: return
            AppLog.i("autopilot", "comando: $cmd")
            NativeGameState.logLine("autopilot: $cmd")
            when {
                cmd == "rec-start" -> startRecording()
                cmd == "rec-stop" -> stopRecording()
                cmd == "auto" -> runAuto(
                    intent.getIntExtra("settle", 30) * 1000L,
                    intent.getBooleanExtra("capture", false),
                    intent.getBooleanExtra("attack", false),
                )
                cmd == "capture" -> captureFrames()
                cmd == "selftest" -> selfTest()
                cmd.startsWith("press ") -> parse(cmd.substringAfter(' ', cmd))?.let(press)
                cmd.startsWith("seq ") -> parseSequence(cmd.substringAfter(' ', cmd))?.let(sequence)
                cmd.startsWith("axis ") -> cmd.split(' ').drop(1).mapNotNull { it.toFloatOrNull() }
                    .takeIf { it.size == 3 }?.let { (ax, value, dur) ->
                        val axis = ax.toInt()
                        SwordManPad.axis(axis, value)
                        val release = if (axis >= 4) -1f else 0f
                        main.postDelayed({ SwordManPad.axis(axis, release) }, dur.toLong())
                    }
                cmd.startsWith("memdump ") -> {
                    // despejo do fight state num .bin em logs/
                    val out = File(AppPaths.logsDir, cmd.substringAfter(' ').trim() + ".bin")
                    if (isInsideLogs(out)) NativeGameState.dumpFight(out.absolutePath, 0)
                    else AppLog.w("autopilot", "memdump fora de logs/: ${out.path}", null)
                }
                cmd.startsWith("cvar ") -> {
                    // tuning de cvar do jogo em runtime ("cvar <nome> <valor>")
                    val kv = cmd.substringAfter(' ').split(' ', limit = 2)
                    if (kv.size == 2) NativeGameState.setCvars(mapOf(kv[0].trim() to kv[1].trim()), false)
                }
            }
        }
    }

    private fun isInsideLogs(file: File): Boolean = try {
        val base = File(AppPaths.logsDir, ".").canonicalPath
        file.canonicalPath.startsWith(base + File.separator)
    } catch (_: Exception) { false }

    private fun onKey(event: KeyEvent) {
        if (!recording || event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return
        val pad = fromKeyCode(event.keyCode) ?: return
        val now = SystemClock.uptimeMillis()
        recLines += "wait ${now - recLast}"
        recLines += "press ${pad.name}"
        recLast = now
    }

    /**
     * Reproduz a sequencia gravada em <appDir>/autoplay.seq e roda o autoteste
     * [settleMs] ms depois dela; [capture] grava frames na metade da espera e
     * [attack] aperta X/Y durante a espera.
     */
    private fun runAuto(settleMs: Long, capture: Boolean = false, attack: Boolean = false) {
        val lines = try {
            seqFile.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        } catch (_: Exception) { emptyList() }
        if (lines.isEmpty()) AppLog.w("autopilot", "${seqFile.name}: autoteste onde o jogo estiver", null)
        whenRunning {
            // capturas de tela durante os logos
            val shotDir = File(AppPaths.appDir, "logs")
            main.postDelayed({ TurnipSweep.capture(activity, File(shotDir, "autopilot_1_logos.jpg")) {} }, 6_000L)
            main.postDelayed({ TurnipSweep.capture(activity, File(shotDir, "autopilot_2_logos.jpg")) {} }, 12_000L)
            // as pausas gravadas sao esticadas em 50%
            var cursor = 0L
            for (line in lines) {
                val arg = line.substringAfter(' ', "")
                when {
                    line.startsWith("wait") -> cursor += (arg.toLongOrNull() ?: 0L) * 3 / 2
                    line.startsWith("press") -> parse(arg)?.let { pad ->
                        main.postDelayed({ press(pad) }, cursor)
                    }
                }
            }
            if (lines.isNotEmpty()) {
                // captura do menu 2s antes do fim do caminho, nunca antes de 14s
                val introCut = cursor - 2_000
                val trail = if (introCut < 14_000L) 14_000L else introCut
                main.postDelayed({ TurnipSweep.capture(activity, File(shotDir, "autopilot_3_menu.jpg")) {} }, trail)
                // depois do caminho, tres A espacados de 3s
                repeat(3) {
                    cursor += 3_000L
                    main.postDelayed({ press(PadInput.A) }, cursor)
                }
            }
            main.postDelayed({ AppLog.i("autopilot", "caminho repetido; autoteste em ${settleMs / 1000}s") }, cursor)
            // ataque ate 4 minutos depois do autoteste
            if (attack) {
                val end = cursor + settleMs + 240_000
                var t = cursor + 2_000
                while (t < end) {
                    // X a cada 450ms; a cada 3 cliques tambem Y
                    main.postDelayed({ press(PadInput.X) }, t)
                    if ((t / 450) % 3 == 0L) main.postDelayed({ press(PadInput.Y) }, t + 200)
                    t += 450
                }
            }
            // captura de frames na metade da espera
            if (capture) {
                main.postDelayed({
                    AppLog.i("autopilot", "captura de frames")
                    captureFrames()
                }, cursor + settleMs / 2)
            }
            main.postDelayed({ selfTest() }, cursor + settleMs)
        }
    }

    /** comeca a gravar quando o jogo ja apresentou frames */
    private fun startRecording() {
        recLines.clear()
        recording = false
        whenRunning {
            recT0 = SystemClock.uptimeMillis()
            recLast = recT0
            recording = true
            AppLog.i("autopilot", "a gravar os botoes (primeiros frames ja apresentados)")
        }
    }

    private fun stopRecording() {
        recording = false
        try {
            seqFile.writeText(recLines.joinToString("\n") + "\n")
            AppLog.i("autopilot", "gravado ${seqFile.name}: ${recLines.size / 2} botoes")
        } catch (e: Exception) {
            AppLog.w("autopilot", "nao gravou ${seqFile.name}", e)
        }
    }

    private fun whenRunning(action: () -> Unit) {
        main.post(object : Runnable {
            override fun run() {
                if (NativeGameState.frames() > 30) action()
                else main.postDelayed(this, 250)
            }
        })
    }

    fun register() {
        val filter = IntentFilter(ACTION)
        // Only a sender holding DUMP (adb's shell, the system) reaches it; other apps do not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter, Manifest.permission.DUMP, null, 0)
        }
        current = this
    }

    fun unregister() {
        try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
        if (current == this) current = null
        main.removeCallbacksAndMessages(null)
    }

    companion object {
        const val ACTION = "com.calrelix.zandatsu.CMD"
        /** espera padrao antes do autoteste, em ms */
        const val SETTLE_MS = 30_000

        // ultimo AutoPilot registrado; recebe as teclas via onKeyEvent
        private var current: AutoPilot? = null

        @JvmStatic
        fun onKeyEvent(event: KeyEvent) { current?.onKey(event) }

        fun fromKeyCode(code: Int): PadInput? = when (code) {
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER -> PadInput.A
            KeyEvent.KEYCODE_BUTTON_B -> PadInput.B
            KeyEvent.KEYCODE_BUTTON_X -> PadInput.X
            KeyEvent.KEYCODE_BUTTON_Y -> PadInput.Y
            KeyEvent.KEYCODE_BUTTON_L1 -> PadInput.LB
            KeyEvent.KEYCODE_BUTTON_R1 -> PadInput.RB
            KeyEvent.KEYCODE_DPAD_UP -> PadInput.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> PadInput.DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> PadInput.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> PadInput.RIGHT
            KeyEvent.KEYCODE_BUTTON_SELECT -> PadInput.BACK
            KeyEvent.KEYCODE_BUTTON_START -> PadInput.START
            KeyEvent.KEYCODE_BUTTON_THUMBL -> PadInput.L3
            KeyEvent.KEYCODE_BUTTON_THUMBR -> PadInput.R3
            else -> null
        }

        fun parse(name: String): PadInput? =
            PadInput.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }

        /**
         * "A:6 -:30 LEFT:6 A+B:6" -> macros (duracao em frames, padrao 6,
         * limitada a 1..600; "-" = nenhum botao). Retorna null se algum botao
         * for desconhecido ou se nao houver passos.
         */
        fun parseSequence(text: String): List<MacroStep>? {
            val steps = mutableListOf<MacroStep>()
            for (item in text.trim().split("""\s+""".toRegex())) {
                val parts = item.split(':')
                val dur = parts.getOrNull(1)?.toIntOrNull() ?: 6
                val keys = parts.getOrNull(0).orEmpty()
                val pads = mutableSetOf<PadInput>()
                if (keys != "-") for (part in keys.split('+')) {
                    pads += parse(part) ?: return null
                }
                steps += MacroStep(pads, dur.coerceIn(1, 600))
            }
            return steps.takeIf { it.isNotEmpty() }
        }
    }
}
