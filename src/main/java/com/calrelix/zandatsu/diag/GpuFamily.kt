package com.calrelix.zandatsu.diag

import android.os.Build

/**
 * Derives GPU identity from the GL renderer string.
 */
data class GpuFamily(
    /** Trimmed GL renderer string ("?" if empty), with " MC2" appended for known Mali-G57 MC2 SoCs. */
    val name: String,
    /** Classified family, for filtering/report purposes. */
    val family: String,
    /** True if this family is flagged as a known problem. */
    val knownProblem: Boolean,
) {
    companion object {
        /**
         * These are matched against the uppercased SoC model.
         */
        private val G57_MC2 = setOf("MT6789", "MT8781", "MT6781", "MT6833", "MT6835")

        /**
         * @param exempt when true, Adreno 7xx is not flagged as a known problem.
         */
        fun of(glRenderer: String, exempt: Boolean, soc: String = socModel()): GpuFamily {
            val raw = glRenderer.trim().ifEmpty { "?" }
            // "MC2" is appended only when the renderer names Mali-G57 with no "mc" in any case and
            // the SoC is listed. For example, "Mali-G57" on MT6833 becomes "Mali-G57 MC2".
            val renderer = if (raw.contains(Regex("""(?i)mali-g57\b""")) &&
                                !raw.lowercase().contains("mc") && soc.uppercase() in G57_MC2)
                "$raw MC2" else raw
            val lower = renderer.lowercase()
            val mali = Regex("""(?:mali|immortalis)-g(\d+)""").find(lower)?.groupValues?.get(1)
            val adreno = Regex("""adreno[^\d]*(\d+)""").find(lower)?.groupValues?.get(1)
            // Branch order matters. A Mali match wins over PowerVR, Xclipse and Adreno checks on
            // the same string.
            return when {
                mali != null -> {
                    val fam = "mali-g$mali" + if (mali == "57" && "mc2" in lower) "-mc2" else ""
                    val bad = mali in setOf("615", "710", "715", "720", "925") ||
                              (mali == "57" && "mc2" in lower)
                    GpuFamily(renderer, fam, bad)
                }
                "powervr" in lower || lower.startsWith("img ") || "bxm" in lower ->
                    GpuFamily(renderer, "powervr", true)
                "xclipse" in lower -> GpuFamily(renderer, "xclipse", true)
                adreno != null -> {
                    // Adreno 7xx is flagged unless exempt.
                    val major = "${adreno.first()}xx"
                    GpuFamily(renderer, "adreno-$major", major == "7xx" && !exempt)
                }
                else -> GpuFamily(renderer, lower.substringBefore(' ').ifEmpty { "?" }, false)
            }
        }

        /**
         * SOC_MODEL exists only from API 31. An empty result matches no G57_MC2 entry.
         */
        private fun socModel(): String =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL
            else Build.HARDWARE).orEmpty()
    }
}
