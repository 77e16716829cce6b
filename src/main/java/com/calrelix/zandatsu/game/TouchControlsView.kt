/*
 * Draws an on-screen gamepad from a ControlLayout and turns multi-touch input into press, stick,
 * dpad, look-tap and sprint events for a Listener. In edit mode the same touches select and drag
 * elements, and the results go to an EditListener. Touch handling keeps per-pointer state:
 * pointer-to-element ids, held stick offsets, held dpad directions, one look touch and one blade
 * swipe. onDraw reads that state back to light up held controls, so each state change ends in
 * invalidate(). Blade and sprint toggle latches outlive finger lifts and end only by a second
 * press, stopBlade/stopSprint, switching the toggle off, or releaseAll. Centres, radii and hit
 * tests are recomputed from the layout's normalised positions and the current view size on every
 * draw and touch.
 */
package com.calrelix.zandatsu.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

import com.calrelix.zandatsu.controls.ControlAction
import com.calrelix.zandatsu.controls.ControlElement
import com.calrelix.zandatsu.controls.ControlIcon
import com.calrelix.zandatsu.controls.ControlLayout
import com.calrelix.zandatsu.controls.ElementKind
import com.calrelix.zandatsu.controls.GameActions
import com.calrelix.zandatsu.controls.PadFamily
import com.calrelix.zandatsu.controls.PadInput
import com.calrelix.zandatsu.data.ButtonBadge
import com.calrelix.zandatsu.data.ControlStyle
import com.calrelix.zandatsu.data.Directional

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

// =====================================================================
//  TouchControlsView — the on-screen pad. Draws the layout, routes touch.
// =====================================================================
//
//  In play mode touches become presses, stick and dpad values and camera
//  motion reported to a Listener; in edit mode elements are selected and
//  dragged, and the changes go to an EditListener.
//
//  The style drives how controls are drawn; the PadFamily only changes
//  which label/glyph each button shows.
class TouchControlsView(context: Context) : View(context) {

    /**
     * Play-mode events. onStick reports camera motion with rightStick = true; that covers the
     * element with id rstick, the look region and the blade swipe. Axis values stay within -1..1,
     * and positive y points down the screen unless invertBladeSwipe flips a swipe.
     */
    interface Listener {
        /**
         * Sent once per press. A second finger on an already pressed button sends nothing, and a
         * toggled blade or sprint button sends it when it latches.
         */
        fun onPress(element: ControlElement)
        /**
         * Sent when a press ends, including when the finger slides onto another button; a latched
         * toggle button sends it only when it unlatches.
         */
        fun onRelease(element: ControlElement)
        fun onStick(rightStick: Boolean, x: Float, y: Float)
        /**
         * Receives the whole set of held directions on each change: one or two entries while held,
         * and an empty set when the finger lifts.
         */
        fun onDpad(element: ControlElement, directions: Set<PadInput>)
        /** A short tap on the look region without movement. */
        fun onLookTap(element: ControlElement)
        /** Sprint engaged/disengaged via stick-push (only fired when stick-sprint is enabled). */
        fun onStickSprint(active: Boolean) {}
    }

    /** Edit-mode callbacks. */
    interface EditListener {
        /**
         * Called once when a drag ends, on ACTION_UP or ACTION_CANCEL, with the whole updated
         * layout; it is not called on each move.
         */
        fun onMoved(layout: ControlLayout)
        /**
         * Called on every edit-mode touch-down with the hit element's id, or with null when the
         * touch lands on nothing.
         */
        fun onSelected(id: String?)
    }

    /**
     * Pixels per dp. Every dp size here, such as TAP_SLOP_DP or LOOK_RADIUS_DP, is multiplied by
     * it before it is compared with touch coordinates.
     */
    private val density = resources.displayMetrics.density

    // ---- live configuration ----
    var layout: ControlLayout = GameActions.defaultLayout()
        set(value) { field = value; invalidate() }
    /**
     * Besides the look of each control, the style picks the PadFamily in family(). An iconic style
     * also drops face-button glyphs outside the menu layout.
     */
    var style: ControlStyle = ControlStyle.GAME
        set(value) { field = value; invalidate() }
    /** xbox/playstation/nintendo labels — used by the GAME and SCIFI styles. */
    var badge: ButtonBadge = ButtonBadge.XBOX
        set(value) { field = value; invalidate() }
    /** Whether the default stick or the default dpad drives the character. */
    var directional: Directional = Directional.STICK
        set(value) { field = value; invalidate() }
    /**
     * Read by onTouchEvent to route all touches to onEditTouch, by drawLook to outline regions,
     * and by alphaOf, which then treats globalOpacity as 1.
     */
    var editMode: Boolean = false
        set(value) { field = value; invalidate() }

    /**
     * Multiplies each element's opacity in play mode. It is clamped to 0.1–1, so this factor alone
     * cannot make the controls invisible.
     */
    var globalOpacity: Float = 0.75f
        set(value) { field = value.coerceIn(0.1f, 1f); invalidate() }
    /**
     * Scales every control's radius, so drawing and hit reach grow together.
     */
    var globalScale: Float = 1f
        set(value) { field = value.coerceIn(0.5f, 1.6f); invalidate() }
    /**
     * Gates the KEYBOARD_TAP feedback for plain presses, toggle latches, stick-sprint engage and
     * the first dpad direction.
     */
    var haptics: Boolean = true
    /** 0.3x–2.5x — how fast the touch camera turns. */
    var touchCameraSensitivity: Float = 1f
        set(value) { field = value.coerceIn(0.3f, 2.5f) }
    /** Per-move relative motion instead of the offset from the touch-down point. */
    var touchCameraDelta: Boolean = false
    /** Inverts the vertical axis of blade swipes. */
    var invertBladeSwipe: Boolean = false

    /** Listener for play-mode events. */
    var listener: Listener? = null
    /** Edit-mode callbacks. */
    var editListener: EditListener? = null

    // ---- drawing ----
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared outline paint. Its colour, alpha, width and path effect are set before each use, and
     * dashed effects are reset to null straight after, because every draw routine reuses it.
     */
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Centre-aligned, so drawText centres labels on the x it gets. Callers add textSize / 3 to y
     * to bring the glyph roughly onto the centre line.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    /**
     * One drawable per ControlIcon, filled lazily by icon(). Bounds, colour filter and alpha
     * persist on a cached drawable, so each draw sets all three first.
     */
    private val icons = HashMap<ControlIcon, Drawable>()

    // ---- runtime press state ----
    private val pressed = HashSet<String>()
    /**
     * Maps pointer id to element id for touches that grabbed a control. The blade swipe's pointer
     * is never stored here, so endPointer ignores it.
     */
    private val pointers = HashMap<Int, String>()
    /**
     * Keyed by dpad element id and replaced only through setDpadState, which compares against the
     * old set.
     */
    private val dpadState = HashMap<String, Set<PadInput>>()   // which dpad directions are held
    /**
     * Keyed by stick id. An entry exists only while a finger holds that stick, so a second finger
     * landing on a held stick is ignored.
     */
    private val sticks = HashMap<String, StickState>()
    /**
     * At most one look touch exists at a time; further touches on a look region are dropped until
     * it ends.
     */
    private var look: LookState? = null
    /**
     * Id of the look element that owns the live look touch, so drawLook shows the indicator only
     * on that region.
     */
    private var lookId: String? = null

    // Toggled blade and sprint buttons: at most one of each is latched.
    private var bladeId: String? = null; private var sprintId: String? = null
    /**
     * The latched elements themselves, kept so stopBlade and stopSprint can send onRelease with no
     * pointer on them.
     */
    private var bladeElement: ControlElement? = null; private var sprintElement: ControlElement? = null

    // While the blade is latched, right-half buttons other than X, Y, B and LT
    // are hidden and that half steers by swipe instead.
    private fun bladeHides(element: ControlElement): Boolean =
        bladeId != null && element.kind == ElementKind.BUTTON &&
            centerX(element) > width / 2f && !keptInBlade(element)

    /**
     * True only for a Press of exactly one of X, Y, B or LT. LT is the blade button itself, so it
     * stays visible for unlatching. Sequences and compound presses such as {X, Y} are hidden.
     */
    private fun keptInBlade(element: ControlElement): Boolean {
        val inputs = (element.action as? ControlAction.Press)?.inputs ?: return false
        return inputs == setOf(PadInput.X) || inputs == setOf(PadInput.Y) ||
            inputs == setOf(PadInput.B) || inputs == setOf(PadInput.LT)
    }
    // Blade swipe-steering: anchor point and live point of one finger.
    class Swipe(val pointer: Int, var ax: Float, var ay: Float) {
        /**
         * moved turns true once the finger leaves the tap slop. Until then no steering value is
         * sent, and endSwipe sends no zero.
         */
        var x = ax; var y = ay; var moved = false
    }
    /**
     * Only one blade swipe runs at a time. A second right-half touch on empty space is consumed
     * without effect.
     */
    private var swipe: Swipe? = null

    /**
     * dx and dy hold the last stick value clamped to the unit circle; the draw code reads them to
     * offset the cap.
     */
    class StickState(val pointer: Int, var dx: Float = 0f, var dy: Float = 0f)
    /**
     * One look touch. ax/ay is the touch-down anchor, and downAt is the start time that endPointer
     * uses for tap detection.
     */
    class LookState(
        val pointer: Int, val ax: Float, val ay: Float, val downAt: Long,
    ) {
        /**
         * moved latches true the first time the finger leaves the slop and does not reset during
         * this touch.
         */
        var moved = false; var x = ax; var y = ay
        // Previous point and sample time, for per-move deltas.
        var lastX = ax; var lastY = ay; var lastMs = downAt
    }

    private val red = Color.parseColor("#E3263A")
    private val cold = Color.parseColor("#E4E7EB")
    private val steel = Color.parseColor("#8C96A3")
    private val cyan = Color.parseColor("#7CC4E4")

    /**
     * Runs on every move of the look pointer. The previous point and time are updated first, so
     * the next delta starts here even while the touch still counts as stationary.
     */
    private fun updateLook(x: Float, y: Float) {
        val l = look ?: return
        val now = SystemClock.uptimeMillis()
        val vdx = x - l.lastX
        val vdy = y - l.lastY
        // The gap since the previous sample is clamped to 6–40 ms, which bounds the 16 / vdt scale
        // between 0.4 and about 2.7.
        val vdt = (now - l.lastMs).coerceIn(6L, 40L)
        l.x = x; l.y = y
        l.lastX = x; l.lastY = y; l.lastMs = now

        // Slop is checked per axis against the anchor: at density 2 the finger must move more than
        // 20 px horizontally or vertically.
        if (!l.moved && (abs(x - l.ax) > density * TAP_SLOP_DP || abs(y - l.ay) > density * TAP_SLOP_DP)) {
            l.moved = true
        }
        // A stationary touch sends nothing, which leaves it available as a tap in endPointer.
        if (!l.moved) return

        if (touchCameraDelta) {
            // Delta mode: the motion since the last event, scaled by the sample gap.
            val factor = (16f / vdt) * (touchCameraSensitivity / (density * 24f))
            // Each axis is clamped separately, so a fast diagonal can reach (1, 1) rather than
            // staying on the unit circle.
            val vx = (vdx * factor).coerceIn(-1f, 1f)
            val vy = (vdy * factor).coerceIn(-1f, 1f)
            listener?.onStick(true, vx, vy)
            // Recentres the camera stick if no further motion arrives.
            removeCallbacks(lookDecay)
            // Each move cancels and reposts the decay, so the zero goes out only after 45 ms with
            // no move event.
            postDelayed(lookDecay, 45L)
        } else {
            // Region mode: offset from the touch-down point → stick value.
            val (vx, vy) = lookVector(l)
            listener?.onStick(true, vx, vy)
        }
        invalidate()
    }

    /** Offset of the finger from the look anchor as a stick value, clamped to the unit circle. */
    private fun lookVector(l: LookState): Pair<Float, Float> {
        // At density 2 the ring radius is 112 px. A finger 56 px right of the anchor gives vx 0.5
        // at sensitivity 1, and 1.0 at sensitivity 2.
        val half = density * LOOK_RADIUS_DP
        var vx = (l.x - l.ax) / half * touchCameraSensitivity
        var vy = (l.y - l.ay) / half * touchCameraSensitivity
        val mag = hypot(vx, vy)
        // Dividing by the magnitude keeps the direction: (1.2, 1.6) has magnitude 2 and becomes
        // (0.6, 0.8).
        if (mag > 1f) { vx /= mag; vy /= mag }
        return Pair(vx, vy)
    }

    // Delta-mode recentre: the camera stick returns to zero while a look touch is held still.
    private val lookDecay = Runnable {
        // Checked at run time because delta mode can be switched off after the runnable was
        // posted.
        if (touchCameraDelta && look != null) {
            listener?.onStick(true, 0f, 0f)
        }
    }

    init {
        isHapticFeedbackEnabled = true
    }

    // ---- geometry helpers ----
    private fun radius(e: ControlElement) = e.sizeDp * globalScale * density / 2f
    /**
     * Clamps a centre so a control of radius r stays inside extent, and leaves it as placed when
     * the control is wider than the view. Example: width 1000, r 60 and x 0.02 give 20 px, which
     * becomes 60.
     */
    private fun keepInside(v: Float, r: Float, extent: Int) =
        if (extent < 2f * r) v else v.coerceIn(r, extent - r)
    // Centres are kept inside the view so the whole control stays on screen.
    private fun centerX(e: ControlElement) = keepInside(e.x * width, radius(e), width)
    private fun centerY(e: ControlElement) = keepInside(e.y * height, radius(e), height)
    /**
     * Example: element opacity 1, globalOpacity 0.75 and factor 0.5 give 95. In edit mode
     * globalOpacity counts as 1, giving 127.
     */
    private fun alphaOf(e: ControlElement, factor: Float): Int =
        (255 * factor * e.opacity * if (editMode) 1f else globalOpacity)
            .toInt().coerceIn(0, 255)

    /**
    Inputs shown on the corner badge: a press's inputs, or the inputs of the
    last step of a sequence, in enum order.
    */
    private fun badgeInputs(element: ControlElement): List<PadInput> = when (val action = element.action) {
        is ControlAction.Press -> action.inputs.sortedBy { it.ordinal }
        is ControlAction.Sequence -> action.steps.lastOrNull()?.inputs?.sortedBy { it.ordinal } ?: emptyList()
    }

    /**
     * The badge sits 0.74 of the button radius to the right of and above the centre, and its own
     * radius is clamped to 8–14 dp. At density 2, a 60 px button gives a badge radius of 20.4 px
     * at an offset of 44.4 px.
     */
    private fun drawBadge(c: Canvas, element: ControlElement, family: PadFamily, x: Float, y: Float, size: Float) {
        val inputs = badgeInputs(element)
        if (inputs.isEmpty()) return
        val r = (size * 0.34f).coerceIn(8f * density, 14f * density)
        val off = size * 0.74f
        val cx = x + off
        val cy = y - off
        // A single face button shows its vendor mark on a dark disc.
        // Compound inputs read as a compact text badge instead, such as A+B.
        if (inputs.size == 1 && inputs[0] in FACE) {
            fill.shader = null
            // The alpha of 200 is overwritten on the next line, because setting alpha replaces the
            // colour's alpha component.
            fill.color = Color.argb(200, 10, 11, 13)
            fill.alpha = alphaOf(element, 0.85f)
            c.drawCircle(cx, cy, r, fill)
            drawClassicGlyph(c, inputs[0], family, cx, cy, r * 1.05f, alphaOf(element, 1f))
            return
        }
        // Labels come from GameActions.classicLabel in enum order, joined with plus signs. The box
        // is the measured text plus one label height of padding.
        val label = inputs.joinToString("+") { GameActions.classicLabel(it, family) }
        val labelPad = r * 0.9f
        text.textSize = labelPad
        val w = text.measureText(label) + labelPad
        fill.shader = null
        fill.color = Color.argb(200, 10, 11, 13)
        fill.alpha = alphaOf(element, 0.85f)
        // The SCIFI badge is a box with its top-left and bottom-right corners cut by 0.45 of the
        // badge radius, outlined in red; other styles use a rounded rectangle.
        if (style == ControlStyle.SCIFI) {
            val h = r * 0.78f
            val cut = r * 0.45f
            val badge = Path().apply {
                moveTo(cx - w / 2 + cut, cy - h)
                lineTo(cx + w / 2, cy - h)
                lineTo(cx + w / 2, cy + h - cut)
                lineTo(cx + w / 2 - cut, cy + h)
                lineTo(cx - w / 2, cy + h)
                lineTo(cx - w / 2, cy - h + cut)
                close()
            }
            c.drawPath(badge, fill)
            ring.color = red
            ring.alpha = alphaOf(element, 0.9f)
            ring.strokeWidth = density * 1f
            c.drawPath(badge, ring)
        } else {
            val h = r * 0.78f
            val rr = r * 0.4f
            c.drawRoundRect(cx - w / 2, cy - h, cx + w / 2, cy + h, rr, rr, fill)
        }
        text.color = cold
        text.alpha = alphaOf(element, 1f)
        c.drawText(label, cx, cy + text.textSize / 3, text)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Look regions first, then sticks/dpad/buttons on top.
        for (e in layout.elements) {
            if (e.kind == ElementKind.LOOK && isShown(e)) drawLook(canvas, e)
        }
        // bladeHides is checked only in this pass because it applies only to buttons, and look
        // regions were already drawn underneath.
        for (e in layout.elements) {
            if (!isShown(e)) continue
            if (bladeHides(e)) continue
            when (e.kind) {
                ElementKind.BUTTON -> drawButton(canvas, e)
                ElementKind.STICK -> drawStick(canvas, e)
                ElementKind.DPAD -> drawDpad(canvas, e)
                ElementKind.LOOK -> Unit
            }
            // The selection ring is dashed and sits 6 dp outside the control. Look regions show
            // selection through their outline colour instead.
            if (editMode && e.id == selectedId && e.kind != ElementKind.LOOK) {
                ring.color = red; ring.alpha = 255; ring.strokeWidth = 2f * density
                ring.pathEffect = DashPathEffect(floatArrayOf(8f * density, 6f * density), 0f)
                canvas.drawCircle(centerX(e), centerY(e), radius(e) + 6f * density, ring)
                ring.pathEffect = null
            }
        }
        // Drawn last, so the steering line lies over every control.
        drawSwipe(canvas)
    }

    /** The look region: outlined in edit mode; in play mode only a motion indicator while dragged. */
    private fun drawLook(c: Canvas, e: ControlElement) {
        if (editMode) {
            // lookRect returns left, top, right and bottom; destructuring the FloatArray takes its
            // first four entries.
            val (l, t, rr, b) = lookRect(e)
            ring.color = if (e.id == selectedId) red else cyan
            ring.alpha = 200
            ring.strokeWidth = 1.5f * density
            ring.pathEffect = DashPathEffect(floatArrayOf(10f * density, 8f * density), 0f)
            c.drawRoundRect(l, t, rr, b, 16f * density, 16f * density, ring)
            ring.pathEffect = null
            // A camera glyph marks it as the aim region without a text label.
            val icon = icon(ControlIcon.CAMERA)
            val s = (28 * density).toInt()
            icon.setBounds((centerX(e) - s / 2).toInt(), (centerY(e) - s / 2).toInt(),
                (centerX(e) + s / 2).toInt(), (centerY(e) + s / 2).toInt())
            icon.colorFilter = PorterDuffColorFilter(cyan, PorterDuff.Mode.SRC_IN)
            icon.alpha = 220
            icon.draw(c)
            return
        }
        val l = look ?: return
        // Only the region that owns the live look touch draws, and only after the finger leaves
        // the tap slop.
        if (lookId != e.id || !l.moved) return
        if (touchCameraDelta) {
            // Delta mode: a dot at the current finger position.
            fill.shader = null
            fill.color = cyan
            fill.alpha = alphaOf(e, 0.35f)
            c.drawCircle(l.x, l.y, 14f * density, fill)
        } else {
            // Region mode: ring outline + dot at the stick value.
            val half = LOOK_RADIUS_DP * density
            ring.color = cyan; ring.alpha = alphaOf(e, 0.45f); ring.strokeWidth = 1.5f * density
            c.drawCircle(l.ax, l.ay, half, ring)
            val (vx, vy) = lookVector(l)
            fill.shader = null; fill.color = cyan; fill.alpha = alphaOf(e, 0.5f)
            c.drawCircle(l.ax + vx * half, l.ay + vy * half, half * 0.3f, fill)
        }
    }

    /**
     * The cap moves up to 0.55 of the radius from the centre. updateStick uses the same distance
     * to turn a finger offset into a unit value, so the cap stays under the thumb until full
     * deflection.
     */
    private fun drawStick(c: Canvas, e: ControlElement) {
        val cx = centerX(e); val cy = centerY(e); val r = radius(e)
        if (style == ControlStyle.SCIFI) { drawScifiStick(c, e, cx, cy, r); return }
        drawGlass(c, e, cx, cy, r, active = false)
        // Four tick lines.
        ring.color = steel; ring.alpha = alphaOf(e, 0.5f); ring.strokeWidth = 1.5f * density
        for ((tx, ty) in listOf(0f to -1f, 0f to 1f, -1f to 0f, 1f to 0f)) {
            c.drawLine(cx + tx * r * 0.78f, cy + ty * r * 0.78f, cx + tx * r * 0.9f, cy + ty * r * 0.9f, ring)
        }
        // Inner cap follows the last thumb position.
        val st = sticks[e.id]
        // A held stick is drawn active only in play mode.
        val active = (st != null) && !editMode
        val ix = cx + (st?.dx ?: 0f) * r * 0.55f
        val iy = cy + (st?.dy ?: 0f) * r * 0.55f
        val cap = r * 0.38f
        fill.shader = RadialGradient(
            ix - cap * 0.3f, iy - cap * 0.3f, cap * 1.3f,
            intArrayOf(Color.argb(230, 70, 76, 86), Color.argb(230, 22, 24, 28)), null, Shader.TileMode.CLAMP
        )
        fill.alpha = alphaOf(e, if (active) 0.95f else 0.75f)
        c.drawCircle(ix, iy, cap, fill)
        fill.shader = null
        ring.color = if (active) red else steel; ring.alpha = alphaOf(e, 0.9f); ring.strokeWidth = 1.5f * density
        c.drawCircle(ix, iy, cap, ring)
        // Red rim on the left stick while stick-push sprint is engaged.
        if (stickSprintActive && e.id == "stick" && !editMode) {
            ring.color = red; ring.alpha = alphaOf(e, 0.9f); ring.strokeWidth = 2.5f * density
            c.drawCircle(cx, cy, r - ring.strokeWidth / 2, ring)
        }
        // Only the element with id rstick gets the R letter; it is also the only stick that
        // reports onStick with rightStick true.
        if (e.id == "rstick") {
            text.color = cold; text.alpha = alphaOf(e, 0.8f); text.textSize = cap * 0.6f
            c.drawText("R", ix, iy + text.textSize / 3, text)
        }
    }

    // The scifi stick: an octagonal gate (eight-way notches), with angled
    // direction plates -- the same family as the hex buttons. The cap is a small hex.
    private fun drawScifiStick(c: Canvas, e: ControlElement, cx: Float, cy: Float, r: Float) {
        // Vertices start at 22.5° and step by 45°, so the octagon's flat sides face up, down, left
        // and right.
        val gate = Path()
        for (i in 0 until 8) {
            val a = Math.toRadians(i * 45.0 + 22.5)
            val x = cos(a).toFloat() * r + cx; val y = sin(a).toFloat() * r + cy
            if (i == 0) gate.moveTo(x, y) else gate.lineTo(x, y)
        }; gate.close()
        fill.shader = null; fill.color = Color.argb(110, 6, 8, 10); fill.alpha = alphaOf(e, 1f)
        c.drawPath(gate, fill)
        ring.color = cold; ring.alpha = alphaOf(e, 0.6f); ring.strokeWidth = 1.2f * density
        c.drawPath(gate, ring)
        // direction plates + eight-way notches
        for (i in 0 until 8) {
            // Even steps fall on the four axes and draw thicker red plates. Odd steps are the
            // diagonals, drawn thin and faint.
            val a = Math.toRadians(i * 45.0)
            val cs = cos(a).toFloat(); val sn = sin(a).toFloat()
            ring.color = if (i % 2 == 0) red else cold
            ring.alpha = alphaOf(e, if (i % 2 == 0) 0.9f else 0.4f)
            ring.strokeWidth = (if (i % 2 == 0) 2f else 1f) * density
            c.drawLine(cx + cs * r * 0.74f, cy + sn * r * 0.74f, cx + cs * r * 0.88f, cy + sn * r * 0.88f, ring)
        }
        // dashed inner ring inside the gate
        ring.color = cold; ring.alpha = alphaOf(e, 0.25f); ring.strokeWidth = 1f * density
        ring.pathEffect = DashPathEffect(floatArrayOf(4f * density, 4f * density), 0f)
        c.drawCircle(cx, cy, r * 0.6f, ring)
        ring.pathEffect = null
        // the cap — a small hex, plus a red centre dot
        val st = sticks[e.id]
        val active = st != null && !editMode
        val ix = cx + (st?.dx ?: 0f) * r * 0.55f
        val iy = cy + (st?.dy ?: 0f) * r * 0.55f
        // The hex cap is 0.36 of the radius and uses the same 0.55 r offset as the glass stick.
        drawHex(c, e, ix, iy, r * 0.36f, active)
        fill.color = red; fill.alpha = alphaOf(e, 0.9f); c.drawCircle(ix, iy, 2.5f * density, fill)
    }

    /**
     * Two rounded bars of half-width 0.28 r, spanning ±0.8 r, form the cross. Each held direction
     * repaints its arm from the central square out to the tip.
     */
    private fun drawDpad(c: Canvas, e: ControlElement) {
        val cx = centerX(e); val cy = centerY(e); val r = radius(e)
        val held = dpadState[e.id] ?: emptySet()
        if (style == ControlStyle.SCIFI) drawHex(c, e, cx, cy, r, active = false)
        else drawGlass(c, e, cx, cy, r, active = false)
        val arm = r * 0.28f
        fill.shader = null; fill.color = Color.argb(70, 228, 231, 235); fill.alpha = alphaOf(e, 0.45f)
        c.drawRoundRect(cx - arm, cy - r * 0.8f, cx + arm, cy + r * 0.8f, arm * 0.3f, arm * 0.3f, fill)
        c.drawRoundRect(cx - r * 0.8f, cy - arm, cx + r * 0.8f, cy + arm, arm * 0.3f, arm * 0.3f, fill)
        // lit directions
        fun lit(input: PadInput, left: Float, top: Float, right: Float, bottom: Float) {
            if (input !in held) return
            fill.color = red; fill.alpha = alphaOf(e, 0.8f)
            c.drawRoundRect(left, top, right, bottom, arm * 0.3f, arm * 0.3f, fill)
        }
        lit(PadInput.UP, cx - arm, cy - r * 0.8f, cx + arm, cy - arm)
        lit(PadInput.DOWN, cx - arm, cy + arm, cx + arm, cy + r * 0.8f)
        lit(PadInput.LEFT, cx - r * 0.8f, cy - arm, cx - arm, cy + arm)
        lit(PadInput.RIGHT, cx + arm, cy - arm, cx + r * 0.8f, cy + arm)
        // The dpad with id items shows item icons instead of arrows and returns before the
        // triangles; updateDpad also limits it to one direction.
        if (e.id == "items") {
            fun ic(icon: ControlIcon, x: Float, y: Float) {
                val drawable = icon(icon)
                val s = (r * 0.42f).toInt()
                drawable.setBounds((x - s / 2).toInt(), (y - s / 2).toInt(), (x + s / 2).toInt(), (y + s / 2).toInt())
                drawable.colorFilter = PorterDuffColorFilter(cold, PorterDuff.Mode.SRC_IN)
                drawable.alpha = alphaOf(e, 0.9f)
                drawable.draw(c)
            }
            // The icons sit 0.55 r from the centre, inside the 0.8 r arms.
            val gap = r * 0.55f
            ic(ControlIcon.AUGMENT, cx, cy - gap)
            ic(ControlIcon.ITEM, cx, cy + gap)
            ic(ControlIcon.SWAP, cx - gap, cy)
            ic(ControlIcon.SWAP, cx + gap, cy)
            return
        }
        // ▲▼◀▶ Triangles
        text.color = cold; text.alpha = alphaOf(e, 0.9f); text.textSize = r * 0.22f
        c.drawText("▲", cx, cy - r * 0.5f, text)
        c.drawText("▼", cx, cy + r * 0.62f, text)
        c.drawText("◀", cx - r * 0.56f, cy + r * 0.08f, text)
        c.drawText("▶", cx + r * 0.56f, cy + r * 0.08f, text)
    }

    private fun drawButton(c: Canvas, e: ControlElement) {
        val cx = centerX(e); val cy = centerY(e); val r = radius(e)
        val held = e.id in pressed
        val family = family()
        // Face buttons wear their vendor glyph, except in iconic styles outside the menu layout.
        val faceWithGlyph = !(style.iconic && !layout.menu) && isFaceButton(e)
        when (style) {
            ControlStyle.SCIFI -> drawHex(c, e, cx, cy, r, held)
            else -> drawGlass(c, e, cx, cy, r, held)
        }
        if (faceWithGlyph) {
            // One vendor mark: shapes for PlayStation, letters for Xbox and Nintendo.
            drawClassicGlyph(c, mainInput(e)!!, family, cx, cy, r * 0.95f, alphaOf(e, 1f))
        } else when {
            // Macros show the vendor label of their single input, or their own label.
            e.icon == ControlIcon.MACRO -> {
                val input = mainInput(e)
                val label = input?.let { GameActions.classicLabel(it, family) } ?: e.label
                text.color = if (held) Color.WHITE else cold
                text.alpha = alphaOf(e, 1f)
                // Labels longer than two characters shrink to 0.42 r and are cut to five
                // characters.
                text.textSize = r * if (label.length > 2) 0.42f else 0.55f
                c.drawText(label.take(5), cx, cy + text.textSize / 3, text)
            }
            // Other buttons show their icon.
            else -> {
                val icon = icon(e.icon)
                // The icon box is as wide as the radius, which is half the button's diameter.
                val s = (r * 1f).toInt()
                icon.setBounds((cx - s / 2).toInt(), (cy - s / 2).toInt(), (cx + s / 2).toInt(), (cy + s / 2).toInt())
                icon.colorFilter = PorterDuffColorFilter(if (held) Color.WHITE else cold, PorterDuff.Mode.SRC_IN)
                icon.alpha = alphaOf(e, 1f)
                icon.draw(c)
            }
        }
        // The vendor badge top right; skipped where the glyph or macro label owns the centre.
        if ((style.iconic && badge == ButtonBadge.NONE) || faceWithGlyph || e.icon == ControlIcon.MACRO) return
        drawBadge(c, e, family, cx, cy, r)
    }

    // ---- touch ----
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Edit mode bypasses every play-mode path, so no press or stick events are sent while
        // editing.
        if (editMode) return onEditTouch(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = ev.actionIndex
                val pid = ev.getPointerId(i)
                val x = ev.getX(i); val y = ev.getY(i)
                // While the blade is latched, touches on the right half away from
                // controls start a steering swipe.
                if (bladeId != null && x > width / 2f) {
                    val hit = hit(x, y)
                    if (hit == null || hit.kind == ElementKind.LOOK) {
                        // Only the first such finger steers; later ones are consumed without
                        // starting anything.
                        if (swipe == null) swipe = Swipe(pid, x, y)
                        return true
                    }
                }
                // Touches on nothing are still consumed, so the view keeps receiving the rest of
                // the gesture.
                val element = hit(x, y) ?: return true
                when (element.kind) {
                    ElementKind.BUTTON -> { pointers[pid] = element.id; pressButton(element) }
                    ElementKind.STICK -> {
                        // A stick already held by another finger is ignored. That finger gets no
                        // pointers entry, so its moves and lift are skipped.
                        if (element.id !in sticks) {
                            sticks[element.id] = StickState(pid)
                            pointers[pid] = element.id
                            // Reports a value at once, so a touch-down away from the stick centre
                            // deflects it before any move event.
                            updateStick(element, x, y)
                        }
                    }
                    ElementKind.DPAD -> { pointers[pid] = element.id; updateDpad(element, x, y) }
                    // Only one look touch is tracked, and the tap timer starts here.
                    ElementKind.LOOK -> if (look == null) {
                        look = LookState(pid, x, y, SystemClock.uptimeMillis()).also {
                            lookId = element.id; pointers[pid] = element.id
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // MOVE carries every active pointer. Each one is matched to the swipe first, then
                // looked up through pointers and by id in the current layout, and is skipped if
                // either lookup fails.
                for (i in 0 until ev.pointerCount) {
                    val pid = ev.getPointerId(i)
                    if (swipe?.pointer == pid) { updateSwipe(ev.getX(i), ev.getY(i)); continue }
                    val id = pointers[pid] ?: continue
                    val element = layout.elements.find { it.id == id } ?: continue
                    when (element.kind) {
                        ElementKind.STICK -> updateStick(element, ev.getX(i), ev.getY(i))
                        ElementKind.DPAD -> updateDpad(element, ev.getX(i), ev.getY(i))
                        ElementKind.BUTTON -> {
                            // Sliding onto another button hands the press over.
                            val hit = hit(ev.getX(i), ev.getY(i))
                            // Only buttons take over a slide; passing over a stick, dpad or look
                            // region leaves the press on the original button.
                            if (hit != null && hit.id != id && hit.kind == ElementKind.BUTTON) {
                                releaseButton(element)
                                pointers[pid] = hit.id
                                pressButton(hit)
                            }
                        }
                        ElementKind.LOOK -> updateLook(ev.getX(i), ev.getY(i))
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val pid = ev.getPointerId(ev.actionIndex)
                // The swipe pointer is not in pointers, so endPointer returns at once for it.
                if (swipe?.pointer == pid) { endSwipe(); invalidate() }
                endPointer(pid)
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancel ends everything in flight, with the same release, zero-stick and
                // empty-dpad events that a lift sends.
                endSwipe()
                for (pid in pointers.keys.toList()) endPointer(pid)
            }
        }
        return true
    }

    /**
     * Switching the toggle off while a blade is latched releases it first. Switching it on latches
     * nothing.
     */
    var bladeToggle: Boolean = false
        set(value) { if (field && !value) stopBlade(); field = value }

    var sprintToggle: Boolean = false
        set(value) { if (field && !value) stopSprint(); field = value }

    // While the blade is latched, a swipe steers relative to its anchor,
    // which follows the finger once it leaves the swipe radius.
    private fun updateSwipe(x: Float, y: Float) {
        val s = swipe ?: return
        val range = density * SWIPE_RADIUS_DP
        var dx = x - s.ax; var dy = y - s.ay
        val mag = hypot(dx, dy)
        s.x = x; s.y = y
        // Tap slop is measured as distance from the anchor: at density 2, movement under 20 px
        // sends nothing.
        if (!s.moved && mag < TAP_SLOP_DP * density) return      // tap-slop
        s.moved = true
        // Re-anchor when the finger slides past the ring: drive stays continuous,
        // the ring keeps following the finger.
        if (mag > range) {
            // Worked example at density 2, range 80 px: a finger 100 px right of the anchor is
            // clamped to dx 80, the anchor moves 20 px right, and (1, 0) is sent. Moving further
            // keeps pulling the anchor along.
            dx = dx / mag * range; s.ax = x - dx
            dy = dy / mag * range; s.ay = y - dy
        }
        // Optionally inverted vertical axis.
        val vertical = if (invertBladeSwipe) -dy else dy
        // Both axes are divided by the same range, so the value lies within the unit circle.
        listener?.onStick(true, dx / range, vertical / range)
        invalidate()
    }

    private fun endSwipe() {
        val s = swipe ?: return
        swipe = null
        // An unmoved swipe never sent a value, so it sends no zero either.
        if (s.moved) listener?.onStick(true, 0f, 0f)
    }

    private fun inLook(e: ControlElement, x: Float, y: Float): Boolean {
        val (l, t, r, b) = lookRect(e)
        return x in l..r && y in t..b
    }
    // Half-width 0.8 and half-height 0.5 of the element size.
    private fun lookRect(e: ControlElement): FloatArray {
        // Unlike controls, the look rectangle ignores globalScale: sizeDp 100 at density 2 gives a
        // 320 × 200 px box.
        val half = e.sizeDp * density * 0.8f; val vhalf = e.sizeDp * density * 0.5f
        return floatArrayOf(centerX(e) - half, centerY(e) - vhalf, centerX(e) + half, centerY(e) + vhalf)
    }

    /**
     * Scores are distance divided by reach. Example: a button of radius 20 px, 20 px away, scores
     * 20/23 ≈ 0.87. A stick of radius 80 px, 40 px away, scores 40/100 = 0.4, so the stick wins
     * although it is farther.
     */
    private fun hit(x: Float, y: Float): ControlElement? {
        // Controls beat the look region beneath them; among overlapping controls the relatively closest wins.
        var best: ControlElement? = null; var bestScore = Float.MAX_VALUE
        for (e in layout.elements) {
            if (!isShown(e) || e.kind == ElementKind.LOOK) continue
            if (bladeHides(e)) continue
            val d = hypot((x - centerX(e)).toDouble(), (y - centerY(e)).toDouble()).toFloat()
            // Buttons reach 15% beyond their radius; sticks and dpads reach 25%.
            val reach = radius(e) * if (e.kind == ElementKind.BUTTON) 1.15f else 1.25f
            if (d <= reach && d / reach < bestScore) { bestScore = d / reach; best = e }
        }
        if (best != null) return best
        // Look regions answer only when no control is in reach, and the first matching region in
        // layout order wins.
        for (e in layout.elements) if (e.kind == ElementKind.LOOK && isShown(e) && inLook(e, x, y)) return e
        return null
    }

    /**
     * There are three paths: blade toggle, sprint toggle, or a plain press. Latching adds the id
     * to pressed so drawButton lights it, and stopBlade or stopSprint removes it.
     */
    private fun pressButton(element: ControlElement) {
        // Toggled blade/sprint buttons latch on the first press and unlatch on
        // the next press of the same button.
        if (bladeToggle && isBladeButton(element)) {
            // A second press of the latched button unlatches it instead of pressing.
            if (bladeId == element.id) { stopBlade(); return }
            bladeId = element.id; bladeElement = element
            pressed += element.id
            if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            listener?.onPress(element); invalidate()
            return
        }
        if (sprintToggle && isSprintButton(element)) {
            if (sprintId == element.id) { stopSprint(); return }
            sprintId = element.id; sprintElement = element
            pressed += element.id
            if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            listener?.onPress(element); invalidate()
            return
        }
        // add returns false when the id is already pressed, so a second finger on the same button
        // sends no second onPress.
        if (!pressed.add(element.id)) return
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        listener?.onPress(element); invalidate()
    }

    // The blade button presses LT alone.
    private fun isBladeButton(e: ControlElement): Boolean =
        (e.action as? ControlAction.Press)?.inputs == setOf(PadInput.LT)

    // The sprint button presses RT alone.
    private fun isSprintButton(e: ControlElement): Boolean =
        (e.action as? ControlAction.Press)?.inputs == setOf(PadInput.RT)

    private fun releaseButton(element: ControlElement) {
        // Lifting a finger from a toggled button does nothing; the latch ends only through
        // pressButton or stopBlade/stopSprint.
        if (bladeToggle && isBladeButton(element)) return
        if (sprintToggle && isSprintButton(element)) return
        if (!pressed.remove(element.id)) return
        listener?.onRelease(element); invalidate()
    }

    /**
     * The finger offset is divided by 0.55 r and stored clamped to the unit circle, while the
     * unclamped magnitude drives stick sprint. Example: with r 100 px, a finger 40 px right gives
     * dx ≈ 0.73.
     */
    private fun updateStick(element: ControlElement, x: Float, y: Float) {
        val st = sticks[element.id] ?: return
        val r = radius(element)
        var dx = (x - centerX(element)) / (r * 0.55f)
        var dy = (y - centerY(element)) / (r * 0.55f)
        val mag = hypot(dx, dy)
        if (mag > 1f) { dx /= mag; dy /= mag }
        st.dx = dx; st.dy = dy
        listener?.onStick(element.id == "rstick", dx, dy)
        // Stick-push sprint: engage past SPRINT_ON deflection, release below SPRINT_OFF
        // (hysteresis so near-centre jitter can't flicker it). Notifies only on edges.
        if (stickSprint && element.id == "stick") {
            if (!stickSprintActive && mag >= STICK_SPRINT_ON) {
                stickSprintActive = true
                if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                listener?.onStickSprint(true)
            } else if (stickSprintActive && mag < STICK_SPRINT_OFF) {
                stickSprintActive = false; listener?.onStickSprint(false)
            }
        }
        invalidate()
    }

    /**
     * Switching it off while sprint is engaged sends onStickSprint(false) first.
     */
    var stickSprint: Boolean = false
        set(value) { if (field && !value) stopStickSprint(); field = value }
    /**
     * True between an engage and a disengage notification; drawStick reads it for the red rim.
     */
    private var stickSprintActive = false

    // Line from the swipe anchor to the finger.
    private fun drawSwipe(c: Canvas) {
        val s = swipe ?: return
        if (!s.moved) return
        ring.color = red; ring.alpha = 220; ring.strokeWidth = 3f * density
        c.drawLine(s.ax, s.ay, s.x, s.y, ring)
    }

    /**
     * Within 0.2 r of the centre nothing is held. atan2 works in screen coordinates, so positive
     * angles point downward.
     */
    private fun updateDpad(element: ControlElement, x: Float, y: Float) {
        val limit = radius(element) * 0.2f
        val dx = x - centerX(element)
        val dy = y - centerY(element)
        val out = HashSet<PadInput>()
        if (hypot(dx, dy) > limit) {
            val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()))
            // Four 90° sectors: 90°, straight down, gives DOWN, and angles at or beyond ±135° fall
            // to LEFT.
            if (element.id == "items") {
                when (angle) {
                    in -45.0..<45.0 -> out += PadInput.RIGHT
                    in 45.0..<135.0 -> out += PadInput.DOWN
                    in -135.0..<-45.0 -> out += PadInput.UP
                    else -> out += PadInput.LEFT
                }
                setDpadState(element, out)
                return
            }
            // Diagonals press two buttons.
            if (angle > -67.5 && angle < 67.5) out += PadInput.RIGHT
            if (angle > 112.5 || angle < -112.5) out += PadInput.LEFT
            if (angle > 22.5 && angle < 157.5) out += PadInput.DOWN
            if (angle < -22.5 && angle > -157.5) out += PadInput.UP
        }
        setDpadState(element, out)
    }

    /**
     * Set equality skips unchanged moves, so onDpad fires only on a real change. The haptic fires
     * only when going from no direction to some.
     */
    private fun setDpadState(element: ControlElement, out: HashSet<PadInput>) {
        val old = dpadState[element.id]
        if (old == out) return
        if (out.isNotEmpty() && haptics && old.isNullOrEmpty()) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
        dpadState[element.id] = out
        listener?.onDpad(element, out)
        invalidate()
    }

    /**
     * Ends one pointer according to its element kind. Buttons release, sticks recentre with a zero
     * value and end stick sprint, dpads send an empty set, and look touches either recentre the
     * camera or count as a tap.
     */
    private fun endPointer(pid: Int) {
        val id = pointers.remove(pid) ?: return
        val element = layout.elements.find { it.id == id } ?: run {
            // The element is gone from the layout: drop its leftover state.
            sticks.remove(id); if (lookId == id) look = null
            return
        }
        when (element.kind) {
            ElementKind.BUTTON -> releaseButton(element)
            ElementKind.STICK -> {
                sticks.remove(element.id)
                listener?.onStick(element.id == "rstick", 0f, 0f)
                if (element.id == "stick") stopStickSprint()
                invalidate()
            }
            ElementKind.DPAD -> { dpadState.remove(element.id); listener?.onDpad(element, emptySet()); invalidate() }
            ElementKind.LOOK -> {
                removeCallbacks(lookDecay)
                val l = look; look = null
                // A look touch that never left the slop counts as a tap only if released within
                // TAP_MS; a longer still hold sends nothing.
                if (l != null) {
                    if (l.moved) {
                        listener?.onStick(true, 0f, 0f)
                    } else if (SystemClock.uptimeMillis() - l.downAt < TAP_MS) {
                        // A quick press-and-release without ANY motion — a tap.
                        listener?.onLookTap(element)
                    }
                }
                invalidate()
            }
        }
    }

    // Button family from the style, or from the badge for GAME and SCIFI.
    private fun family(): PadFamily = when (style) {
        ControlStyle.PLAYSTATION -> PadFamily.PLAYSTATION
        ControlStyle.NINTENDO -> PadFamily.NINTENDO
        ControlStyle.XBOX -> PadFamily.XBOX
        // Badge NONE and XBOX both fall to the Xbox family.
        ControlStyle.GAME, ControlStyle.SCIFI -> when (badge) {
            ButtonBadge.PLAYSTATION -> PadFamily.PLAYSTATION
            ButtonBadge.NINTENDO -> PadFamily.NINTENDO
            else -> PadFamily.XBOX
        }
    }

    // -- drawing --

    private fun drawClassicGlyph(canvas: Canvas, input: PadInput, family: PadFamily, x: Float, y: Float, size: Float, alpha: Int) {
        // PlayStation draws stroked shapes: A a cross, B a circle, X a square and any other input
        // a triangle. Other families draw the classicLabel text in the family colour.
        val glyphColor = classicColor(family, input)
        when (family) {
            PadFamily.PLAYSTATION -> {
                // The stroke is 12% of size, with a floor of 1.5 dp.
                ring.color = glyphColor; ring.alpha = alpha; ring.strokeWidth = max(size * 0.12f, density * 1.5f)
                val w = size * 0.42f
                when (input) {
                    PadInput.A -> { canvas.drawLine(x - w, y - w, x + w, y + w, ring); canvas.drawLine(x - w, y + w, x + w, y - w, ring) }
                    PadInput.B -> canvas.drawCircle(x, y, w, ring)
                    PadInput.X -> canvas.drawRect(x - w * 0.9f, y - w * 0.9f, x + w * 0.9f, y + w * 0.9f, ring)
                    else -> canvas.drawPath(Path().apply { moveTo(x, y - w); lineTo(x + w, y + w * 0.75f); lineTo(x - w, y + w * 0.75f); close() }, ring)
                }
            }
            else -> {
                text.color = glyphColor
                text.alpha = alpha
                text.textSize = size * 0.9f
                canvas.drawText(GameActions.classicLabel(input, family), x, y + text.textSize / 3, text)
            }
        }
    }

    /**
     * A dark radial gradient lit from 0.4 r above the centre; active adds a red glow that fades to
     * transparent at the rim. The ring is inset by half its stroke so it stays within r.
     */
    private fun drawGlass(canvas: Canvas, element: ControlElement, x: Float, y: Float, r: Float, active: Boolean) {
        fill.shader = RadialGradient(x, y - r * 0.4f, r * 1.4f,
            intArrayOf(Color.argb(120, 52, 58, 66), Color.argb(100, 26, 29, 34), Color.argb(90, 10, 11, 13)),
            floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        fill.alpha = alphaOf(element, 1f)
        canvas.drawCircle(x, y, r, fill)
        if (active) {
            fill.shader = RadialGradient(x, y, r,
                intArrayOf(Color.argb(190, 227, 38, 58), Color.argb(110, 184, 29, 46), Color.argb(0, 184, 29, 46)),
                floatArrayOf(0f, 0.65f, 1f), Shader.TileMode.CLAMP)
            fill.alpha = alphaOf(element, 1f)
            canvas.drawCircle(x, y, r, fill)
        }
        fill.shader = null; ring.strokeWidth = 1.2f * density
        ring.color = if (active) red else steel; ring.alpha = alphaOf(element, if (active) 1f else 0.6f)
        canvas.drawCircle(x, y, r - ring.strokeWidth / 2, ring)
    }

    private fun drawHex(canvas: Canvas, element: ControlElement, x: Float, y: Float, r: Float, active: Boolean) {
        val path = hexPath(x, y, r)
        fill.shader = null
        fill.color = if (active) Color.argb(170, 120, 14, 26) else Color.argb(140, 6, 8, 10)
        fill.alpha = alphaOf(element, 1f)
        canvas.drawPath(path, fill)
        // outer glow ring when active
        if (active) {
            // Three red strokes, 9, 6 and 3 dp wide with alpha factors 0.12, 0.24 and 0.36, are
            // drawn widest first, so the glow is faintest at its outer edge.
            for (i in 3 downTo 1) {
                ring.color = red; ring.alpha = alphaOf(element, (4 - i) * 0.12f)
                ring.strokeWidth = i * 3f * density
                canvas.drawPath(path, ring)
            }
        }
        ring.color = if (active) Color.WHITE else cold; ring.alpha = alphaOf(element, if (active) 1f else 0.75f)
        ring.strokeWidth = 1.2f * density
        canvas.drawPath(path, ring)
        // inner hairline + notch bracket
        ring.alpha = alphaOf(element, 0.22f); ring.strokeWidth = density * 1f
        canvas.drawPath(hexPath(x, y, r * 0.8f), ring)
        ring.color = red; ring.alpha = alphaOf(element, 0.95f); ring.strokeWidth = 2.2f * density
        // The top and bottom hex edges lie at ±0.866 r and run from -0.5 r to 0.5 r. These
        // brackets cover the left part of the top edge and the right part of the bottom edge.
        canvas.drawLine(x - r * 0.5f, y - r * 0.866f, x - r * 0.12f, y - r * 0.866f, ring)
        canvas.drawLine(x + r * 0.12f, y + r * 0.866f, x + r * 0.5f, y + r * 0.866f, ring)
    }

    // -- edit mode: drag + select --

    var selectedId: String? = null
        set(value) { field = value; invalidate() }
    /**
     * Id of the element being dragged; it is set only when the touch-down hits something.
     */
    private var dragId: String? = null
    /**
     * Offset from the grab point to the element centre, kept so the element does not jump to put
     * its centre under the finger.
     */
    private var dragOffX = 0f
    private var dragOffY = 0f

    /**
     * Handles single-finger selection and drag. POINTER_DOWN is not handled, and positions come
     * from ev.x and ev.y, the first pointer.
     */
    private fun onEditTouch(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val hit = hit(ev.x, ev.y)
                selectedId = hit?.id
                editListener?.onSelected(hit?.id)
                hit?.let { dragId = it.id; dragOffX = ev.x - centerX(it); dragOffY = ev.y - centerY(it) }
            }
            MotionEvent.ACTION_MOVE -> {
                val id = dragId ?: return true
                if (width == 0 || height == 0) return true
                // The centre is stored as a 0–1 fraction of the view: width 1000 with the finger
                // at 640 and a 20 px grab offset gives x 0.62. keepInside then applies the radius
                // when drawing.
                val x = ((ev.x - dragOffX) / width).coerceIn(0f, 1f)
                val y = ((ev.y - dragOffY) / height).coerceIn(0f, 1f)
                // Assigning layout through its setter redraws on every move, while the edit
                // listener hears only on lift.
                layout = layout.copy(elements = layout.elements.map { if (it.id == id) it.copy(x = x, y = y) else it })
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragId != null) editListener?.onMoved(layout)
                dragId = null
            }
        }
        return true
    }

    /**
     * Latches and the swipe are dropped before pointers end. endPointer then releases held
     * buttons, sticks, dpads and the look touch, and the clears remove anything left.
     */
    fun releaseAll() {
        removeCallbacks(lookDecay)
        stopBlade()
        stopSprint()
        stopStickSprint()
        endSwipe()
        for (pid in pointers.keys.toList()) endPointer(pid)
        pressed.clear(); sticks.clear(); look = null
        invalidate()
    }

    private fun stopStickSprint() {
        if (!stickSprintActive) return
        stickSprintActive = false; listener?.onStickSprint(false); invalidate()
    }

    /** Drop the toggled blade state and its on-screen latch. */
    fun stopBlade() {
        // The swipe ends with the blade, since move handling checks only swipe and not bladeId.
        val e = bladeElement ?: return
        bladeElement = null; bladeId = null
        pressed -= e.id
        listener?.onRelease(e); endSwipe(); invalidate()
    }

    /**
     * Returns at once when nothing is latched; otherwise it sends one onRelease for the latched
     * element.
     */
    fun stopSprint() {
        val e = sprintElement ?: return
        sprintElement = null; sprintId = null
        pressed -= e.id
        listener?.onRelease(e); invalidate()
    }

    // -- icon loading --

    private fun icon(icon: ControlIcon): Drawable =
        icons.getOrPut(icon) { context.getDrawable(icon.drawable)!!.mutate() }

    /**
     * Only a Press with exactly one input from A, B, X or Y counts; mainInput is null for
     * sequences and multi-input presses.
     */
    private fun isFaceButton(e: ControlElement) = mainInput(e) in FACE
    private fun mainInput(e: ControlElement): PadInput? = (e.action as? ControlAction.Press)?.inputs?.singleOrNull()

    /**
     * Nintendo uses the neutral cold colour for every input. Other families colour each face
     * input, and any input other than A, B or X takes the fourth colour.
     */
    private fun classicColor(family: PadFamily, input: PadInput): Int = when (family) {
        PadFamily.PLAYSTATION -> when (input) {
            PadInput.A -> Color.parseColor("#7CB2E8") // cross
            PadInput.B -> Color.parseColor("#FF6666") // circle
            PadInput.X -> Color.parseColor("#E899C9") // square
            else -> Color.parseColor("#40E2A0") // triangle
        }
        PadFamily.XBOX -> when (input) {
            PadInput.A -> Color.parseColor("#5DC21E")
            PadInput.B -> Color.parseColor("#E5312C")
            PadInput.X -> Color.parseColor("#2C8BE5")
            else -> Color.parseColor("#F6C41B") // Y
        }
        PadFamily.NINTENDO -> cold
    }
    /**
     * Only the elements with ids stick and dpad depend on directional; every other visible element
     * is shown.
     */
    private fun isShown(e: ControlElement): Boolean {
        if (!e.visible) return false
        // Outside the full layout only the selected directional control is shown.
        if (e.kind == ElementKind.STICK && !layout.full && e.id == "stick" && directional != Directional.STICK) return false
        if (e.kind == ElementKind.DPAD && !layout.full && e.id == "dpad" && directional != Directional.DPAD) return false
        return true
    }

    /** Regular hex vertices — the outline of scifi controls. */
    private fun hexPath(x: Float, y: Float, r: Float): Path = Path().apply {
        // Vertices start at 0°, the right-hand point, and step by 60°, giving a hex with flat top
        // and bottom edges.
        for (i in 0 until 6) {
            val a = Math.toRadians(i * 60.0)
            val px = cos(a).toFloat() * r + x; val py = sin(a).toFloat() * r + y
            if (i == 0) moveTo(px, py) else lineTo(px, py)
        }
        close()
    }

    private companion object {
        /**
         * The four face inputs; a button whose single input is one of these gets the vendor glyph.
         */
        val FACE: Set<PadInput> = setOf(PadInput.A, PadInput.B, PadInput.X, PadInput.Y)

        private const val LOOK_RADIUS_DP = 56f  // region-mode look ring radius
        private const val TAP_MS = 220L   // a release faster than this with no motion = a tap
        private const val TAP_SLOP_DP = 10f  // movement below this from a touch-down reads as stationary
        /**
         * Compared with the unclamped magnitude in updateStick, so values above 1 are reachable
         * there.
         */
        private const val STICK_SPRINT_ON = 1.65f    // > this = a full stick push → engage
        private const val STICK_SPRINT_OFF = 1.3f    // < this = released/relaxed → disengage (hysteresis gap)
        // Radius of the blade swipe-steering ring.
        private const val SWIPE_RADIUS_DP = 40f
    }
}
