package com.calrelix.zandatsu.game

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// sampler de estatisticas de GPU: le frequencia atual, ocupacao (gpu_busy)
// e temperatura a cada ~250 ms e regista em resumos: minimo/media/maximo de frequencia (MHz), contagem de mudanças
// de frequencia ("trocas") em cada janela de ~5 s, ocupacao media/max e temperatura.
//
// Caminhos conhecidos (tentados em ordem, com fallback via devfreq):
//  clk:  /sys/class/kgsl/kgsl-3d0/gpuclk        (Adreno/KGSL)
//        /sys/class/kgsl/kgsl-3d0/devfreq/cur_freq
//        /sys/class/devfreq/<gpu>/cur_freq       (Mali/outros)
//  busy: /sys/class/kgsl/kgsl-3d0/gpu_busy_percentage
//        /sys/class/devfreq/<gpu>/load           (so o numero inicial e usado)
//  temp: /sys/class/kgsl/kgsl-3d0/temp
// o construtor testa cada caminho e os campos ficam null se nada for legivel
// (o sampler grava uma linha de cabecalho avisando, em vez de falhar em silencio).
class GpuStatsSampler(private val out: File) {

    @Volatile private var running = false
    private var thread: Thread? = null

    /**
     * The devfreq fallback is only checked with canRead, so a later read failure just drops that
     * sample.
     */
    private val clkFile: File? = firstReadable(
        "/sys/class/kgsl/kgsl-3d0/gpuclk",
        "/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq",
    ) ?: devfreqGpu()?.let { File(it, "cur_freq") }.takeIf { it?.canRead() == true }
    private val busyFile: File? =
        firstReadable("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage")
            ?: devfreqGpu()?.let { File(it, "load") }.takeIf { it?.canRead() == true }
    private val tempFile: File? =
        firstReadable("/sys/class/kgsl/kgsl-3d0/temp")

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "SwordMan-GpuStats").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        // The interrupt breaks the 250 ms sleep; samples in the unfinished window are never
        // written.
        running = false
        thread?.interrupt()
        thread = null
    }

    private fun loop() {
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
        out.parentFile?.mkdirs()
        // As with the summary lines, a failed write only loses the line.
        try {
            out.appendText(
                "# ${Date()} clk=${clkFile ?: "-"} busy=${busyFile ?: "-"} temp=${tempFile ?: "-"}\n"
            )
        } catch (_: Exception) {}
        // A readable temp file alone does not keep the loop running, because temp is only read
        // alongside clk or busy samples.
        if (clkFile == null && busyFile == null) {
            try { out.appendText("# sem acesso aos ficheiros da GPU (SELinux ou outro driver)\n") } catch (_: Exception) {}
            Log.i(TAG, "GPU stats: sem acesso aos ficheiros da GPU")
            return
        }
        val clkSamples = ArrayList<Int>(32)   // MHz
        val busySamples = ArrayList<Int>(32)  // %
        var windowStartNs = System.nanoTime()
        while (running) {
            readMhz()?.let { clkSamples.add(it) }
            readBusy()?.let { busySamples.add(it) }
            // The window is checked after each pair of reads, so at a 250 ms sleep one line
            // summarises about 20 samples.
            if (System.nanoTime() - windowStartNs >= 5_000_000_000) {
                val sb = StringBuilder()
                sb.append(fmt.format(Date()))
                if (clkSamples.isNotEmpty()) {
                    // Counts adjacent samples that differ, so [585, 585, 305, 585] gives 2
                    // changes.
                    val trocas = clkSamples.zipWithNext().count { (a, b) -> a != b }
                    sb.append(" clk_mhz min=").append(clkSamples.min())
                        .append(" avg=").append(clkSamples.average().toInt())
                        .append(" max=").append(clkSamples.max())
                        .append(" trocas=").append(trocas)
                }
                if (busySamples.isNotEmpty()) {
                    sb.append(" busy% avg=").append(busySamples.average().toInt())
                        .append(" max=").append(busySamples.max())
                }
                // Temperature is read once per window, not sampled and averaged.
                readTemp()?.let { sb.append(" temp=").append(it).append("C") }
                val line = sb.toString()
                // A failed write is ignored so sampling and the logcat line continue.
                try { out.appendText("$line\n") } catch (_: Exception) {}
                Log.i(TAG, "GPU stats: $line")
                clkSamples.clear()
                busySamples.clear()
                windowStartNs = System.nanoTime()
            }
            try {
                Thread.sleep(250)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    private fun read(f: File?): String? =
        f?.let { try { it.readText().trim() } catch (e: Exception) { null } }

    /**
     * The value is in Hz; integer division truncates, so 585000000 becomes 585 MHz.
     */
    private fun readMhz(): Int? = read(clkFile)?.toLongOrNull()?.let { (it / 1_000_000).toInt() }

    /**
     * Only the leading digits are kept, so "37@585000000" gives 37 and text with no leading digit
     * gives null.
     */
    private fun readBusy(): Int? = read(busyFile)?.takeWhile { it.isDigit() }?.toIntOrNull()

    private fun readTemp(): Int? = read(tempFile)?.toIntOrNull()
        ?.let { if (it > 1000) it / 1000 else it } // pode vir em miligraus

    private companion object {
        const val TAG = "swordman"

        // primeiro caminho legivel (tenta ler de verdade, nao so canRead)
        fun firstReadable(vararg paths: String): File? =
            paths.map(::File).firstOrNull {
                it.canRead() && runCatching { it.readText() }.isSuccess
            }

        // pasta de devfreq que parece ser a da GPU
        fun devfreqGpu(): File? =
            File("/sys/class/devfreq").listFiles()?.firstOrNull { d ->
                val n = d.name.lowercase(Locale.ROOT)
                "gpu" in n || "mali" in n || "kgsl" in n
            }
    }
}
