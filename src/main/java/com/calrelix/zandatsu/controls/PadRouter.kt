package com.calrelix.zandatsu.controls

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.libsdl.app.SwordManPad

/**
 * Applies the mapping saved for a physical pad ([PadMapper.load]) to its input and hands the
 * result to the virtual pad ([SwordManPad]). GameActivity calls it before SDL; false means the
 * event is not mapped here and goes on to SDL unchanged.
 */
object PadRouter {

    /** Saved mapping per device id, read on the device's first event; null = none saved. */
    private val maps = HashMap<Int, Map<PadTarget, PadSource>?>()

    /** Button-like targets currently held through an axis (hat D-pad and the like). */
    private val heldByAxis = HashSet<PadTarget>()

    /** Target -> Android key code that SwordManPad.button takes (as HelperEngine.keyFor). */
    private val keys = PadMapper.buttons

    /** Stick targets -> SwordManPad axes 0-3 (-1..1). */
    private val sticks = mapOf(PadTarget.LX to 0, PadTarget.LY to 1, PadTarget.RX to 2, PadTarget.RY to 3)

    /** Trigger targets -> SwordManPad axes 4/5 (-1 released .. 1 pressed). */
    private val triggers = mapOf(PadTarget.LT to 4, PadTarget.RT to 5)

    private fun mapping(d: InputDevice?): Map<PadTarget, PadSource>? {
        if (d == null || !PadMapper.isPad(d) || !SwordManPad.isAttached()) return null
        if (d.id !in maps) maps[d.id] = PadMapper.load(d)
        return maps[d.id]
    }

    /** Presses or releases a button or trigger target; false for a stick target. */
    private fun send(target: PadTarget, down: Boolean): Boolean {
        keys[target]?.let { SwordManPad.button(it, down); return true }
        triggers[target]?.let { SwordManPad.axis(it, if (down) 1f else -1f); return true }
        return false
    }

    fun onKey(event: KeyEvent): Boolean {
        val map = mapping(event.device) ?: return false
        val down = event.action == KeyEvent.ACTION_DOWN
        var used = false
        for ((target, src) in map) {
            if (src.button == event.keyCode && send(target, down)) used = true
        }
        return used
    }

    fun onMotion(ev: MotionEvent): Boolean {
        if (!ev.isFromSource(InputDevice.SOURCE_JOYSTICK) || ev.actionMasked != MotionEvent.ACTION_MOVE) return false
        val map = mapping(ev.device) ?: return false
        var used = false
        for ((target, src) in map) {
            if (src.axis < 0) continue
            val v = ev.getAxisValue(src.axis)
            val stick = sticks[target]
            val trigger = triggers[target]
            if (stick != null) {
                SwordManPad.axis(stick, v)
            } else if (trigger != null && src.direction == 0) {
                // Trigger axes report 0..1.
                SwordManPad.axis(trigger, v.coerceIn(0f, 1f) * 2f - 1f)
            } else {
                // A button on (one half of) an axis is down past half way; only changes are sent.
                val down = (if (src.direction != 0) v * src.direction else v) > 0.5f
                if (down != target in heldByAxis) {
                    if (down) heldByAxis.add(target) else heldByAxis.remove(target)
                    send(target, down)
                }
            }
            used = true
        }
        return used
    }
}
