package com.calrelix.zandatsu.controls;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Entrada física do gamepad, com nomes neutros. */
public enum PadInput {
    /**
     * Eighteen inputs. Reordering them changes ordinal() and getEntries, which follow these groups
     * in order.
     */
    A, B, X, Y,               // ABXY
    LB, RB, LT, RT,           // ombros e gatilhos
    BACK, START,
    L3, R3,                   // cliques dos sticks
    UP, DOWN, LEFT, RIGHT,    // D-pad
    FORWARD, BACKWARD;

    @NotNull
    public static EnumEntries<PadInput> getEntries() {
        return entries;
    }

    private static final EnumEntries<PadInput> entries = EnumEntriesKt.enumEntries(values());
}
