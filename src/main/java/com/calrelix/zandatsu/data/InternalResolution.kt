package com.calrelix.zandatsu.data

/**
 * A resolução interna do jogo, a partir de scale + percentagem:
 *   scale ≥3       → 2160p
 *   scale 2 <90%   → 1080p
 *   scale 2 ≥90%   → 1440p
 *   scale <2 ≤60%  → 360p · <90% → 540p · senão 720p.
 */
enum class InternalResolution(val scale: Int, val percent: Int, val label: String) {
    P360(1, 50, "360p"),
    P540(1, 75, "540p"),
    P720(1, 100, "720p"),
    /**
     * pixelFactor here is 0.75 × 0.75 × 4 = 2.25 times the pixels of scale 1 at 100%.
     */
    P1080(2, 75, "1080p"),
    P1440(2, 100, "1440p (2K)"),
    P2160(3, 100, "2160p (4K)"),
    ;

    /** Fator de pixels relativo a scale 1 a 100%. */
    val pixelFactor: Double get() =
        (percent / 100.0) * ((percent / 100.0) * (scale * scale))

    companion object {
        // Branch order matters: scale 3 or more ignores percent, and scale 0 or below falls to the
        // scale-1 cases.
        fun from(scale: Int, percent: Int): InternalResolution = when {
            scale >= 3 -> P2160
            scale == 2 && percent < 90 -> P1080
            scale == 2 -> P1440
            percent <= 60 -> P360
            percent < 90 -> P540
            else -> P720
        }
    }
}
