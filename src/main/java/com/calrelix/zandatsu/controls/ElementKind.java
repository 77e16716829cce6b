/*
 * Lists the gamepad element shapes; getEntries returns the constants in declaration order, from
 * BUTTON to LOOK, built once from values().
 */
package com.calrelix.zandatsu.controls;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Forma/elemento do gamepad. */
public enum ElementKind {
    BUTTON,
    STICK,
    DPAD,
    LOOK;

    @NotNull
    public static EnumEntries<ElementKind> getEntries() {
        return entries;
    }

    private static final EnumEntries<ElementKind> entries = EnumEntriesKt.enumEntries(values());
}
