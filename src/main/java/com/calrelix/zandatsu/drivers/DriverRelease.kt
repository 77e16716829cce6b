package com.calrelix.zandatsu.drivers

/** Uma release publicada em uma [DriverSource]. */
data class DriverRelease(
    val source: DriverSource,
    /** Tag crua. */
    val tag: String,
    /** Título legível da release. */
    val title: String,
    /** Data crua. */
    val date: String,
    val assets: List<DriverAsset>,
)
