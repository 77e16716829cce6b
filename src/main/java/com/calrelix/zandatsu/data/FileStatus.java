package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Resultado da verificação de um arquivo. */
public enum FileStatus {
    /**
     * OK comes first, with ordinal 0. The three failure states follow in a fixed order.
     */
    OK,         // presente e válido
    MISSING,    // ausente
    DIFFERENT,  // presente mas com conteúdo diferente
    WRONG_SIZE; // tamanho errado

    @NotNull
    public static EnumEntries<FileStatus> getEntries() {
        return entries;
    }

    private static final EnumEntries<FileStatus> entries = EnumEntriesKt.enumEntries(values());
}
