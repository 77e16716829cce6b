package com.calrelix.zandatsu.controls

import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.calrelix.zandatsu.data.AppPaths
import org.json.JSONObject
import java.io.File

/**
 * Per-device gamepad mapping: auto-detection from the keys and axes a
 * device reports, lookup in the bundled SDL game controller database,
 * and persistence of a mapping as JSON per device.
 */
object PadMapper {

    /** SDL button index -> Android key code. */
    private val sdlButtonKeys = mapOf(
        0 to KeyEvent.KEYCODE_BUTTON_A,
        1 to KeyEvent.KEYCODE_BUTTON_B,
        2 to KeyEvent.KEYCODE_BUTTON_X,
        3 to KeyEvent.KEYCODE_BUTTON_Y,
        4 to KeyEvent.KEYCODE_BUTTON_SELECT,
        5 to KeyEvent.KEYCODE_BUTTON_MODE,
        6 to KeyEvent.KEYCODE_BUTTON_START,
        7 to KeyEvent.KEYCODE_BUTTON_THUMBL,
        8 to KeyEvent.KEYCODE_BUTTON_THUMBR,
        9 to KeyEvent.KEYCODE_BUTTON_L1,
        10 to KeyEvent.KEYCODE_BUTTON_R1,
        11 to KeyEvent.KEYCODE_DPAD_UP,
        12 to KeyEvent.KEYCODE_DPAD_DOWN,
        13 to KeyEvent.KEYCODE_DPAD_LEFT,
        14 to KeyEvent.KEYCODE_DPAD_RIGHT,
    )

    /** SDL mapping field name -> pad target. */
    private val dbNames = mapOf(
        "a" to PadTarget.A,
        "b" to PadTarget.B,
        "x" to PadTarget.X,
        "y" to PadTarget.Y,
        "leftshoulder" to PadTarget.LB,
        "rightshoulder" to PadTarget.RB,
        "lefttrigger" to PadTarget.LT,
        "righttrigger" to PadTarget.RT,
        "back" to PadTarget.BACK,
        "start" to PadTarget.START,
        "leftstick" to PadTarget.L3,
        "rightstick" to PadTarget.R3,
        "dpup" to PadTarget.UP,
        "dpdown" to PadTarget.DOWN,
        "dpleft" to PadTarget.LEFT,
        "dpright" to PadTarget.RIGHT,
        "leftx" to PadTarget.LX,
        "lefty" to PadTarget.LY,
        "rightx" to PadTarget.RX,
        "righty" to PadTarget.RY,
    )

    fun isPad(d: InputDevice): Boolean {
        // Virtual devices never count as pads, even with joystick sources.
        if (d.isVirtual) return false
        return (d.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
               (d.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
    }

    /**
     * getDevice can return null for a device removed after the ID list was taken.
     */
    fun pads(): List<InputDevice> =
        InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }.filter { isPad(it) }

    fun deviceKey(d: InputDevice): String {
        val safe = d.name.replace(Regex("[^A-Za-z0-9]"), "_")
        // For example, vendor 0x045e, product 0x028e and name "X Pad" give "045e_028e_X_Pad".
        // Devices sharing IDs and the first 40 name characters share one file.
        return String.format("%04x_%04x_%s", d.vendorId, d.productId, safe.take(40))
    }

    /** Axes this device actually reports, used to pick the right Z/RZ
     *  codes for the trigger / right-stick assignment. */
    private fun axes(d: InputDevice): List<Int> =
        d.motionRanges
            .filter { (it.source and InputDevice.SOURCE_JOYSTICK) != 0 }
            .map { it.axis }
            .distinct()

    /** Device axes in the order SDL numbers them; hat axes are left out. */
    private fun sdlAxisOrder(d: InputDevice): List<Int> {
        // GAS and BRAKE swap places; Z ranks after RX and RY.
        fun rank(axis: Int): Int {
            val a = when (axis) {
                MotionEvent.AXIS_GAS -> MotionEvent.AXIS_BRAKE
                MotionEvent.AXIS_BRAKE -> MotionEvent.AXIS_GAS
                else -> axis
            }
            if (a == MotionEvent.AXIS_Z) return MotionEvent.AXIS_RY
            // After the GAS/BRAKE swap, AXIS_RX (12) and AXIS_RY (13) move down one and AXIS_Z
            // (11) ranks 13. So X, Y, Z, RX, RY, RZ sort as X, Y, RX, RY, Z, RZ, and BRAKE sorts
            // before GAS.
            return if (a > MotionEvent.AXIS_Z && a < MotionEvent.AXIS_RZ) a - 1 else a
        }
        return axes(d)
            .filter { it != MotionEvent.AXIS_HAT_X && it != MotionEvent.AXIS_HAT_Y }
            .sortedBy { rank(it) }
    }


    // ── SDL game controller database ─────────────────────────────

    /** Line of the bundled database whose GUID matches this device's
     *  vendor and product, or null. */
    fun dbEntry(ctx: Context, d: InputDevice): String? {
        // With both IDs zero there is nothing to match against a GUID.
        if (d.vendorId == 0 && d.productId == 0) return null
        // The GUID stores the IDs little-endian.
        val vendor = String.format("%02x%02x", d.vendorId and 0xff, d.vendorId shr 8 and 0xff)
        val product = String.format("%02x%02x", d.productId and 0xff, d.productId shr 8 and 0xff)
        // A missing or unreadable asset gives null, the same result as no matching line.
        return runCatching {
            ctx.assets.open("gamecontrollerdb_android.txt").bufferedReader().useLines { lines ->
                lines.firstOrNull { line ->
                    !line.startsWith("#") && line.length > 20 &&
                        line.substring(8, 12) == vendor && line.substring(16, 20) == product
                }
            }
        }.getOrNull()
    }

    /** Parses the "name:bN" / "name:aN" fields of a database line,
     *  skipping the GUID and the device name. */
    private fun fromDb(entry: String, d: InputDevice): Map<PadTarget, PadSource> {
        val axisOrder = sdlAxisOrder(d)
        val m = HashMap<PadTarget, PadSource>()
        // The first two fields are the GUID and the device name.
        for (field in entry.split(",").drop(2)) {
            val colon = field.indexOf(':')
            // Skips fields with no colon or an empty name.
            if (colon <= 0) continue
            val target = dbNames[field.substring(0, colon)] ?: continue
            val value = field.substring(colon + 1)
            // Sign, type letter and a trailing '~' are stripped. Values such as "+a2" start with a
            // sign, so neither branch below takes them. Hat values like "h0.1" fail toIntOrNull
            // and are skipped.
            val index = value.trimStart('+', '-', 'a', 'b').trimEnd('~').toIntOrNull() ?: continue
            if (value.startsWith("b")) {
                // Button indexes above 14 have no key code and are dropped.
                sdlButtonKeys[index]?.let { m[target] = PadSource(button = it) }
            } else if (value.startsWith("a")) {
                // An axis index past the device's axis count is dropped.
                axisOrder.getOrNull(index)?.let { m[target] = PadSource(axis = it) }
            }
        }
        return m
    }


    // ── Auto-detect ──────────────────────────────────────────────

    /** Targets that are plain buttons, with the key code each stands for. */
    internal val buttons = mapOf(
        PadTarget.A     to KeyEvent.KEYCODE_BUTTON_A,
        PadTarget.B     to KeyEvent.KEYCODE_BUTTON_B,
        PadTarget.X     to KeyEvent.KEYCODE_BUTTON_X,
        PadTarget.Y     to KeyEvent.KEYCODE_BUTTON_Y,
        PadTarget.LB    to KeyEvent.KEYCODE_BUTTON_L1,
        PadTarget.RB    to KeyEvent.KEYCODE_BUTTON_R1,
        PadTarget.BACK  to KeyEvent.KEYCODE_BUTTON_SELECT,
        PadTarget.START to KeyEvent.KEYCODE_BUTTON_START,
        PadTarget.L3    to KeyEvent.KEYCODE_BUTTON_THUMBL,
        PadTarget.R3    to KeyEvent.KEYCODE_BUTTON_THUMBR,
        PadTarget.UP    to KeyEvent.KEYCODE_DPAD_UP,
        PadTarget.DOWN  to KeyEvent.KEYCODE_DPAD_DOWN,
        PadTarget.LEFT  to KeyEvent.KEYCODE_DPAD_LEFT,
        PadTarget.RIGHT to KeyEvent.KEYCODE_DPAD_RIGHT,
    )

    /** Builds a mapping from what the device reports, then lays the
     *  matching database entry over it.  The flag tells whether the
     *  database had an entry for the device. */
    fun auto(ctx: Context, d: InputDevice): Pair<Map<PadTarget, PadSource>, Boolean> {
        val m = HashMap<PadTarget, PadSource>()

        // Buttons the device reports having.
        // hasKeys answers in argument order, and mapOf keeps insertion order, so has[i] belongs to
        // the i-th entry.
        val has = d.hasKeys(*buttons.values.toIntArray())
        buttons.entries.forEachIndexed { i, (target, code) ->
            if (has[i]) m[target] = PadSource(button = code)
        }

        // Axes — look at what the device actually declared.
        val axs = axes(d)
        // The first listed code the device declares wins. If it declares none, the target stays
        // unmapped.
        fun put(target: PadTarget, vararg codes: Int) {
            for (code in codes) {
                if (code in axs) { m[target] = PadSource(axis = code); return }
            }
        }

        put(PadTarget.LX, MotionEvent.AXIS_X)
        put(PadTarget.LY, MotionEvent.AXIS_Y)
        // Right stick + triggers (two conventions in the wild).
        if (MotionEvent.AXIS_RX in axs && MotionEvent.AXIS_Z in axs) {
            // Right stick on AXIS_RX / AXIS_RY; triggers on the trigger
            // axes, else BRAKE / GAS, else Z / RZ.
            put(PadTarget.RX, MotionEvent.AXIS_RX)
            put(PadTarget.RY, MotionEvent.AXIS_RY)
            put(PadTarget.LT, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_Z)
            put(PadTarget.RT, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS, MotionEvent.AXIS_RZ)
        } else {
            // Right stick on AXIS_Z / AXIS_RZ, else AXIS_RX / AXIS_RY.
            put(PadTarget.RX, MotionEvent.AXIS_Z, MotionEvent.AXIS_RX)
            put(PadTarget.RY, MotionEvent.AXIS_RZ, MotionEvent.AXIS_RY)
            put(PadTarget.LT, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE)
            put(PadTarget.RT, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS)
        }

        // Some pads report triggers as buttons (BUTTON_L2 / BUTTON_R2)
        // instead of axes.  Fall back to those.
        if (!m.containsKey(PadTarget.LT) && d.hasKeys(KeyEvent.KEYCODE_BUTTON_L2)[0])
            m[PadTarget.LT] = PadSource(button = KeyEvent.KEYCODE_BUTTON_L2)
        if (!m.containsKey(PadTarget.RT) && d.hasKeys(KeyEvent.KEYCODE_BUTTON_R2)[0])
            m[PadTarget.RT] = PadSource(button = KeyEvent.KEYCODE_BUTTON_R2)

        // Hat D-pad: AXIS_HAT_X (-1 left / +1 right) and
        // AXIS_HAT_Y (-1 up / +1 down) replace the D-pad buttons.
        if (MotionEvent.AXIS_HAT_X in axs && MotionEvent.AXIS_HAT_Y in axs) {
            // These replace any D-pad button sources found above.
            m[PadTarget.LEFT]  = PadSource(axis = MotionEvent.AXIS_HAT_X, direction = -1)
            m[PadTarget.RIGHT] = PadSource(axis = MotionEvent.AXIS_HAT_X, direction = +1)
            m[PadTarget.UP]    = PadSource(axis = MotionEvent.AXIS_HAT_Y, direction = -1)
            m[PadTarget.DOWN]  = PadSource(axis = MotionEvent.AXIS_HAT_Y, direction = +1)
        }

        val entry = dbEntry(ctx, d) ?: return Pair(m, false)
        val dpad = setOf(PadTarget.UP, PadTarget.DOWN, PadTarget.LEFT, PadTarget.RIGHT)
        // Database D-pad entries only replace sources whose axis is -1.
        val dbMap = fromDb(entry, d).filter { (k, _) -> k !in dpad || m[k]?.axis == -1 }
        // On a shared key the database source replaces the detected one.
        return Pair(m + dbMap, true)
    }


    // ── Save / load ──────────────────────────────────────────────

    private fun getDir(): File = File(AppPaths.internalDir, "controls/pads")

    private fun file(d: InputDevice): File = File(getDir(), "${deviceKey(d)}.json")

    fun load(d: InputDevice): Map<PadTarget, PadSource>? {
        val f = file(d)
        // Null means no saved mapping, and so does a file that fails to parse.
        if (!f.isFile) return null
        return try {
            val o = JSONObject(f.readText())
            // Targets whose stored string doesn't decode are left out rather than failing the
            // load.
            PadTarget.values().mapNotNull { t ->
                val s = o.optString(t.name, "")
                PadSource.decode(s)?.let { t to it }
            }.toMap()
        } catch (_: Exception) { null }
    }

    fun save(d: InputDevice, map: Map<PadTarget, PadSource>) {
        val obj = JSONObject()
        for ((k, v) in map) obj.put(k.name, v.encode())
        // The directory may not exist before the first save.
        file(d).parentFile?.mkdirs()
        // The whole file is replaced, so targets absent from the map are no longer stored.
        file(d).writeText(obj.toString(2))
    }

    /**
     * Deleting a file that doesn't exist does nothing.
     */
    fun clear(d: InputDevice) { file(d).delete() }
}
