package com.calrelix.zandatsu.ui.theme;

import androidx.compose.ui.graphics.ColorKt;

public final class DfColors {
    public static final DfColors INSTANCE = new DfColors();

    private DfColors() {}

    /**
     * Each getter returns a packed Compose colour as a long.
     */
    private static final long Night = ColorKt.Color(0xFF0A0B0DL);
    private static final long Panel = ColorKt.Color(0xFF16181CL);
    private static final long Royal = ColorKt.Color(0xFF2B3038L);
    private static final long Lavender = ColorKt.Color(0xFF7CC4E4L);
    private static final long Gold = ColorKt.Color(0xFFE3263AL);
    private static final long Cream = ColorKt.Color(0xFFE4E7EBL);
    private static final long Ember = ColorKt.Color(0xFFFF6A3DL);
    private static final long Steel = ColorKt.Color(0xFF8C96A3L);
    /**
     * The names below are aliases, not new colours. Orange is Ember, Yellow is Gold, Blue is
     * Lavender, BlueDeep is Royal and Navy is Night. StarRed is Yellow and so also Gold. Changing
     * Gold therefore also changes Yellow and StarRed.
     */
    private static final long Orange = Ember;
    private static final long OrangeDeep = ColorKt.Color(0xFFB81D2EL);
    private static final long Yellow = Gold;
    private static final long Blue = Lavender;
    private static final long BlueDeep = Royal;
    private static final long Navy = Night;
    private static final long StarRed = Yellow;
    private static final long Ok = ColorKt.Color(0xFF3FBF8FL);
    private static final long Warn = ColorKt.Color(0xFFFFB020L);
    private static final long Error = ColorKt.Color(0xFFFF5A4EL);

    public final long getNight_0d7_KjU() { return Night; }
    public final long getPanel_0d7_KjU() { return Panel; }
    public final long getRoyal_0d7_KjU() { return Royal; }
    public final long getLavender_0d7_KjU() { return Lavender; }
    public final long getGold_0d7_KjU() { return Gold; }
    public final long getCream_0d7_KjU() { return Cream; }
    public final long getEmber_0d7_KjU() { return Ember; }
    public final long getSteel_0d7_KjU() { return Steel; }
    public final long getOrange_0d7_KjU() { return Orange; }
    public final long getOrangeDeep_0d7_KjU() { return OrangeDeep; }
    public final long getYellow_0d7_KjU() { return Yellow; }
    public final long getBlue_0d7_KjU() { return Blue; }
    public final long getBlueDeep_0d7_KjU() { return BlueDeep; }
    public final long getNavy_0d7_KjU() { return Navy; }
    public final long getStarRed_0d7_KjU() { return StarRed; }
    public final long getOk_0d7_KjU() { return Ok; }
    public final long getWarn_0d7_KjU() { return Warn; }
    public final long getError_0d7_KjU() { return Error; }
}
