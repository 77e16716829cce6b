package com.calrelix.zandatsu.data

/**
 * Settings of one [GraphicsPreset]: what withPreset applies and matchingPreset compares.
 * fps30 is true for presets that run at 30 fps.
 */
internal data class PresetSpec(
    val resolution: InternalResolution,
    val fps30: Boolean,
    val presentEffect: String,
    val anisotropic: Int,
    val shadows: Boolean,
    val glowBlur: Boolean,
)
