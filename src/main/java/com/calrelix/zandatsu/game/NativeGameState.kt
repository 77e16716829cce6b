package com.calrelix.zandatsu.game

/** Thin Kotlin↔native bridge. Calls fall back to defaults while the native library is not reachable. */
object NativeGameState {
    /**
     * Every public wrapper catches UnsatisfiedLinkError and returns a fallback value, so a missing
     * library never throws to callers. setVolume and setDisplayHz skip the available check and
     * still attempt the call after the bridge is disabled.
     */
    @JvmStatic private external fun nativeSetVolume(vol: Int)
    @JvmStatic private external fun nativeFrameRefreshes(): Int
    @JvmStatic private external fun nativeSetDisplayHz(hz: Float)
    @JvmStatic private external fun nativePlayMode(): Int
    @JvmStatic private external fun nativeFrames(): Long
    @JvmStatic private external fun nativeLogLine(line: String)
    @JvmStatic private external fun nativeInvokeCommand(name: String, args: String): Boolean
    /**
     * Both arrays must be the same length and pair by index.
     */
    @JvmStatic private external fun nativeSetCvars(names: Array<String>, values: Array<String>, createMissing: Boolean): Boolean
    @JvmStatic private external fun nativeGetCvar(name: String): String
    @JvmStatic private external fun nativeSetSkipPs(csv: String)
    @JvmStatic private external fun nativePresentInfo(): String
    @JvmStatic private external fun nativeBattleDebug(): String?
    @JvmStatic private external fun nativeDumpFight(path: String, slot: Int, seq: Long): Boolean
    @JvmStatic private external fun nativeFightFlag(): Int
    @JvmStatic private external fun nativePsCensus(once: Boolean): String
    @JvmStatic private external fun nativeGpuStats(): LongArray
    @JvmStatic private external fun nativeGpuReset(): String
    @JvmStatic private external fun nativeSyncPause(pause: Boolean, requestFocus: Boolean): Boolean
    @JvmStatic private external fun nativeForceResume()

    /**
     * Starts true and is only ever set to false, by a link failure in setCvars, fightFlag,
     * syncPause or forceResume; nothing sets it back. The other wrappers catch the error but leave
     * the flag alone, so they try the native call again each time.
     */
    @Volatile
    private var available = true

    /** Engine volume, clamped to 0..100. */
    fun setVolume(level: Int) { try { nativeSetVolume(level.coerceIn(0, 100)) } catch (_: UnsatisfiedLinkError) {} }

    /** Frame refreshes per game frame; 1 while the engine is not reachable. */
    fun frameRefreshes(): Int = if (available) { try { nativeFrameRefreshes() } catch (_: UnsatisfiedLinkError) { 1 } } else 1
    /** Tell the engine the physical display refresh rate. */
    fun setDisplayHz(hz: Float) { try { nativeSetDisplayHz(hz) } catch (_: UnsatisfiedLinkError) {} }
    /** Current play mode; -1 = engine not reachable. */
    fun playMode(): Int = if (available) { try { nativePlayMode() } catch (_: UnsatisfiedLinkError) { -1 } } else -1
    /** Total engine frames executed; 0 = engine not reachable. */
    fun frames(): Long = if (available) { try { nativeFrames() } catch (_: UnsatisfiedLinkError) { 0L } } else 0L
    /** Append one line to the engine log. */
    fun logLine(line: String) { try { if (available) nativeLogLine(line) } catch (_: UnsatisfiedLinkError) {} }
    /** Invoke an engine command by name. */
    fun invokeCommand(name: String, args: String = ""): Boolean =
        if (available) { try { nativeInvokeCommand(name, args) } catch (_: UnsatisfiedLinkError) { false } } else false
    /** Set several engine cvars in one call. */
    fun setCvars(values: Map<String, String>, createMissing: Boolean = true): Boolean =
        if (available && values.isNotEmpty())
            /**
             * Keys and values come from the same map, so entry i of the names array pairs with
             * entry i of the values array. An empty map returns false without a native call.
             */
            try { nativeSetCvars(values.keys.toTypedArray(), values.values.toTypedArray(), createMissing) }
            catch (_: UnsatisfiedLinkError) { available = false; false }
        else false
    /** Read an engine cvar's string value; "" while the engine is not reachable. */
    fun getCvar(name: String): String = if (available) { try { nativeGetCvar(name) } catch (_: UnsatisfiedLinkError) { "" } } else ""
    /** Live-set the list of pixel-shader hashes to skip. */
    fun setSkipPs(hashes: String) { try { if (available) nativeSetSkipPs(hashes) } catch (_: UnsatisfiedLinkError) {} }
    /** GPU present diagnostic line; "" while the engine is not reachable. */
    fun presentInfo(): String = if (available) { try { nativePresentInfo() } catch (_: UnsatisfiedLinkError) { "" } } else ""
    /** One-line battle state diagnostic; null while the engine is not reachable. */
    fun battleDebug(): String? = if (available) { try { nativeBattleDebug() } catch (_: UnsatisfiedLinkError) { null } } else null
    /** Dump a raw fight-state snapshot to [path]. */
    fun dumpFight(path: String, slot: Int) {
        if (available) {
            // The current wall-clock time in milliseconds is passed as seq. The Boolean result is
            // discarded.
            try { nativeDumpFight(path, slot, System.currentTimeMillis()) } catch (_: UnsatisfiedLinkError) {}
        }
    }
    /** Engine-side fight event flag; -1 = unreachable. */
    fun fightFlag(): Int = if (available) { try { nativeFightFlag() } catch (_: UnsatisfiedLinkError) { available = false; -1 } } else -1
    /** Pixel-shader census line; "" while the engine is not reachable. */
    fun psCensus(perFrame: Boolean): String = if (available) { try { nativePsCensus(perFrame) } catch (_: UnsatisfiedLinkError) { "" } } else ""
    /** Cumulative GPU counters; zeros while the engine is not reachable. */
    fun gpuStats(): LongArray = if (available) { try { nativeGpuStats() } catch (_: UnsatisfiedLinkError) { LongArray(2) } } else LongArray(2)
    /** Live swapchain rebuild with a readback line; "" while the engine is not reachable. */
    @JvmStatic
    fun gpuReset(): String = if (available) { try { nativeGpuReset() } catch (_: UnsatisfiedLinkError) { "" } } else ""
    /** Suspend/resume the game loop. */
    fun syncPause(pause: Boolean, requestFocus: Boolean): Boolean =
        if (available) { try { nativeSyncPause(pause, requestFocus) } catch (_: UnsatisfiedLinkError) { available = false; false } } else false
    /**
     * Has no result; a link failure here turns off all later calls that check available.
     */
    fun forceResume() { try { if (available) nativeForceResume() } catch (_: UnsatisfiedLinkError) { available = false } }
}
