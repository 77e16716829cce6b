package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Modo de framerate da renderização. fps = taxa-alvo; outputHz = taxa de saída. */
public enum FrameMode {
    /**
     * The ratio of outputHz to fps is 2, 1 and 2: 60/30, 60/60 and 120/60. No mode outputs below
     * its fps.
     */
    FPS30(30, 60),
    FPS60(60, 60),
    FPS120_INTERP(60, 120);  // saída a 120 Hz com interpolação

    private final int fps;
    private final int outputHz;

    @NotNull
    public static EnumEntries<FrameMode> getEntries() {
        return entries;
    }

    private static final EnumEntries<FrameMode> entries = EnumEntriesKt.enumEntries(values());

    FrameMode(int fps, int outputHz) {
        this.fps = fps;
        this.outputHz = outputHz;
    }

    public final int getFps() {
        return fps;
    }

    public final int getOutputHz() {
        return outputHz;
    }
}
