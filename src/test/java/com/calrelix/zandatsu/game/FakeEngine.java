package com.calrelix.zandatsu.game;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native game engine, a host that can't be had here: answers NativeGameState's JNI calls the
 * way the engine would and records what reached it. With {@code present} false every call fails to
 * link, as without the game library. Used with
 * {@code instrumentedPackages = ["com.calrelix.zandatsu.game.NativeGameState"]}.
 */
@Implements(className = "com.calrelix.zandatsu.game.NativeGameState", isInAndroidSdk = false)
public class FakeEngine {
    public static volatile boolean present;
    public static volatile long frames;
    public static volatile int mode;
    public static volatile String gpuReset;
    public static volatile boolean paused;
    public static volatile int volume;
    public static volatile float displayHz;
    /** Each setCvars call, in order. */
    public static final List<Map<String, String>> cvars = new ArrayList<>();
    public static final Map<String, String> live = new HashMap<>();
    public static final List<String> dumps = new ArrayList<>();

    static { reset(); }

    public static synchronized void reset() {
        present = true; frames = 0; mode = -1; gpuReset = ""; paused = false; volume = -1; displayHz = 0;
        cvars.clear(); live.clear(); dumps.clear();
        try {
            // A new game process starts with the bridge available.
            java.lang.reflect.Field f = NativeGameState.class.getDeclaredField("available");
            f.setAccessible(true);
            f.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every cvar sent so far, the last value of each. */
    public static synchronized Map<String, String> sent() {
        Map<String, String> all = new LinkedHashMap<>();
        for (Map<String, String> m : cvars) all.putAll(m);
        return all;
    }

    private static void link() {
        if (!present) throw new UnsatisfiedLinkError("no libgame.so");
    }

    @Implementation protected static void nativeSetVolume(int v) { link(); volume = v; }
    @Implementation protected static int nativeFrameRefreshes() { link(); return 1; }
    @Implementation protected static void nativeSetDisplayHz(float hz) { link(); displayHz = hz; }
    @Implementation protected static int nativePlayMode() { link(); return mode; }
    @Implementation protected static long nativeFrames() { link(); return frames; }
    /** The engine appends each line to its log file, REX_LOG_FILE of its environment. */
    @Implementation protected static synchronized void nativeLogLine(String line) {
        link();
        String file = EnvShadow.env.get("REX_LOG_FILE");
        if (file == null) return;
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(line + "\n");
        } catch (IOException e) {
            // As the engine: a log line that can't be written is dropped.
        }
    }
    @Implementation protected static boolean nativeInvokeCommand(String name, String args) { link(); return true; }
    @Implementation protected static synchronized boolean nativeSetCvars(String[] names, String[] values, boolean create) {
        link();
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) m.put(names[i], values[i]);
        cvars.add(m);
        live.putAll(m);
        return true;
    }
    @Implementation protected static synchronized String nativeGetCvar(String name) {
        link();
        String v = live.get(name);
        return v == null ? "" : v;
    }
    @Implementation protected static void nativeSetSkipPs(String csv) { link(); }
    @Implementation protected static String nativePresentInfo() { link(); return "fake"; }
    @Implementation protected static String nativeBattleDebug() { link(); return "mode=" + mode; }
    @Implementation protected static synchronized boolean nativeDumpFight(String path, int slot, long seq) {
        link(); dumps.add(path); return true;
    }
    @Implementation protected static int nativeFightFlag() { link(); return 0; }
    @Implementation protected static String nativePsCensus(boolean once) { link(); return ""; }
    @Implementation protected static long[] nativeGpuStats() { link(); return new long[2]; }
    @Implementation protected static String nativeGpuReset() { link(); return gpuReset; }
    @Implementation protected static boolean nativeSyncPause(boolean pause, boolean focus) { link(); paused = pause; return pause; }
    @Implementation protected static void nativeForceResume() { link(); paused = false; }
}
