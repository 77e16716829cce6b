/*
 * Holds two fixed lists of five double values each, RP5 and CUBE. They are reachable as static
 * fields or through the singleton's getters.
 */
package com.calrelix.zandatsu.ui.screens;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class ProfileFps {
    public static final ProfileFps INSTANCE = new ProfileFps();

    private ProfileFps() {}

    public static final List<Double> RP5 = ArraysKt.asList(new Double[]{58.1, 56.8, 58.2, 55.8, 57.3});
    public static final List<Double> CUBE = ArraysKt.asList(new Double[]{36.4, 41.5, 14.7, 10.4, 6.7});

    public final List<Double> getRP5() { return RP5; }
    public final List<Double> getCUBE() { return CUBE; }
}
