/*
 * Hosts the SDL-based native game engine and prepares the process environment it reads at startup:
 * app paths, the ISO descriptor, user cvars, Turnip settings, an optional custom Vulkan driver and
 * the log file, all set before super.onCreate. After SDL is up it fixes the display mode and frame
 * rate, enters immersive mode, creates the touch overlay and starts main-thread pollers that
 * confirm the first frames or react to a GPU reset. Key, touch and motion events go to the overlay
 * first, then to PadRouter, and only then to SDL. mOutputHz is shared by requestDisplayRate and
 * applySurfaceFrameRate, and mDriverNote is built across the driver steps before it is logged.
 */
package com.calrelix.zandatsu.game;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.calrelix.zandatsu.controls.PadRouter;
import com.calrelix.zandatsu.data.AppLog;
import com.calrelix.zandatsu.data.AppPaths;
import com.calrelix.zandatsu.data.DisplayRates;
import com.calrelix.zandatsu.data.DriverBootFails;
import com.calrelix.zandatsu.data.GameLib;
import com.calrelix.zandatsu.data.IsoSource;
import com.calrelix.zandatsu.data.SessionState;
import com.calrelix.zandatsu.drivers.DriverKind;
import com.calrelix.zandatsu.drivers.DriverRepository;
import com.calrelix.zandatsu.drivers.TurnipSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    private static final String TAG = "swordman";

    // Bits de compatibilidade do Turnip.
    static final int TURNIP_BC_DECOMPRESS = 8;
    /**
     * Each flag is a distinct power of two, so any set of them fits in one int mask joined with |;
     * for example TURNIP_SINGLE_BUFFER | TURNIP_SYSMEM is 3.
     */
    static final int TURNIP_DEPTH_F32 = 32;
    static final int TURNIP_FULL_SYNC = 64;
    static final int TURNIP_IR3_NOFP16 = 512;
    static final int TURNIP_IR3_NOPREAMBLE = 128;
    static final int TURNIP_IR3_NOUBOOPT = 256;
    static final int TURNIP_NOLRZ_UBWC = 4;
    static final int TURNIP_SIMPLE_PASSES = 16;
    static final int TURNIP_SINGLE_BUFFER = 1;
    static final int TURNIP_SYSMEM = 2;

    /** Nota sobre o driver Vulkan em uso, escrita no log do arranque. */
    private String mDriverNote = "sistema";
    /** TU_DEBUG automatico para esta GPU (vazio se nada a corrigir). */
    private String autoTuDebug = "";

    // -- Overlay de controlos do ecra tatil --
    private GameOverlay mOverlay;

    // -- Taxa de saida pedida --
    int mOutputHz = 60;
    /**
     * Kept so onDestroy can unregister it; it stays null when DisplayManager was unavailable, and
     * is reset to null after teardown.
     */
    private DisplayManager.DisplayListener mDisplayListener;

    /**
     * Maps the stored choice to a sensor-driven orientation: "portrait" and "auto" are recognised,
     * and any other value, including a missing key, falls back to landscape.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void applyOrientation() {
        // MODE_MULTI_PROCESS makes the framework reload the file if it changed on disk, so values
        // written by another process are seen here.
        SharedPreferences prefs = getSharedPreferences("swordman", MODE_MULTI_PROCESS);
        String o = prefs.getString("game_orientation", "landscape");
        int req;
        if ("portrait".equals(o)) req = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        else if ("auto".equals(o)) req = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        else req = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        setRequestedOrientation(req);
    }

    /**
     * SDL's requested width, height, resizable flag and hint are all ignored; the orientation
     * always comes from the user's saved choice.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        applyOrientation();
    }

    /**
     * SDL loads these by name, in this order, before the game library is installed and loaded in
     * loadLibraries.
     */
    @Override
    public String[] getLibraries() {
        return new String[] {
            "SDL3",
            "main",
        };
    }

    /**
     * SDL looks up the native entry point in the file this returns, which is the copy that
     * loadLibraries installs.
     */
    @Override
    public String getMainSharedObject() {
        // libgame.so instalada pelo GameLib.
        File lib = GameLib.INSTANCE.file(this);
        return lib.getAbsolutePath();
    }

    /**
     * Order matters: SDL's own libraries load first, then the game library is installed and loaded
     * from its absolute path.
     */
    @Override
    public void loadLibraries() {
        // 1) Cadeia normal do SDL.
        super.loadLibraries();

        // 2) Instala libgame.so e carrega-a pelo caminho do ficheiro.
        try {
            GameLib.install(this);
        } catch (Exception e) {
            // An install failure is rethrown as UnsatisfiedLinkError, so it surfaces the same way
            // as a failed library load.
            UnsatisfiedLinkError ule = new UnsatisfiedLinkError("libgame.so: " + e.getMessage());
            // Keeps the original exception as the cause, so its stack trace is not lost.
            ule.initCause(e);
            throw ule;
        }
        // System.load needs a full file path, unlike loadLibrary, which searches the app's native
        // library directory.
        System.load(GameLib.INSTANCE.file(this).getAbsolutePath());
    }

    /**
     * Each environment step must run before super.onCreate. Later steps can overwrite earlier ones
     * because setEnv always overwrites, so cvars.txt overrides Turnip values, while the driver
     * step overrides any REX_VULKAN_DRIVER_* given in cvars.txt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before the window is created, so the first layout already uses the chosen
        // orientation.
        applyOrientation();

        // REX_* para o motor nativo; tem de estar definido antes do super.onCreate.
        File appDir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; internal storage is
        // then used for the config, driver and log folders.
        if (appDir == null) appDir = getFilesDir();
        // The result is ignored: mkdirs also returns false when the folder already exists.
        appDir.mkdirs();
        setEnv("REX_APP_DIR", appDir.getAbsolutePath());
        setEnv("REX_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir);
        setEnv("REX_ASYNC_SHADER_COMPILATION", "true");

        // Desliga o sentinela de polling do SDL.
        setEnv("SDL_POLL_SENTINEL", "0");

        // Runs before cvars.txt is read, so an "env:" line there can replace any automatic Turnip
        // variable.
        applyTurnipCompat(appDir);

        // Passa ao motor o descritor da ISO, se houver um.
        int isoFd = IsoSource.openFd(this);
        // A negative value means no ISO is available. Otherwise the descriptor number is passed as
        // decimal text, so descriptor 57 becomes "57".
        if (isoFd >= 0)
            setEnv("ZANDATSU_ISO_FD", Integer.toString(isoFd));

        // Ajustes do Rex: <appDir>/cvars.txt.
        applyCvarOverrides(new File(appDir, "cvars.txt"));

        // Driver Vulkan alternativo; driverCrashedBefore so anota arranques falhados anteriores.
        if (!driverCrashedBefore(appDir)) installCustomVulkanDriver(appDir);

        // Log da sessao: apaga os anteriores antes de arrancar o motor.
        prepareLogFile(appDir);

        // mDriverNote is final only after driverCrashedBefore and installCustomVulkanDriver, so it
        // is logged here, once.
        AppLog.INSTANCE.setProcess("game");
        AppLog.INSTANCE.i("driver", mDriverNote);
        // Paired with markRunning in watchFirstFrames and markEnded in watchGpuReset.
        SessionState.INSTANCE.markStarting(appDir);
        AppLog.INSTANCE.i("game", "arranque: pasta " + appDir.getAbsolutePath() + "/game");

        // Creates SDL's surface and native thread; the code below relies on SDLActivity.mSurface
        // existing.
        super.onCreate(savedInstanceState);
        enterImmersive();
        // The wanted rate may be lowered to 60 by requestDisplayRate when the display has no
        // matching mode.
        mOutputHz = DisplayRates.wantedHz(this);
        installSurfaceRateCallback();
        watchDisplay();
        requestDisplayRate(mOutputHz);
        // Desempenho sustentado; DF_NO_SUSTAINED=1 desliga.
        if (!"1".equals(android.system.Os.getenv("DF_NO_SUSTAINED"))) {
            // A failure here is only logged; startup continues without sustained mode.
            try {
                getWindow().setSustainedPerformanceMode(true);
                Log.i(TAG, "Modo de desempenho sustentado: ligado");
            } catch (RuntimeException e) {
                Log.w(TAG, "Modo de desempenho sustentado indisponivel", e);
            }
        }
        // mOverlay is null until this line and again after onDestroy, which is why every handler
        // and poller checks it.
        mOverlay = new GameOverlay(this);
        mOverlay.onCreate();

        // Confirma o arranque quando aparecem os primeiros frames.
        watchFirstFrames(appDir);

        // Se a GPU reiniciar, volta ao launcher.
        watchGpuReset();

        // Varrimento do Turnip, se estiver armado.
        TurnipSweep.arm(this, appDir);

        // Monitor de CPU da sessao.
        CpuSampler.start();
    }

    /**
     * Mirrors onPause: the overlay resumes after SDL and pauses before it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mOverlay != null) mOverlay.onResume();
    }

    @Override
    public void onPause() {
        if (mOverlay != null) mOverlay.onPause();
        super.onPause();
    }

    /**
     * The display listener is unregistered so no callbacks reach a destroyed activity; the overlay
     * is released and nulled.
     */
    @Override
    public void onDestroy() {
        if (mDisplayListener != null) {
            DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            if (dm != null) dm.unregisterDisplayListener(mDisplayListener);
            mDisplayListener = null;
        }
        if (mOverlay != null) {
            mOverlay.onDestroy();
            mOverlay = null;
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System bars shown by a swipe or a dialog are hidden again whenever the window regains
        // focus.
        if (hasFocus) enterImmersive();
    }

    /**
     * AutoPilot sees every key without consuming it. The overlay is then told about the physical
     * input, and an open overlay menu can claim the key before PadRouter and SDL.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        AutoPilot.onKeyEvent(event);
        // Overlay apanha teclas fisicas (gamepad/teclado) primeiro.
        if (mOverlay != null) {
            mOverlay.onPhysicalInput(event);
            if (mOverlay.onMenuKeyEvent(event)) {
                return true; // menu do overlay aberto consumiu a tecla
            }
        }
        if (PadRouter.INSTANCE.onKey(event)) {
            return true;
        }
        // Back is handled only after PadRouter declines it. Both down and up are consumed, but
        // only a non-cancelled up opens the menu or passes Back to an open one, so SDL never sees
        // Back while the overlay exists.
        if (mOverlay != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == android.view.KeyEvent.ACTION_UP && !event.isCanceled()) {
                if (mOverlay.isMenuOpen()) mOverlay.onBackPressed();
                else mOverlay.openMenu();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch claimed by the overlay is withheld from SDL; otherwise SDL gets it unchanged.
        if (mOverlay != null && mOverlay.onScreenTouch(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Same order as keys for joystick, mouse and other generic motion, without the Back
        // handling.
        if (mOverlay != null) {
            mOverlay.onPhysicalInput(ev);
            if (mOverlay.onMenuMotion(ev)) return true;
        }
        if (PadRouter.INSTANCE.onMotion(ev)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    /**
     * Adds a second callback next to SDL's. On every surfaceChanged the frame rate is set again on
     * the current surface, and three seconds later the actual display rate is logged and sent to
     * the native side.
     */
    private void installSurfaceRateCallback() {
        SurfaceView surface = SDLActivity.mSurface;
        // Without an SDL surface no callback is added, and the surface rate is then set only by
        // requestDisplayRate.
        if (surface == null) return;
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {}
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                applySurfaceFrameRate();
                SDLActivity.mSurface.postDelayed(() -> {
                    float r = getWindowManager().getDefaultDisplay().getRefreshRate();
                    Log.i(TAG, String.format(java.util.Locale.ROOT,
                        "Ecra durante o jogo: %.2f Hz (pedido %d Hz)", r, mOutputHz));
                    reportDisplayRate();
                }, 3000);
            }
        });
    }

    /**
     * Requests mOutputHz on the live surface with FIXED_SOURCE compatibility. A missing or invalid
     * surface is skipped silently, and a framework error is only logged.
     */
    final void applySurfaceFrameRate() {
        SurfaceView surface = SDLActivity.mSurface;
        if (surface == null) return;
        Surface current = surface.getHolder().getSurface();
        if (current == null || !current.isValid()) return;
        try {
            current.setFrameRate(mOutputHz, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        } catch (RuntimeException e) {
            Log.w(TAG, "Surface.setFrameRate falhou", e);
        }
    }

    /**
     * Only changes to the default display are reported. The rate is also reported once right away,
     * so the native side has a value before any change happens.
     */
    private void watchDisplay() {
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (dm == null) return;
        mDisplayListener = new DisplayManager.DisplayListener() {
            @Override public void onDisplayChanged(int displayId) {
                if (displayId == android.view.Display.DEFAULT_DISPLAY) reportDisplayRate();
            }
            @Override public void onDisplayAdded(int displayId) {}
            @Override public void onDisplayRemoved(int displayId) {}
        };
        // Callbacks are delivered on the main looper, the same thread as the rest of the activity.
        dm.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));
        reportDisplayRate();
    }

    /**
     * Forwards the display's current refresh rate to NativeGameState; on error the previously
     * stored value is left in place.
     */
    final void reportDisplayRate() {
        try {
            float rate = getWindowManager().getDefaultDisplay().getRefreshRate();
            NativeGameState.INSTANCE.setDisplayHz(rate);
        } catch (RuntimeException e) {
            Log.w(TAG, "Ecra: taxa da tela indisponivel", e);
        }
    }

    /**
     * Stores the wanted rate, picks a display mode for it and writes the preference into the
     * window, then sets the surface rate with the final mOutputHz. For example, asking for 120 Hz
     * on a display that tops out at 90 Hz finds no mode, so the request falls back to 60 Hz and
     * mOutputHz becomes 60.
     */
    public void requestDisplayRate(int hz) {
        mOutputHz = hz;
        android.view.Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Built only for the log line, as " id:WIDTHxHEIGHT@rate" for each supported mode.
        StringBuilder modes = new StringBuilder();
        try {
            android.view.Display display = getWindowManager().getDefaultDisplay();
            for (android.view.Display.Mode m : display.getSupportedModes()) {
                modes.append(String.format(java.util.Locale.ROOT, " %d:%dx%d@%.2f",
                    m.getModeId(), m.getPhysicalWidth(), m.getPhysicalHeight(), m.getRefreshRate()));
            }
            android.view.Display.Mode mode = DisplayRates.pickMode(display, hz);
            // The hz != 60 test avoids searching a second time for the same 60 Hz mode.
            if (mode == null && hz != 60) {
                Log.w(TAG, String.format(java.util.Locale.ROOT,
                    "Ecra: sem modo de %d Hz nesta tela (maximo %.0f Hz): fica o de 60 Hz",
                    hz, DisplayRates.maxRefreshHz(display)));
                mOutputHz = 60;
                mode = DisplayRates.pickMode(display, 60);
            }
            // With no mode at all, the window asks only for a rate. A mode id of 0 means no
            // preferred mode.
            attrs.preferredRefreshRate = mode != null ? mode.getRefreshRate() : mOutputHz;
            attrs.preferredDisplayModeId = mode != null ? mode.getModeId() : 0;
            Log.i(TAG, String.format(java.util.Locale.ROOT,
                "Ecra: atual %.2f Hz, pedido %d Hz, modo pedido %s, modos:%s",
                display.getRefreshRate(), hz,
                mode != null ? mode.getModeId() + " (" + Math.round(mode.getRefreshRate()) + " Hz)"
                             : "nenhum de " + mOutputHz + " Hz", modes));
        } catch (RuntimeException e) {
            Log.w(TAG, "Ecra: nao foi possivel escolher o modo de " + hz + " Hz", e);
            // The mode id is left as it was, and the rate is whatever mOutputHz held when the
            // error occurred.
            attrs.preferredRefreshRate = mOutputHz;
        }
        window.setAttributes(attrs);
        // Run after setAttributes so the surface asks for the same rate the window now prefers.
        applySurfaceFrameRate();
    }

    /**
     * Makes the window fullscreen and edge to edge, including the cutout area on the short edges,
     * and hides the system bars; a swipe shows them only briefly.
     */
    private void enterImmersive() {
        android.view.Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams attrs = window.getAttributes();
        // setAttributes is called only when the cutout mode actually changes, which avoids an
        // extra relayout on each focus change.
        if (attrs.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }

        window.setDecorFitsSystemWindows(false);
        android.view.WindowInsetsController ic = window.getInsetsController();
        // Without an insets controller the bars stay visible until the next focus change retries.
        if (ic != null) {
            ic.hide(android.view.WindowInsets.Type.systemBars());
            ic.setSystemBarsBehavior(
                android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /** SurfaceView principal do SDL. */
    public static SurfaceView gameSurface() {
        // Null until super.onCreate has created SDL's surface.
        return SDLActivity.mSurface;
    }

    /**
     * Le linhas chave=valor; "env:NOME" define a variavel de ambiente tal qual,
     * as restantes chaves passam a REX_CHAVE.
     */
    private static void applyCvarOverrides(File file) {
        // A missing file, or a directory with that name, leaves the environment untouched.
        if (!file.isFile()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String raw;
            while ((raw = r.readLine()) != null) {
                String line = raw.trim();
                // Blank lines and lines starting with # are skipped; a later line with the same
                // key overwrites an earlier one.
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                // Skips lines with no '=' and lines whose key would be empty, such as "=5".
                if (eq <= 0) continue;
                String name = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                // One pair of surrounding quotes is removed only when both ends have one, so a
                // single " is kept as is.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                // For example, "env:FOO = bar" sets FOO=bar, while "scale = 2" sets REX_SCALE=2.
                if (name.startsWith("env:")) {
                    String rawEnv = name.substring("env:".length()).trim();
                    setEnv(rawEnv, value);
                    Log.i(TAG, "env " + rawEnv + " = " + value);
                } else {
                    // Locale.ROOT keeps the upper-casing independent of the device language.
                    setEnv("REX_" + name.toUpperCase(java.util.Locale.ROOT), value);
                    Log.i(TAG, "cvar " + name + " = " + value);
                }
            }
        } catch (IOException e) {
            // A read error stops the loop, but variables set from earlier lines remain.
            Log.e(TAG, "Falha a ler " + file, e);
        }
    }

    /**
     * Always overwrites an existing value; a failure is only logged, and startup goes on without
     * that variable.
     */
    private static void setEnv(String name, String value) {
        try {
            android.system.Os.setenv(name, value, true);
        } catch (android.system.ErrnoException e) {
            Log.e(TAG, "Falha a definir " + name, e);
        }
    }

    /**
     * Clears the previous session's log files and points the engine at a fresh swordman_last.log
     * unless REX_LOG_FILE was already set, for example by cvars.txt.
     */
    private static void prepareLogFile(File appDir) {
        File logs = new File(appDir, "logs");
        logs.mkdirs();
        File current = new File(logs, "swordman_last.log");
        // Sessao atual parte de papel em branco.
        current.delete();
        // Apaga tambem as outras variantes swordman_last.*.
        File[] stale = logs.listFiles();
        // listFiles returns null when the folder could not be read; then only the main log file
        // has been removed.
        if (stale != null) {
            for (File old : stale) {
                String name = old.getName();
                // Removes siblings such as swordman_last.txt while keeping the main log name.
                if (name.startsWith("swordman_last.") && !name.equals("swordman_last.log"))
                    old.delete();
            }
        }
        // So define REX_LOG_FILE se ainda nao vier definido.
        if (android.system.Os.getenv("REX_LOG_FILE") == null)
            setEnv("REX_LOG_FILE", current.getAbsolutePath());
    }

    /**
     * Removes the old boot-tracking keys from preferences and records the current failure count in
     * mDriverNote. It always returns false, so the custom driver install always runs.
     */
    private boolean driverCrashedBefore(File appDir) {
        SharedPreferences prefs = getSharedPreferences("swordman", MODE_MULTI_PROCESS);
        if (prefs.contains("driver_boot_pending") || prefs.contains("driver_boot_failed"))
            prefs.edit().remove("driver_boot_pending").remove("driver_boot_failed").commit();
        int strikes = DriverBootFails.INSTANCE.read(appDir);
        if (strikes > 0) {
            // For example, 2 failures give "(2 arranque(s) ...)". The leading parenthesis is what
            // installCustomVulkanDriver checks before appending this note.
            mDriverNote = "(" + strikes + " arranque(s) seguidos sem frames com o driver alternativo)";
        }
        return false;
    }

    /**
     * First check at 2 s, then once per second. Once more than 30 frames are reported, the session
     * is marked running and the driver failure count is reset; after 120 checks, about two
     * minutes, it logs a warning and stops.
     */
    private void watchFirstFrames(File appDir) {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            // The counter lives in the Runnable, and reposting the same instance keeps it across
            // runs.
            int tries = 0;
            @Override public void run() {
                // Stops polling once the activity is going away, so no further callbacks are
                // posted.
                if (isFinishing() || isDestroyed()) return;
                if (NativeGameState.INSTANCE.frames() > 30) {
                    AppLog.INSTANCE.i("game", "primeiros frames apresentados");
                    SessionState.INSTANCE.markRunning(appDir);
                    DriverBootFails.reset(appDir);
                    return;
                }
                if (++tries < 120) h.postDelayed(this, 1000); // desiste ao fim de 2 min
                else AppLog.INSTANCE.w("game", "2 min sem frames", null);
            }
        }, 2000);
    }

    /**
     * Polls every 250 ms after a first 1 s delay; an empty reason means no reset has happened.
     */
    private void watchGpuReset() {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override public void run() {
                if (isFinishing() || isDestroyed()) return;
                String reason = NativeGameState.gpuReset();
                if (reason.isEmpty()) {
                    h.postDelayed(this, 250);
                    return;
                }
                AppLog.INSTANCE.e("game", "a GPU reiniciou: " + reason, null);
                // With an overlay, its own exit path handles leaving, and polling stops.
                if (GameActivity.this.mOverlay != null) {
                    GameActivity.this.mOverlay.exitToLauncher();
                    return;
                }
                // Without an overlay, the session is marked ended, the task is removed and the
                // process is killed, taking the native engine with it.
                SessionState.INSTANCE.markEnded(AppPaths.INSTANCE.getAppDir());
                GameActivity.this.finishAndRemoveTask();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 1000);
    }

    /** Copia o driver Vulkan alternativo de <appDir>/driver para a pasta interna e aponta o Rex para ele. */
    private void installCustomVulkanDriver(File appDir) {
        // The copy lives in internal storage, while the user places the driver in the app folder.
        File target = new File(getFilesDir(), "driver");
        File dir = new File(appDir, "driver");
        // Null when the driver folder is missing or cannot be read.
        File[] files = dir.listFiles((d, n) -> n.endsWith(".so"));
        File customLib = DriverRepository.INSTANCE.libraryIn(dir);
        if (files == null || files.length == 0 || customLib == null) {
            // With no usable driver, any earlier copy is deleted and no REX_VULKAN_DRIVER_*
            // variable is set.
            deleteRecursively(target);
            return;
        }
        // Um driver que nao serve para esta GPU e ignorado.
        if (!DriverRepository.INSTANCE.fitsDevice(
                DriverRepository.INSTANCE.kindOf(customLib.getName()), false)) {
            // A driver of the wrong kind for this GPU is treated like no driver at all, and only
            // the note records why.
            deleteRecursively(target);
            mDriverNote = "sistema (" + customLib.getName()
                + " nao serve para esta GPU: ignorado)";
            return;
        }
        File dst = new File(target, customLib.getName());
        try {
            // Copia so quando algum ficheiro mudou.
            boolean dirty = false;
            // A cached file counts as current only when it exists and matches the source in both
            // size and modification time.
            for (File f : files) {
                File cached = new File(target, f.getName());
                if (!cached.isFile() || cached.length() != f.length()
                    || cached.lastModified() != f.lastModified()) {
                    dirty = true;
                    break;
                }
            }
            File[] existing = target.listFiles();
            // Also recopies when the file counts differ; for example, 3 cached files against 2 in
            // the source folder means one was removed.
            if (dirty || existing == null || existing.length != files.length) {
                deleteRecursively(target);
                target.mkdirs();
                for (File f : files) {
                    File cached = new File(target, f.getName());
                    java.nio.file.Files.copy(
                        f.toPath(), cached.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    // Copies the source time, so the next launch's comparison matches and the copy
                    // is skipped.
                    cached.setLastModified(f.lastModified());
                }
            }
            // The trailing slash is part of the value, and these variables are set only after
            // every copy succeeded.
            setEnv("REX_VULKAN_DRIVER_DIR", target.getAbsolutePath() + "/");
            setEnv("REX_VULKAN_DRIVER_NAME", dst.getName());
            Log.i(TAG, "Driver Vulkan alternativo: " + dst.getName());
            // For example, "alternativo: x.so (2 arranque(s) ...)" when driverCrashedBefore left a
            // note.
            mDriverNote = "alternativo: " + dst.getName() + (mDriverNote.startsWith("(") ? " " + mDriverNote : "");
        } catch (IOException e) {
            Log.e(TAG, "Falha a instalar o driver " + customLib, e);
            // The engine falls back to the system driver because the REX_VULKAN_DRIVER_* variables
            // were not set.
            mDriverNote = "sistema (falha a copiar " + customLib.getName() + ": " + e.getMessage() + ")";
        }
    }

    /**
     * Deletes depth first. A plain file has no children, a missing path does nothing, and failed
     * deletions are ignored.
     */
    private static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }

    private void applyTurnipCompat(File appDir) {
        SharedPreferences prefs = getSharedPreferences("swordman", MODE_MULTI_PROCESS);

        // Apaga as flags de compatibilidade guardadas e desliga a bisseccao.
        if (prefs.contains("turnip_compat_flags") || prefs.getBoolean("turnip_bisect", false)) {
            // Saved flags are removed and bisection is switched off on every launch.
            prefs.edit().remove("turnip_compat_flags").putBoolean("turnip_bisect", false).commit();
        }

        // Driver escolhido em <appDir>/driver; so conta numa GPU Adreno e se nao for RADV.
        File driverLib = DriverRepository.INSTANCE.libraryIn(
            new File(appDir, "driver"));
        // The automatic Turnip settings apply only when a driver library exists, the GPU is an
        // Adreno and the driver kind is not RADV.
        boolean customTurnip = driverLib != null && DriverRepository.INSTANCE.isAdreno()
            && DriverRepository.INSTANCE.kindOf(driverLib.getName()) != DriverKind.RADV;
        TurnipSupport.Gpu gpu = TurnipSupport.detect();
        Log.i(TAG, "GPU: " + gpu + " kgsl=" + TurnipSupport.hasKgsl()
                + " driver=" + (driverLib != null ? driverLib.getName() : "sistema"));

        // Bisseccao das reescritas do Turnip: um passo por arranque.
        if (customTurnip && prefs.getBoolean("turnip_bisect", false)) {
            String[][] sweep = TurnipSupport.steps(
                    prefs.getString("turnip_sweep_set", "driver"));
            int n = prefs.getInt("turnip_bisect_step", 0);
            // floorMod keeps the index in range even for a negative stored step; for example, -1
            // with 4 steps gives 3, and the step saved next is (3 + 1) % 4 = 0.
            int step = Math.floorMod(n, sweep.length);
            prefs.edit()
                .putInt("turnip_bisect_step", (step + 1) % sweep.length)
                .putString("turnip_sweep_label", sweep[step][0])
                .commit();
            for (String kv : sweep[step][1].split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0) setEnv(kv.substring(0, eq), kv.substring(eq + 1));
            }
            String msg = "Turnip bisect passo " + sweep[step][0] + " [" + sweep[step][1]
                + "] driver " + driverLib.getName();
            Log.i(TAG, msg);
            try {
                File logFile = new File(new File(appDir, "logs"), "turnip_bisect.txt");
                logFile.getParentFile().mkdirs();
                try (java.io.Writer w = new java.io.FileWriter(logFile, true)) {
                    w.write(new java.util.Date() + "  " + msg + "\n");
                }
            } catch (IOException e) { Log.w(TAG, "turnip_bisect.txt", e); }
            return;
        }

        // Variaveis automaticas do Turnip para esta GPU.
        if (customTurnip) {
            HashMap<String, String> envs = new HashMap<>();
            // applyAutoEnv fills the map with the variables chosen for the detected GPU, and each
            // entry except TU_DEBUG is exported right away.
            TurnipSupport.applyAutoEnv(gpu, envs);
            for (Map.Entry<String, String> e : envs.entrySet()) {
                // TU_DEBUG fica guardado e e definido mais abaixo.
                if (e.getKey().equals("TU_DEBUG")) continue;
                setEnv(e.getKey(), e.getValue());
                Log.i(TAG, "Turnip: " + e.getKey() + "=" + e.getValue() + " (automatico)");
            }
            // Left as "" when no custom Turnip driver applies or the map holds no TU_DEBUG.
            autoTuDebug = envs.containsKey("TU_DEBUG") ? envs.get("TU_DEBUG") : "";
        }

        // Nothing more to export when no automatic TU_DEBUG value exists.
        if (autoTuDebug.isEmpty()) return;
        StringBuilder tuDebug = new StringBuilder();
        if (!autoTuDebug.isEmpty()) tuDebug.append(autoTuDebug).append(',');
        if (tuDebug.length() > 0) {
            // The trailing comma is dropped, so a stored "x" becomes "x," and then "x" again
            // before it is exported.
            tuDebug.setLength(tuDebug.length() - 1);
            setEnv("TU_DEBUG", tuDebug.toString());
        }
        StringBuilder shaderDebug = new StringBuilder();
        if (shaderDebug.length() > 0) {
            shaderDebug.setLength(shaderDebug.length() - 1);
            setEnv("IR3_SHADER_DEBUG", shaderDebug.toString());
            Log.i(TAG, "Turnip: IR3_SHADER_DEBUG=" + shaderDebug);
        }
        Log.i(TAG, "Correcoes do Turnip: flags 0 TU_DEBUG=" + tuDebug);
    }

}
