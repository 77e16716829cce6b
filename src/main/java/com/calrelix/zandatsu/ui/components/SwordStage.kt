/*
 * Draws a looping animated backdrop behind any composable content: a boulder on a horizon is
 * struck by an energy slash, splits into two drifting halves with an ember glow and sparks, fades
 * out, then fades back in. SwordStage drives one linear 0..1 value over 3.6 seconds and passes it,
 * with a fixed list of sparks, to drawStage on every frame. Each effect turns that shared value
 * into its own local progress through phase and ease, so the whole timeline is set by the window
 * constants inside drawStage. The geometry is rebuilt from the canvas size on every frame.
 * gradientText is a separate modifier that paints a brush over content that has already been
 * drawn.
 */
package com.calrelix.zandatsu.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import com.calrelix.zandatsu.ui.theme.DfColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

private val RockLit = Color(0xFF4A505A)
private val RockMid = Color(0xFF2A2E35)
private val RockDark = Color(0xFF121418)

/**
 * Each entry scales the radius of one outline vertex, so the array length sets the corner count
 * and adding an entry adds a corner rather than rescaling the stone.
 */
private val STONE_RADII = floatArrayOf(1.00f, 0.86f, 0.97f, 0.78f, 0.92f, 1.05f, 0.83f, 0.95f, 0.88f)

@Composable
fun SwordStage(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val transition = rememberInfiniteTransition()
    // Reading this value inside the Canvas lambda redraws the stage on every frame; it runs
    // linearly from 0 to 1 and then jumps back to 0.
    val phaseLinear by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3600, easing = LinearEasing)),
    )
    // Fixed seeds so every spark follows the same path on each loop.
    val sparks = remember { List(30) { i -> Spark(Random(i * 7919 + 13)) } }
    // The Canvas comes first so it paints beneath the content, and matchParentSize lets the Box
    // take its size from the content alone.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.matchParentSize()) { drawStage(this, phaseLinear, sparks) }
        content()
    }
}

/** Fills drawn text with [brush]. */
fun Modifier.gradientText(brush: Brush): Modifier =
    graphicsLayer(alpha = 0.99f).drawWithCache {
        onDrawWithContent {
            drawContent()
            // The 0.99 alpha gives the layer its own offscreen buffer, so SrcAtop keeps the brush
            // only where drawContent has just put pixels.
            drawRect(brush, blendMode = BlendMode.SrcAtop)
        }
    }

/**
 * Maps p into the window [start, start+len], clamped; for example phase(0.22, .16, .12) = 0.5.
 */
private fun phase(p: Float, start: Float, len: Float) = ((p - start) / len).coerceIn(0f, 1f)
/**
 * Cubic ease-out, 1-(1-x)^3: ease(0.5) = 0.875, so motion is quick at first and then settles.
 */
private fun ease(x: Float): Float { val y = 1f - x.coerceIn(0f, 1f); return 1f - y * y * y }

/** One loop of the stage: the stone, a slash breaking it apart, the halves fading, then the stone returning. */
private fun drawStage(scope: DrawScope, p: Float, sparks: List<Spark>) {
    val w = scope.size.width
    val h = scope.size.height

    // Atmosphere.
    scope.drawRect(Brush.verticalGradient(listOf(Color(0xFF111317), DfColors.night)))
    scope.drawRect(
        Brush.radialGradient(
            listOf(DfColors.crimson.copy(alpha = .16f), Color.Transparent),
            center = Offset(w * 0.66f, h * 0.84f),
            radius = w * 0.6f,
        ),
    )
    scope.drawLine(
        DfColors.steel.copy(alpha = .22f),
        Offset(0f, h * 0.84f),
        Offset(w, h * 0.84f),
        strokeWidth = 1f * scope.density,
    )

    // For a 400x300 canvas, min(200, 300) * 0.26 = 52.
    val radius = min(w * 0.5f, h) * 0.26f
    // The center is lifted 0.82 radius above the horizon at 0.84h, so the flattened outline sits
    // roughly on that line.
    val center = Offset(w * 0.68f, h * 0.84f - radius * 0.82f)
    val stone = stonePath(center, radius)
    // Screen y points down, so -24 degrees tilts the slash up to the right, and perp (dir turned
    // 90 degrees) points down-right.
    val angle = -24.0 * PI / 180.0
    val dir = Offset(cos(angle).toFloat(), sin(angle).toFloat())
    val perp = Offset(-dir.y, dir.x)
    // At 1.9 radius on each side, the endpoints lie beyond the outline's widest reach of about
    // 1.24 radius (1.18 * 1.05).
    val slashA = center - dir * (radius * 1.9f)
    val slashB = center + dir * (radius * 1.9f)

    // The strike runs over 0.16-0.28 and the crack over 0.27-0.72. At p=0.5, crack = 0.23/0.45 ≈
    // 0.51 and e ≈ 0.88.
    val strike = phase(p, .16f, .12f)   // one calm stroke
    val crack = phase(p, .27f, .45f)    // the rock comes apart
    val e = ease(crack)
    val fade = 1f - phase(p, 0.80f, .10f)
    // The glow dims linearly from 0.27 to 0.77 and is also cut by the fade; at p=0.5 it is about
    // 0.54.
    val hot = (1f - phase(p, .27f, .50f)) * fade // ember glow along the crack

    // The last branch fades the whole stone back in from alpha 0 to 1, so the frame at p=0 matches
    // the frame just before the wrap.
    when {
        p < .27f -> drawStone(scope, stone, center, radius, 1f)
        p < .90f -> {
            // w+h is long enough for both half-plane quads to cover the canvas. The +1 side is the
            // lower half, which stays put.
            val big = w + h
            // Two halves drifting apart along the crack line.
            scope.clipPath(halfPlane(center, dir, perp, 1f, big)) { drawStone(this, stone, center, radius, fade) }
            // Separation grows to one radius; at e=1 the upper half moves 0.42 radius along the
            // slash and 0.14 radius up, away from perp.
            val sep = e * radius
            val drift = dir * (sep * 0.42f) - perp * (sep * 0.14f)
            val tilt = -9f * e
            // The translate is outermost, so the rotation pivots on the displaced center and the
            // half turns in place.
            scope.withTransform({ translate(drift.x, drift.y) }) {
                withTransform({ rotate(tilt, center) }) {
                    clipPath(halfPlane(center, dir, perp, -1f, big)) { drawStone(this, stone, center, radius, fade) }
                    // Ember rides inside the departing half.
                    clipPath(stone) {
                        // Clipped to the outline inside the transformed frame, this line moves and
                        // tilts with the upper half.
                        drawLine(DfColors.ember.copy(alpha = .8f * hot), slashA, slashB, strokeWidth = 2.5f * density)
                    }
                }
            }
            // Ember seen through the crack while the two halves are apart.
            scope.clipPath(stone) {
                // Drawn after both halves and in the untransformed frame, so this glow stays fixed
                // on the slash line above them.
                drawLine(DfColors.ember.copy(alpha = .9f * hot), slashA, slashB, strokeWidth = 3f * density)
                drawLine(Color.White.copy(alpha = .7f * hot), slashA, slashB, strokeWidth = 1f * density)
            }
        }
        else -> drawStone(scope, stone, center, radius, phase(p, .90f, .10f))
    }

    // A crescent of energy sweeps along the slash line before the rock breaks apart.
    val burstLife = if (p < .28f) 1f else 1f - phase(p, 0.28f, .22f)
    // burstLife holds at 1 until 0.28 and reaches 0 at 0.50, and strike stays at 0 until 0.16, so
    // the burst shows only between 0.16 and 0.50.
    if (strike > 0f && burstLife > 0f) {
        // The tail trails the tip by 0.55 of the line and is clamped at slashA; at strike 0.8 it
        // spans 0.25 to 0.8.
        val tip = slashA + (slashB - slashA) * strike
        val tail = slashA + (slashB - slashA) * (strike - 0.55f).coerceAtLeast(0f)
        // Wide soft body of the energy, then a hot bright core.
        scope.drawLine(DfColors.sky.copy(alpha = .22f * burstLife), tail, tip, strokeWidth = 12f * scope.density, cap = StrokeCap.Round)
        scope.drawLine(DfColors.sky.copy(alpha = .55f * burstLife), tail, tip, strokeWidth = 4f * scope.density, cap = StrokeCap.Round)
        scope.drawLine(Color.White.copy(alpha = .95f * burstLife), tail, tip, strokeWidth = 1.4f * scope.density, cap = StrokeCap.Round)
        // The crescent's cutting edge — a short perpendicular bar at the tip.
        if (strike < 1f) {
            // Reaches 1.25 radius up-left and 0.35 radius down; the wide dark stroke under the
            // thin crimson one outlines the bar.
            val mark = tip - perp * (radius * 1.25f)
            val mark2 = tip + perp * (radius * 0.35f)
            scope.drawLine(Color(0xFF0E0F12), mark, mark2, strokeWidth = 5f * scope.density, cap = StrokeCap.Round)
            scope.drawLine(DfColors.crimson.copy(alpha = .9f), mark, mark2, strokeWidth = 1.3f * scope.density, cap = StrokeCap.Round)
        }
    }

    // Sparks shed along the slash line, falling under gravity.
    for (s in sparks) {
        // Local time for each spark starts at 0.19+delay; with delay 0.05 and life 0.2, p=0.34
        // gives t=0.5.
        val t = (p - .19f - s.delay) / s.life
        if (t <= 0f || t >= 1f) continue
        // along 0 starts 0.85 radius behind center along the slash and along 1 starts 0.85 radius
        // ahead.
        val start = center + dir * ((s.along * 1.7f - .85f) * radius)
        // The angle is always negative, so dir from 0 to 1 fans the launch upward from -0.08π to
        // -0.92π.
        val a = (s.dir * .84f + .08f) * -PI.toFloat()
        val vel = Offset(cos(a), sin(a)) * (s.speed * radius * 1.4f)
        // Straight-line velocity plus a t-squared downward term gives a falling arc.
        val pt = start + vel * t + Offset(0f, 1.6f * radius * t * t)
        // The streak lengthens downward over time while its color goes from white to ember and it
        // fades as 1-t.
        val trail = vel * .07f + Offset(0f, .2f * radius * t)
        scope.drawLine(
            lerp(Color.White, DfColors.ember, t).copy(alpha = (1f - t)),
            pt - trail, pt, strokeWidth = 1.8f * scope.density, cap = StrokeCap.Round,
        )
    }

    // A white-hot flash at the moment of impact.
    val flash = 1f - phase(p, .22f, .12f)
    // flash is 1 until 0.22 and 0 at 0.34; the p > .20 gate keeps it off before the strike is well
    // underway.
    if (p > .20f && flash > 0f) {
        scope.drawCircle(
            Brush.radialGradient(
                listOf(Color.White.copy(alpha = .6f * flash), DfColors.ember.copy(alpha = .25f * flash), Color.Transparent),
                center, radius * 1.2f,
            ),
            radius = radius * 1.2f,
            center = center,
        )
    }
}

/** A lumpy boulder outline around [center]. */
private fun stonePath(center: Offset, radius: Float): Path {
    val path = Path()
    val n = STONE_RADII.size
    for (i in 0 until n) {
        val r = STONE_RADII[i] * radius
        // Vertices are evenly spaced, starting near the top with a 0.2 rad offset; x is stretched
        // by 1.18 and y squashed by 0.86, so the stone is wider than tall.
        val a = (i.toFloat() / n) * 2f * PI.toFloat() - PI.toFloat() / 2f + 0.2f
        val x = center.x + cos(a) * r * 1.18f
        val y = center.y + sin(a) * r * 0.86f
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    return path
}

/**
 * Builds a quad with one edge along the slash line through center; side +1 and -1 give
 * complementary halves that share that edge exactly.
 */
private fun halfPlane(center: Offset, dir: Offset, perp: Offset, side: Float, extent: Float): Path {
    val a = center - dir * extent
    val b = center + dir * extent
    val off = perp * (side * extent)
    return Path().apply {
        moveTo(a.x, a.y)
        lineTo(b.x, b.y)
        lineTo(b.x + off.x, b.y + off.y)
        lineTo(a.x + off.x, a.y + off.y)
        close()
    }
}

private fun drawStone(scope: DrawScope, path: Path, center: Offset, radius: Float, alpha: Float) {
    // Returns early at zero alpha, for example at p=0.90, where the fade-in starts at 0.
    if (alpha <= 0f) return
    // The gradient runs diagonally across the bounding square, lit at the top-left and dark at the
    // bottom-right.
    scope.drawPath(
        path,
        Brush.linearGradient(
            0f to RockLit,
            0.45f to RockMid,
            1f to RockDark,
            start = Offset(center.x - radius, center.y - radius),
            end = Offset(center.x + radius, center.y + radius),
        ),
        alpha = alpha,
    )
    // A faint steel rim separates the stone from the dark backdrop.
    scope.drawPath(path, DfColors.steel, alpha = alpha * .35f, style = Stroke(width = 1.2f * scope.density))
    // Faint flecks so the boulder reads as rock, not silhouette
    scope.drawLine(
        Color.White.copy(alpha = .07f * alpha),
        Offset(center.x - radius * .7f, center.y - radius * .2f),
        Offset(center.x + radius * .1f, center.y - radius * .55f),
        strokeWidth = 1.5f * scope.density,
    )
    scope.drawLine(
        Color.Black.copy(alpha = .25f * alpha),
        Offset(center.x - radius * .2f, center.y + radius * .6f),
        Offset(center.x + radius * .8f, center.y + radius * .1f),
        strokeWidth = 1.5f * scope.density,
    )
}
