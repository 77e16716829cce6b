package com.calrelix.zandatsu.drivers

/** Um arquivo anexo de uma release. */
data class DriverAsset(val name: String, val url: String, val size: Long)
