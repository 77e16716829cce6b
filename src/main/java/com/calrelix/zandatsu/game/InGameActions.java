package com.calrelix.zandatsu.game;

import com.calrelix.zandatsu.controls.LayoutKind;

/** Actions the in-game overlay can trigger on the running game. */
public interface InGameActions {
    /**
     * Implementers must supply these; the defaults below drop the display rate and report no
     * self-test.
     */
    void openEditor();
    void closeEditor();
    void applyAppearance();
    void captureFrames();
    void exitToLauncher();
    void resume();

    /** Passes the display rate on to the game; ignored by default. */
    default void setDisplayRate(int rate) {}

    /** Returns whether a self-test was started. */
    default boolean startSelfTest() { return false; }

    boolean isInBattle();

    /**
     * Only two kinds result: GAMEPLAY in battle, MENU for everything else.
     */
    default LayoutKind currentLayoutKind() {
        return isInBattle() ? LayoutKind.GAMEPLAY : LayoutKind.MENU;
    }
}
