/*
 * Groups the graphics settings of one preset into a single read-only value.
 */
package com.calrelix.zandatsu.data

/**
 * Only the first four values must be given; the effect defaults to bilinear and the flags to off.
 */
internal data class RenutPresetSpec(
    val resolution: InternalResolution,
    val shadows: Boolean,
    val bloom: Boolean,
    val anisotropic: Int,
    val effect: String = "bilinear",
    val lazyMips: Boolean = false,
    val shadow1x: Boolean = false,
    val audioLittle: Boolean = false,
)
