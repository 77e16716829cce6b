/*
 * Lists the error categories as plain constants with no data; getEntries returns them in
 * declaration order, from CRASH to GPU_RESET.
 */
package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Tipos de erro. */
public enum ErrorKind {
    CRASH,
    NO_BOOT,
    DRIVER_BOOT,
    DRIVER_INSTALL,
    BAD_ISO,     // imagem errada/corrompida
    IMPORT,      // falha ao importar
    GPU_RESET;

    @NotNull
    public static EnumEntries<ErrorKind> getEntries() {
        return entries;
    }

    private static final EnumEntries<ErrorKind> entries = EnumEntriesKt.enumEntries(values());
}
