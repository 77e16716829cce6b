package com.calrelix.zandatsu.data

import com.calrelix.zandatsu.drivers.DriverRepository
import com.calrelix.zandatsu.drivers.TurnipSupport

/**
 * The settings profile suggested for this device's GPU, shown by the first-run profile picker
 * and the GPU notice.
 */
object GpuSuggestion {

    /**
     * [family] names the GPU family ("Adreno", "Mali Valhall", …, or the GPU/SoC name when none
     * fits). [known] is the recognised Adreno model and its generation, e.g. "Adreno 650 (a6xx)",
     * or null when the SoC is not in Turnip's table. [tier] is the profile index 0..4 (minimum,
     * light, balanced, high, ultra), the same order as [GraphicsPreset] and [RenutPreset].
     */
    data class Suggestion(val family: String, val known: String?, val tier: Int)

    fun detect(): Suggestion {
        val gpu = TurnipSupport.detect()
        val family = when {
            DriverRepository.isAdreno() -> "Adreno"
            DriverRepository.isMaliValhall() -> "Mali Valhall"
            DriverRepository.isMali() -> "Mali"
            DriverRepository.isXclipse() -> "Xclipse"
            else -> DriverRepository.gpuName().ifEmpty { DriverRepository.socName() }
        }
        val known = if (gpu.adreno != 0) "Adreno ${gpu.adreno} (${gpu.gen})" else null
        return Suggestion(family, known, recommendedPreset().ordinal)
    }
}
