/*
 * Stores launcher settings as typed Kotlin properties over one SharedPreferences file named by
 * PREFS_NAME, using the keys declared in the companion object. Each getter reads straight from the
 * preferences with a built-in default, so the object caches nothing and a second instance sees the
 * same values. Setters write through apply(). Enum settings are saved as each constant's key
 * string and mapped back on read, with a default constant when nothing matches. Driver boot state
 * combines two preference keys with the counter read through DriverBootFails and the active folder
 * from DriverRepository.
 */
package com.calrelix.zandatsu.data

import android.content.Context
import android.content.SharedPreferences
import com.calrelix.zandatsu.drivers.DriverRepository
import java.io.File

/**
 * Tiny, synchronous launcher prefs backed by SharedPreferences.
 */
class LauncherPrefs(context: Context) {

    /**
     * Holding the application context rather than the one passed in keeps a long-lived instance
     * from retaining an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * The getter calls getSharedPreferences on every access instead of keeping a reference. The
     * suppression covers the deprecated MODE_MULTI_PROCESS flag, which on older platform versions
     * makes that call reload the file when another process has changed it.
     */
    @Suppress("DEPRECATION")
    private val prefs: SharedPreferences
        get() = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS)

    /**
     * apply() updates the in-memory map at once, so the next get in this process sees the new
     * value, while the disk write finishes in the background. A process kill right after a set can
     * lose the change.
     */
    var skipLogos: Boolean
        get() = prefs.getBoolean(KEY_SKIP_LOGOS, false)
        set(v) = prefs.edit().putBoolean(KEY_SKIP_LOGOS, v).apply()

    var themeMode: ThemeMode
        get() {
            val stored = prefs.getString(KEY_THEME, null)
            // A missing key and an unknown string both fall through to GAME. For example, a stored
            // "retro" that matches no key reads as ThemeMode.GAME. The enum properties below use
            // the same lookup-with-default pattern.
            return ThemeMode.values().firstOrNull { it.key == stored } ?: ThemeMode.GAME
        }
        set(v) = prefs.edit().putString(KEY_THEME, v.key).apply()

    var pauseOnMenus: Boolean
        get() = prefs.getBoolean(KEY_PAUSE_MENUS, true)
        set(v) = prefs.edit().putBoolean(KEY_PAUSE_MENUS, v).apply()

    var profileChosen: Boolean
        get() = prefs.getBoolean(KEY_PROFILE_CHOSEN, false)
        set(v) = prefs.edit().putBoolean(KEY_PROFILE_CHOSEN, v).apply()

    var touchEnabled: Boolean
        get() = prefs.getBoolean(KEY_TOUCH_ENABLED, true)
        set(v) = prefs.edit().putBoolean(KEY_TOUCH_ENABLED, v).apply()

    var touchOpacity: Float
        get() = prefs.getFloat(KEY_TOUCH_OPACITY, 0.75f)
        set(v) = prefs.edit().putFloat(KEY_TOUCH_OPACITY, v).apply()

    var touchHaptics: Boolean
        get() = prefs.getBoolean(KEY_TOUCH_HAPTICS, true)
        set(v) = prefs.edit().putBoolean(KEY_TOUCH_HAPTICS, v).apply()

    var directional: Directional
        get() {
            val stored = prefs.getString(KEY_DIRECTIONAL, null)
            return Directional.values().firstOrNull { it.key == stored } ?: Directional.STICK
        }
        set(v) = prefs.edit().putString(KEY_DIRECTIONAL, v.key).apply()

    var touchAutoSwitch: Boolean
        get() = prefs.getBoolean(KEY_TOUCH_AUTO_SWITCH, true)
        set(v) = prefs.edit().putBoolean(KEY_TOUCH_AUTO_SWITCH, v).apply()

    // Without a stored touch_mode, a disabled touch_enabled maps to OFF;
    // otherwise the mode defaults to AUTO.
    var touchMode: TouchMode
        get() {
            val stored = prefs.getString(KEY_TOUCH_MODE, null)
            // Once any touch_mode string is saved, touch_enabled no longer matters. A stored key
            // that matches no TouchMode gives AUTO even when touch_enabled is false, because the
            // OFF shortcut only fires on a null string.
            if (stored == null && !prefs.getBoolean(KEY_TOUCH_ENABLED, true)) return TouchMode.OFF
            return TouchMode.values().firstOrNull { it.key == stored } ?: TouchMode.AUTO
        }
        set(v) = prefs.edit().putString(KEY_TOUCH_MODE, v.key).apply()

    var controlStyle: ControlStyle
        get() {
            val stored = prefs.getString(KEY_CONTROL_STYLE, null)
            return ControlStyle.values().firstOrNull { it.key == stored } ?: ControlStyle.GAME
        }
        set(v) = prefs.edit().putString(KEY_CONTROL_STYLE, v.key).apply()

    var invertBladeSwipe: Boolean
        get() = prefs.getBoolean(KEY_INVERT_BLADE_SWIPE, false)
        set(v) = prefs.edit().putBoolean(KEY_INVERT_BLADE_SWIPE, v).apply()

    var bladeToggle: Boolean
        get() = prefs.getBoolean(KEY_BLADE_TOGGLE, true)
        set(v) = prefs.edit().putBoolean(KEY_BLADE_TOGGLE, v).apply()

    var stickSprint: Boolean
        get() = prefs.getBoolean(KEY_STICK_SPRINT, false)
        set(v) = prefs.edit().putBoolean(KEY_STICK_SPRINT, v).apply()

    var sprintToggle: Boolean
        get() = prefs.getBoolean(KEY_SPRINT_TOGGLE, false)
        set(v) = prefs.edit().putBoolean(KEY_SPRINT_TOGGLE, v).apply()

    var buttonBadge: ButtonBadge
        get() {
            val stored = prefs.getString(KEY_BADGE, null)
            return ButtonBadge.values().firstOrNull { it.key == stored } ?: ButtonBadge.XBOX
        }
        set(v) = prefs.edit().putString(KEY_BADGE, v.key).apply()

    // True once the turnip notice has been shown.
    var turnipNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_TURNIP_NOTICE, false)
        set(v) = prefs.edit().putBoolean(KEY_TURNIP_NOTICE, v).apply()

    var lowAudioMigrated: Boolean
        get() = prefs.getBoolean(KEY_LOW_AUDIO_MIGRATED, false)
        set(v) = prefs.edit().putBoolean(KEY_LOW_AUDIO_MIGRATED, v).apply()

    /**
     * Setting null passes null to putString, which the SharedPreferences editor treats as removing
     * the key, so the getter returns null again.
     */
    var whatsNewSeen: String?
        get() = prefs.getString(KEY_WHATS_NEW_SEEN, null)
        set(v) = prefs.edit().putString(KEY_WHATS_NEW_SEEN, v).apply()

    var darkMode: DarkMode
        get() {
            val stored = prefs.getString(KEY_DARK, null)
            return DarkMode.values().firstOrNull { it.key == stored } ?: DarkMode.DARK
        }
        set(v) = prefs.edit().putString(KEY_DARK, v.key).apply()

    var gameOrientation: GameOrientation
        get() {
            val stored = prefs.getString(KEY_ORIENTATION, null)
            return GameOrientation.values().firstOrNull {
                it.key == stored
            } ?: GameOrientation.LANDSCAPE
        }
        set(v) = prefs.edit().putString(KEY_ORIENTATION, v.key).apply()

    /**
     * The 0.3..2.5 range is enforced on both write and read. Setting 3.0 stores 2.5, and a value
     * written under this key by other code outside the range reads back as 0.3 or 2.5. The 1.0
     * default already lies inside the range.
     */
    var touchCameraSensitivity: Float
        get() = prefs.getFloat(KEY_TOUCH_CAMERA_SENS, 1.0f).coerceIn(0.3f, 2.5f)
        set(v) = prefs.edit().putFloat(KEY_TOUCH_CAMERA_SENS, v.coerceIn(0.3f, 2.5f)).apply()

    var touchCameraDelta: Boolean
        get() = prefs.getBoolean(KEY_TOUCH_CAMERA_DELTA, false)
        set(v) = prefs.edit().putBoolean(KEY_TOUCH_CAMERA_DELTA, v).apply()

    /**
     * Unlike camera sensitivity, scale and opacity are stored and returned without any range
     * check.
     */
    var touchScale: Float
        get() = prefs.getFloat(KEY_TOUCH_SCALE, 1.0f)
        set(v) = prefs.edit().putFloat(KEY_TOUCH_SCALE, v).apply()

    var hideOverlayButtons: Boolean
        get() = prefs.getBoolean(KEY_HIDE_OVERLAY, false)
        set(v) = prefs.edit().putBoolean(KEY_HIDE_OVERLAY, v).apply()

    var touchHideWithPad: Boolean
        get() = prefs.getBoolean(KEY_TOUCH_HIDE_WITH_PAD, true)
        set(v) = prefs.edit().putBoolean(KEY_TOUCH_HIDE_WITH_PAD, v).apply()

    // Auto-check for updates on launch. Default on.
    var checkUpdatesOnStart: Boolean
        get() = prefs.getBoolean(KEY_CHECK_UPDATES, true)
        set(v) = prefs.edit().putBoolean(KEY_CHECK_UPDATES, v).apply()

    /**
     * As with whatsNewSeen, assigning null removes the key, so the getter falls back to null.
     */
    var skippedUpdate: String?
        get() = prefs.getString(KEY_SKIPPED_UPDATE, null)
        set(v) = prefs.edit().putString(KEY_SKIPPED_UPDATE, v).apply()

    var turnipBisect: Boolean
        get() = prefs.getBoolean(KEY_TURNIP_BISECT, false)
        set(v) = prefs.edit().putBoolean(KEY_TURNIP_BISECT, v).apply()

    /**
     * A plain Int with no bounds applied here; it reads 0 until first written.
     */
    var turnipBisectStep: Int
        get() = prefs.getInt(KEY_TURNIP_BISECT_STEP, 0)
        set(v) = prefs.edit().putInt(KEY_TURNIP_BISECT_STEP, v).apply()

    // Bit flags for turnip compatibility; default 0 (all off).
    var turnipCompatFlags: Int
        get() = prefs.getInt(KEY_TURNIP_COMPAT_FLAGS, 0)
        set(v) = prefs.edit().putInt(KEY_TURNIP_COMPAT_FLAGS, v).apply()

    // Folder name of the active driver once it has failed to boot at least
    // three times; empty otherwise.
    val driverBootFailed: String
        get() = if (DriverBootFails.read() >= DriverBootFails.LIMIT) {
            // A null activeDir() gives an empty string. Otherwise only the last path segment is
            // kept, so "/x/drivers/foo" gives "foo". The counter is read on every access, so the
            // result can change between calls without any write through this class.
            DriverRepository.activeDir()?.let { File(it).name } ?: ""
        } else {
            ""
        }

    /**
     * Forgets the stored driver boot markers and resets the boot-failure counter.
     */
    fun clearDriverBootState() {
        // Both markers are removed in one editor batch, so they disappear together. The counter
        // reset follows because driverBootFailed reads that counter, not these keys.
        prefs.edit().remove(KEY_DRIVER_BOOT_FAILED).remove(KEY_DRIVER_BOOT_PENDING).apply()
        DriverBootFails.reset()
    }

    /**
     * Reads 0L when the key has never been written.
     */
    var lastCrashShown: Long
        get() = prefs.getLong(KEY_LAST_CRASH_SHOWN, 0L)
        set(v) = prefs.edit().putLong(KEY_LAST_CRASH_SHOWN, v).apply()

    var gpuNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_GPU_NOTICE, false)
        set(v) = prefs.edit().putBoolean(KEY_GPU_NOTICE, v).apply()

    // True once "never" was chosen on the diagnostics prompt.
    var diagPromptNever: Boolean
        get() = prefs.getBoolean(KEY_DIAG_PROMPT_NEVER, false)
        set(v) = prefs.edit().putBoolean(KEY_DIAG_PROMPT_NEVER, v).apply()

    companion object {
        // PREFS_NAME and the non-private keys are public constants, so other code can open the
        // same file and address the same entries. Changing any of these strings leaves values
        // already saved on devices unreachable, and those settings then read as their defaults.
        const val PREFS_NAME = "swordman"
        private const val KEY_SKIP_LOGOS = "cheat_skip_logos"
        private const val KEY_DRIVER_BOOT_FAILED = "driver_boot_failed"
        private const val KEY_DRIVER_BOOT_PENDING = "driver_boot_pending"
        private const val KEY_TURNIP_BISECT = "turnip_bisect"
        private const val KEY_TURNIP_BISECT_STEP = "turnip_bisect_step"
        const val KEY_TURNIP_COMPAT_FLAGS = "turnip_compat_flags"
        const val KEY_LAST_CRASH_SHOWN = "last_crash_shown"
        const val KEY_GPU_NOTICE = "gpu_notice_shown"
        const val KEY_PAUSE_MENUS = "pause_on_menus"
        const val KEY_THEME = "theme"
        private const val KEY_PROFILE_CHOSEN = "profile_chosen"
        const val KEY_TOUCH_OPACITY = "touch_opacity"
        const val KEY_TOUCH_HAPTICS = "touch_haptics"
        const val KEY_TURNIP_NOTICE = "turnip_notice_shown"
        const val KEY_BADGE = "touch_badge"
        private const val KEY_LOW_AUDIO_MIGRATED = "low_audio_migrated"
        const val KEY_TOUCH_ENABLED = "touch_enabled"
        const val KEY_DIRECTIONAL = "touch_directional"
        private const val KEY_TOUCH_AUTO_SWITCH = "touch_auto_switch"
        const val KEY_TOUCH_MODE = "touch_mode"
        const val KEY_CONTROL_STYLE = "control_style"
        private const val KEY_TOUCH_SCALE = "touch_scale"
        private const val KEY_HIDE_OVERLAY = "hide_overlay_buttons"
        const val KEY_TOUCH_HIDE_WITH_PAD = "touch_hide_with_pad"
        const val KEY_CHECK_UPDATES = "check_updates"
        const val KEY_SKIPPED_UPDATE = "skipped_update"
        private const val KEY_INVERT_BLADE_SWIPE = "touch_invert_blade_swipe"
        private const val KEY_BLADE_TOGGLE = "touch_blade_toggle"
        private const val KEY_STICK_SPRINT = "touch_stick_sprint"
        private const val KEY_SPRINT_TOGGLE = "touch_sprint_toggle"
        const val KEY_DARK = "dark_mode"
        const val KEY_ORIENTATION = "game_orientation"
        private const val KEY_TOUCH_CAMERA_SENS = "touch_camera_sens"
        private const val KEY_TOUCH_CAMERA_DELTA = "touch_camera_delta"
        private const val KEY_WHATS_NEW_SEEN = "whats_new_seen"
        private const val KEY_DIAG_PROMPT_NEVER = "diag_prompt_never"
    }
}
