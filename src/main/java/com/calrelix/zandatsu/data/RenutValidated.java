package com.calrelix.zandatsu.data;

/** Flags de efeito do Renut já validados. */
public final class RenutValidated {
    /**
     * static final boolean constants are inlined into callers at compile time.
     */
    public static final boolean BLOOM = true;
    public static final boolean PRESETS = true;
    public static final boolean SHADOWS = true;
    /**
     * The private constructor makes this the only instance.
     */
    public static final RenutValidated INSTANCE = new RenutValidated();

    private RenutValidated() {}
}
