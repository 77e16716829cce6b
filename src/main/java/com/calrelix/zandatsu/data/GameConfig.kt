/*
 * Translates graphics presets, renut presets and frame modes into GameConfig fields and back, and
 * picks a starting preset from the device's SoC and GPU. Two private spec overloads hold each
 * preset's settings. The with functions copy those settings into a config, and the matching
 * functions compare a config against them, so a freshly applied preset is recognised again. The
 * frame mode is read only from frameRate, while withFrameMode writes both frameRate and
 * frameInterpolation.
 */
package com.calrelix.zandatsu.data

// Разрешения ренута, от лёгкого к тяжёлому.
val RENUT_RESOLUTIONS = listOf(
    InternalResolution.P360,
    InternalResolution.P540,
    InternalResolution.P720,
    InternalResolution.P1080,
    InternalResolution.P1440,
    InternalResolution.P2160,
)

/** Экспериментальные разрешения ренута: в подписи помечаются «*». */
val RENUT_EXPERIMENTAL = setOf(InternalResolution.P1080, InternalResolution.P1440, InternalResolution.P2160)

// Все разрешения, кроме 1080p.
val XENOS_RESOLUTIONS = InternalResolution.entries.filter { it != InternalResolution.P1080 }

/** Ориентиры FPS пресетов ренута на конкретных устройствах. */
val RENUT_PRESET_TARGETS = listOf(
    "Snapdragon 480+, 540p FSR: 30–50 fps",
    "RG Cube (Mali-G57), 540p FSR: 40–56 fps",
    "Retroid Pocket 5, 720p: 60 fps",
    "Retroid Pocket 5, 1080p: 56 fps · AYN Thor, 1080p FSR: 60 fps",
    "AYN Odin 3, 2K FSR: 60 fps",
)

/** Подпись разрешения для ренута; экспериментальные помечаются «*». */
val InternalResolution.renutLabel: String get() =
    when (this) {
        // Only 1440p and 2160p get new names; 1080p keeps its own label but gains the star. So
        // P1440 becomes "2K*" and P720 stays plain.
        InternalResolution.P1440 -> "2K"
        InternalResolution.P2160 -> "4K"
        else -> label
    } + if (this in RENUT_EXPERIMENTAL) "*" else ""

/** Значения cvar для режима кадров. */
fun FrameMode.cvars(): Map<String, String> = mapOf(
    "frame_rate" to "60",
    "dbz3_frame_interpolation" to (this == FrameMode.FPS120_INTERP).toString(),
    // В режиме 30 fps включается пропуск кадров.
    "dbz3_frameskip" to if (this == FrameMode.FPS30) "1" else "0",
)

/**
 * Only exactly 30 counts as FPS30, and any value from 100 up counts as interpolated. Everything
 * else, such as 45 or 60, reads as FPS60. The values written by withFrameMode (30, 60, 120) map
 * back to the same mode.
 */
val GameConfig.frameMode: FrameMode get() = when {
    frameRate == 30 -> FrameMode.FPS30
    frameRate >= 100 -> FrameMode.FPS120_INTERP
    else -> FrameMode.FPS60
}

/**
 * Interpolation is switched on only for FPS120_INTERP and cleared for the other two modes.
 */
fun GameConfig.withFrameMode(m: FrameMode): GameConfig = copy(
    frameRate = when (m) {
        FrameMode.FPS30 -> 30
        FrameMode.FPS60 -> 60
        FrameMode.FPS120_INTERP -> 120
    },
    frameInterpolation = m == FrameMode.FPS120_INTERP,
)

val GraphicsPreset.resolution: InternalResolution get() = spec(this).resolution

/** Пресет, чьи настройки совпадают с конфигом, или null. */
fun GameConfig.matchingPreset(): GraphicsPreset? =
    GraphicsPreset.entries.firstOrNull { p ->
        val s = spec(p)
        // Besides the spec fields, fxaa must be "none" and glowOff and fxLow must be false, which
        // are the values withPreset sets. A config with frameRate 30 can only match a preset whose
        // spec has fps30. The first matching entry in declaration order wins.
        resolution == s.resolution &&
            fxaa == "none" &&
            anisotropic == s.anisotropic &&
            presentEffect == s.presentEffect &&
            (frameRate == 30) == s.fps30 &&
            shadows == s.shadows &&
            glowBlur == s.glowBlur && !glowOff && !fxLow
    }

/**
 * Рекомендация пресета по модели SoC устройства (Build.SOC_MODEL/HARDWARE/BOARD),
 * а на Adreno — по номеру GPU.
 */
fun recommendedPreset(): GraphicsPreset {
    // SOC_MODEL exists only from Android 12 (API 31), so older devices match on HARDWARE and BOARD
    // alone. The parts are joined with spaces.
    val raw = (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
        android.os.Build.SOC_MODEL ?: "" else "") + " " + android.os.Build.HARDWARE +
        " " + android.os.Build.BOARD
    // Upper-casing with Locale.ROOT makes the substring checks independent of case and device
    // locale.
    val id = raw.uppercase(java.util.Locale.ROOT)
    // This branch covers devices that are neither Adreno nor carry a Qualcomm model prefix. The
    // checks run in order and the first hit wins, which is why the specific MT6 models come before
    // the broad "MT8" catch-all. An unrecognised chip gets LIGHT.
    if (!com.calrelix.zandatsu.drivers.DriverRepository.isAdreno() &&
        !id.hasAnyOf("SM8", "SM7", "SM6", "SM4", "SDM")
    ) {
        // MediaTek Dimensity / Helio.
        if (id.hasAnyOf("MT6989", "MT6991", "MT6985", "MT6983",
                "MT6897", "MT6896", "MT6895")) return GraphicsPreset.HIGH
        if (id.hasAnyOf("MT6893", "MT6891", "MT6886")) return GraphicsPreset.BALANCED
        if (id.hasAnyOf("MT6877", "MT6875", "MT6873", "MT6855", "MT6853",
                "MT6833", "MT6879")) return GraphicsPreset.LIGHT
        // "MT8" ловит любые модели серии MT8.
        if (id.hasAnyOf("MT6789", "MT6785", "MT6781", "MT6769", "MT6768",
                "MT6765", "MT6762", "MT8")) return GraphicsPreset.MINIMUM
        // Unisoc.
        if (id.hasAnyOf("T820", "T770", "T760", "T750", "UMS9620")) return GraphicsPreset.LIGHT
        if (id.hasAnyOf("T606", "T610", "T612", "T616", "T618", "UMS512", "UMS9230")) return GraphicsPreset.MINIMUM
        // Exynos и Tensor.
        if (id.hasAnyOf("S5E9925", "S5E9945", "S5E9955")) return GraphicsPreset.HIGH
        if (id.hasAnyOf("GS101", "GS201", "ZUMA", "TENSOR")) return GraphicsPreset.BALANCED
        return GraphicsPreset.LIGHT
    }
    // Adreno: сначала по номеру GPU, без номера — по модели SoC.
    val adreno = com.calrelix.zandatsu.drivers.TurnipSupport.detect().adreno
    // The order matters: 810 is caught before the ranges, and 710 returns LIGHT before 640..729
    // could give BALANCED. For example, 740 gives HIGH and 750 gives ULTRA. Values of 0 or below,
    // and gaps such as 751..809 or 811..824, fall through to SoC model matching.
    if (adreno == 810) return GraphicsPreset.BALANCED
    if (adreno == 750 || adreno >= 825) return GraphicsPreset.ULTRA
    if (adreno in 730..749) return GraphicsPreset.HIGH
    if (adreno == 710) return GraphicsPreset.LIGHT
    if (adreno in 640..729) return GraphicsPreset.BALANCED
    if (adreno in 618..639) return GraphicsPreset.LIGHT
    if (adreno in 1..617) return GraphicsPreset.MINIMUM
    if (id.hasAnyOf("SM8750", "SM8650", "SM8735", "SM8845",
            "SM8850")) return GraphicsPreset.ULTRA
    if (id.hasAnyOf("SM8550", "SM8475", "SM8450", "SM8635",
            "SM7675")) return GraphicsPreset.HIGH
    if (id.hasAnyOf("SM8350", "SM8250", "SM8150", "KONA",
            "LAHAINA", "MSMNILE")) return GraphicsPreset.BALANCED
    return GraphicsPreset.LIGHT
}

/**
 * This is a plain substring test, true if any given fragment occurs anywhere in the string.
 */
private fun String.hasAnyOf(vararg s: String) = s.any { this.contains(it) }

/**
 * MINIMUM and LIGHT differ only in resolution, and only ULTRA uses bilinear presentation instead
 * of FSR.
 */
private fun spec(preset: GraphicsPreset) = when (preset) {
    GraphicsPreset.MINIMUM -> PresetSpec(InternalResolution.P360, true,
        "fsr", -1, false, false,
    )
    GraphicsPreset.LIGHT -> PresetSpec(InternalResolution.P540, true,
        "fsr", -1, false, false,
    )
    GraphicsPreset.BALANCED -> PresetSpec(InternalResolution.P540, false,
        "fsr", -1, false, false)
    GraphicsPreset.HIGH -> PresetSpec(InternalResolution.P720, false,
        "fsr", 4, true, false)
    GraphicsPreset.ULTRA -> PresetSpec(InternalResolution.P1440, false,
        "bilinear", 5, true, true,)
}

/** Как [matchingPreset], но для пресетов ренута. */
fun GameConfig.matchingRenutPreset(): RenutPreset? =
    RenutPreset.entries.firstOrNull { p ->
        val s = spec(p)
        resolution == s.resolution &&
            anisotropic == s.anisotropic &&
            presentEffect == s.effect &&
            renutLazyMips == s.lazyMips &&
            renutShadow1x == s.shadow1x &&
            audioLittleCores == s.audioLittle &&
            renutShadows == s.shadows && renutBloom == s.bloom
    }

/**
 * MINIMUM and LOW differ only in the second and third flags. MEDIUM and HIGH pass no effect and
 * enable lazyMips instead, and ULTRA is the only preset that leaves audioLittle unset.
 */
private fun spec(preset: RenutPreset): RenutPresetSpec = when (preset) {
    RenutPreset.MINIMUM -> RenutPresetSpec(InternalResolution.P540, false, false, -1, "fsr", true, audioLittle = true)
    RenutPreset.LOW -> RenutPresetSpec(InternalResolution.P540, true, true, -1, "fsr", true, audioLittle = true)
    RenutPreset.MEDIUM -> RenutPresetSpec(InternalResolution.P720, true, true, -1, lazyMips = true, audioLittle = true)
    RenutPreset.HIGH -> RenutPresetSpec(InternalResolution.P1080, true, true, -1, lazyMips = true, shadow1x = true, audioLittle = true)
    RenutPreset.ULTRA -> RenutPresetSpec(InternalResolution.P1440, true, true, 5, "fsr", true)
}

/** Применяет настройки пресета ренута и запоминает его имя. */
fun GameConfig.withRenutPreset(p: RenutPreset): GameConfig {
    // Every field compared by matchingRenutPreset is written here, along with the preset name. As
    // a result, chosenRenutPreset returns p right after this call until a setting is changed by
    // hand.
    val s = spec(p)
    return copy(
        resolution = s.resolution,
        resolutionScreen = false,
        anisotropic = s.anisotropic,
        presentEffect = s.effect,
        renutShadows = s.shadows,
        renutBloom = s.bloom,
        renutLazyMips = s.lazyMips,
        renutShadow1x = s.shadow1x,
        audioLittleCores = s.audioLittle,
        renutPreset = p.name,
    )
}

fun GameConfig.withPreset(p: GraphicsPreset): GameConfig {
    val s = spec(p)
    return copy(
        frameRate = if (s.fps30) 30 else if (frameRate == 30) 60 else frameRate,
        resolution = s.resolution,
        resolutionScreen = false,
        fsrQuality = "auto",
        fxaa = "none",
        presentEffect = s.presentEffect,
        anisotropic = s.anisotropic,
        // В 30-кадровом пресете интерполяция снимается, иначе остаётся как была.
        frameInterpolation = if (s.fps30) false else frameInterpolation,
        shadows = s.shadows,
        glowBlur = s.glowBlur,
        glowOff = false,
        fxLow = false,
    )
}

/** Совпадающий с конфигом пресет ренута, если именно он и был выбран. */
fun GameConfig.chosenRenutPreset(): RenutPreset? =
    matchingRenutPreset()?.takeIf { it.name == renutPreset }
