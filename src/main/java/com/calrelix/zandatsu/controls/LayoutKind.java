package com.calrelix.zandatsu.controls;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Qual dos layouts de controle é mostrado: jogo, menu ou completo. */
public enum LayoutKind {
    /**
     * GAMEPLAY, MENU, FULL keep this order in getEntries and ordinal().
     */
    GAMEPLAY,
    MENU,
    FULL;

    @NotNull
    public static EnumEntries<LayoutKind> getEntries() {
        return entries;
    }

    private static final EnumEntries<LayoutKind> entries = EnumEntriesKt.enumEntries(values());
}
