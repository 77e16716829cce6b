/*
 * Draws fixed random values once per instance: speed in [0.5, 1.5), delay [0, 0.1), life [0.16,
 * 0.38).
 */
package com.calrelix.zandatsu.ui.components

import kotlin.random.Random

internal class Spark(r: Random) {
    val dir = r.nextFloat()
    val speed = r.nextFloat() * 1.0f + 0.5f
    val delay = r.nextFloat() * 0.1f
    val life = r.nextFloat() * 0.22f + 0.16f
    val along = r.nextFloat()
}
