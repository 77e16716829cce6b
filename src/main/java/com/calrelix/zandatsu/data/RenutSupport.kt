package com.calrelix.zandatsu.data

import com.calrelix.zandatsu.drivers.DriverRepository
import com.calrelix.zandatsu.drivers.TurnipSupport
import java.io.File
import java.util.regex.Pattern

object RenutSupport {

    const val CRASH_QUALCOMM_A7XX = "crash-qualcomm-a7xx"

    /** The active driver directory, or `"system"` when none is installed. */
    private fun driver(): String = DriverRepository.activeDir() ?: "system"
    /**
     * All marker files sit in the directory that holds the user TOML file.
     */
    private val dir get() = AppPaths.userToml.parentFile

    /** Trimmed lines of `renut_support.txt`. `null` if the file is missing or
     *  was recorded for a different driver. */
    private fun status(): List<String>? = try {
        val rec = File(dir, "renut_support_driver.txt")
        // A support file with no driver record is still read; only a record naming another driver
        // hides it.
        if (rec.isFile && rec.readText().trim() != driver()) null
        else File(dir, "renut_support.txt").takeIf { it.isFile }?.readLines()?.map { it.trim() }
    } catch (e: Exception) { null }

    /** Whether a failed auto probe was recorded for the current driver. */
    fun autoFailed(): Boolean = try {
        // Each marker file stores the driver it was written for, so switching drivers makes the
        // old marker read as absent.
        val rec = File(dir, "renut_auto_failed.txt")
        (if (rec.isFile) rec.readText().trim() else null) == driver()
    } catch (e: Exception) { false }

    /** A known system Vulkan gap on Adreno without a custom driver
     *  (`"shaderInt64"` for A6xx, [CRASH_QUALCOMM_A7XX] for A700..A729), or null. */
    fun knownSystemDriverGap(): String? {
        // Any active custom driver clears the known gaps, which apply only to Adreno's system
        // driver.
        if (!DriverRepository.isAdreno() || DriverRepository.activeDir() != null)
            return null
        val gpu = TurnipSupport.detect()
        return when {
            // When the model number could not be read (0), the KGSL generation decides whether the
            // GPU is A6xx.
            gpu.gen == "a6xx" || (gpu.adreno == 0 && TurnipSupport.kgslGeneration() == 6) ->
                "shaderInt64"
            // Inclusive range; A730 and above report no known gap.
            gpu.adreno in 700..729 -> CRASH_QUALCOMM_A7XX
            else -> null
        }
    }

    /** The missing feature named by a failed probe, `"?"` if it named none,
     *  or `null` if the probe did not fail or nothing was recorded. */
    fun missing(): String? {
        val s = status() ?: return null
        // File format: first line "ok" or "no", second line the missing feature.
        if (s.firstOrNull() != "no") return null
        val m = s.getOrNull(1)
        return if (m.isNullOrEmpty()) "?" else m
    }

    /** What keeps Renut from running: the missing feature, or a known system
     *  driver gap when nothing was recorded yet. */
    fun blocker(): String? = missing() ?: if (status() == null) knownSystemDriverGap() else null

    /** Whether the renderer is offered: recorded "ok", not recorded "no",
     *  otherwise only without a known system driver gap. */
    fun supported(): Boolean = when (status()?.firstOrNull()) {
        "ok" -> true
        "no" -> false
        else -> knownSystemDriverGap() == null
    }

    /** Adreno or Mali Valhall. */
    fun validatedGpu(): Boolean = DriverRepository.isAdreno() || DriverRepository.isMaliValhall(false)

    /** Whether a custom driver is active on an Adreno 6xx GPU. */
    fun turnip(): Boolean = driver() != "system" &&
        Pattern.compile("Adreno.*\\b6\\d\\d\\b").matcher(DriverRepository.gpuName()).find()

    /** Whether a GPU hang was recorded for the current driver. */
    fun hangGuard(): Boolean = try {
        val f = File(dir, "gpu_hang_guard.txt")
        (if (f.isFile) f.readText().trim() else null) == driver()
    } catch (e: Exception) { false }

    /** Records the current driver as the one the support file belongs to. */
    fun noteLaunch() { try { File(dir, "renut_support_driver.txt").writeText(driver() + "\n") } catch (e: Exception) {} }
    /** Records a failed auto probe for the current driver. */
    fun noteProbeFailure() { try { File(dir, "renut_auto_failed.txt").writeText(driver() + "\n") } catch (e: Exception) {} }
    /** Records a GPU hang for the current driver. */
    fun noteHang() { try { File(dir, "gpu_hang_guard.txt").writeText(driver() + "\n") } catch (e: Exception) {} }

    /** A readable summary of the renderer decision: whether Renut is offered
     *  and why, what the choice resolves to, the GPU family, SoC, driver and
     *  the recorded probe data. */
    fun describe(renderer: String): String {
        val gpu = DriverRepository.gpuName()
        val list = status()
        val supported = supported()
        // A recorded probe result outranks the known system driver gap.
        val verdict = when {
            list?.firstOrNull() == "no" -> "falhou a verificacao: ${missing()}"
            list?.firstOrNull() == "ok" && !validatedGpu() -> "verificado ok, GPU nao validada (experimental)"
            list?.firstOrNull() == "ok" -> "verificado ok"
            knownSystemDriverGap() != null -> "driver do sistema conhecido sem Renut: ${knownSystemDriverGap()}"
            !validatedGpu() -> "ainda nao testado, GPU nao validada (experimental)"
            else -> "ainda nao testado"
        }
        val vendor = when {
            DriverRepository.isAdreno() -> "Adreno"
            DriverRepository.isMaliValhall(false) -> "Mali Valhall"
            DriverRepository.isXclipse() -> "Xclipse"
            else -> "outra"
        }
        val offered = if (supported) "oferecido" else "nao oferecido"
        // An explicit "xenos" always stays Xenos, and an explicit "renut" needs only support. Any
        // other choice also needs a validated GPU and no recorded auto-probe failure.
        val effective = if (renderer != "xenos" && supported &&
            (renderer == "renut" || (validatedGpu() && !autoFailed()))) "renut"
            else "xenos"
        val note = if (renderer == "auto" && supported && !validatedGpu())
            " (auto fica no Xenia: GPU nao validada)" else ""
        // The raw file contents are shown on one line, joined with " | ".
        val raw = try {
            File(dir, "renut_support.txt").takeIf { it.isFile }
                ?.readLines()?.joinToString(" | ") { it.trim() }
        } catch (e: Exception) { null }
        val by = try {
            File(dir, "renut_support_driver.txt").takeIf { it.isFile }?.readText()?.trim()
        } catch (e: Exception) { null }
        return "renut: $offered ($verdict); escolha $renderer -> $effective$note; GPU $vendor " +
            "'${gpu.ifEmpty { "?" }}' SoC ${DriverRepository.socName()}; driver ${driver()}; " +
            "renut_support.txt=${raw ?: "-"} (testado com ${by ?: "-"})"
    }
}
