package com.calrelix.zandatsu.controls

import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.ui.theme.SwordManTheme
import kotlin.math.abs
import kotlin.math.sign

/**
 * Gamepad mapper, opened from the Controls tab: lists the connected pads ([PadMapper.pads]),
 * fills a mapping automatically ([PadMapper.auto]) or from the input pressed for each target,
 * and saves or clears it for the chosen pad. [PadRouter] applies the saved mapping in game.
 */
class PadMapperActivity : AppCompatActivity() {

    private var pads by mutableStateOf(emptyList<InputDevice>())
    private var pad by mutableStateOf<InputDevice?>(null)
    private var map by mutableStateOf(emptyMap<PadTarget, PadSource>())
    /** Whether the chosen pad has a saved mapping. */
    private var saved by mutableStateOf(false)
    /** Target waiting for an input from the chosen pad; null when not listening. */
    private var listening by mutableStateOf<PadTarget?>(null)
    /** Last result line (string id): where the automatic mapping came from, or saved. */
    private var note by mutableStateOf<Int?>(null)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Mappings are stored under AppPaths.internalDir.
        AppPaths.init(this)
        val prefs = LauncherPrefs(this)
        refresh()
        setContent {
            SwordManTheme(themeMode = prefs.themeMode, darkMode = prefs.darkMode) {
                Surface(Modifier.fillMaxSize()) { Mapper() }
            }
        }
    }

    /** Rereads the connected pads; the chosen one stays chosen while it is still connected. */
    private fun refresh() {
        pads = PadMapper.pads()
        select(pads.firstOrNull { it.id == pad?.id } ?: pads.firstOrNull())
    }

    private fun select(d: InputDevice?) {
        pad = d
        val m = d?.let { PadMapper.load(it) }
        map = m ?: emptyMap()
        saved = m != null
        listening = null
        note = null
    }

    /** One input drives one target: another target with the same key or the same axis half loses it. */
    private fun assign(target: PadTarget, src: PadSource) {
        map = map.filterValues {
            if (src.axis >= 0) it.axis != src.axis || it.direction * src.direction < 0 else it.button != src.button
        } + (target to src)
        listening = null
        note = null
    }

    /** While listening, a key from the chosen pad is taken for the target (sticks take axes only). */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val target = listening
        if (target == null || event.deviceId != pad?.id) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN && target !in STICKS) assign(target, PadSource(button = event.keyCode))
        return true
    }

    /**
     * While listening, the first axis of the chosen pad pushed past half way is taken: whole for
     * sticks and triggers, one half (its direction) for the other targets.
     */
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        val target = listening
        val d = pad
        if (target == null || d == null || ev.deviceId != d.id || !ev.isFromSource(InputDevice.SOURCE_JOYSTICK))
            return super.dispatchGenericMotionEvent(ev)
        val axis = d.motionRanges.map { it.axis }.distinct().firstOrNull { abs(ev.getAxisValue(it)) > 0.5f }
        if (axis != null) {
            assign(target, if (target in STICKS || target in TRIGGERS) PadSource(axis = axis)
                else PadSource(axis = axis, direction = ev.getAxisValue(axis).sign.toInt()))
        }
        return true
    }

    @Composable
    private fun Mapper() {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.mapper_title), style = MaterialTheme.typography.headlineSmall)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                pads.forEach { d ->
                    FilterChip(selected = d.id == pad?.id, onClick = { select(d) }, label = { Text(d.name) })
                }
                OutlinedButton(onClick = { refresh() }, content = refreshButtonContent)
            }
            val d = pad
            if (d == null) {
                Text(stringResource(R.string.mapper_none))
                return@Column
            }
            Text(stringResource(if (saved) R.string.mapper_active else R.string.mapper_default),
                style = MaterialTheme.typography.titleSmall)
            note?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.primary) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = {
                    val (m, fromDb) = PadMapper.auto(this@PadMapperActivity, d)
                    map = m; listening = null
                    note = if (fromDb) R.string.mapper_source_db else R.string.mapper_source_android
                }, content = autoButtonContent)
                FilledTonalButton(onClick = {
                    PadMapper.save(d, map); saved = true; note = R.string.mapper_saved
                }, content = saveButtonContent)
                OutlinedButton(onClick = {
                    PadMapper.clear(d); select(d)
                }, content = clearButtonContent)
            }
            listening?.let { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${t.name}: ${stringResource(R.string.mapper_press)}", modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.primary)
                    TextButton(onClick = { listening = null }, content = cancelButtonContent)
                }
            }
            // Tapping a row listens for the input to map to that target.
            PadTarget.entries.forEach { t ->
                Row(
                    Modifier.fillMaxWidth().clickable { listening = t; note = null }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(t.name, modifier = Modifier.width(72.dp), style = MaterialTheme.typography.labelLarge)
                    Text(map[t]?.let { label(it) } ?: "—",
                        color = if (t == listening) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }

    private companion object {
        val STICKS = setOf(PadTarget.LX, PadTarget.LY, PadTarget.RX, PadTarget.RY)
        val TRIGGERS = setOf(PadTarget.LT, PadTarget.RT)

        /** "BUTTON_A", "AXIS_Z", "AXIS_HAT_X -" and so on. */
        fun label(s: PadSource): String =
            if (s.axis >= 0) MotionEvent.axisToString(s.axis) + when { s.direction < 0 -> " -"; s.direction > 0 -> " +"; else -> "" }
            else KeyEvent.keyCodeToString(s.button).removePrefix("KEYCODE_")
    }
}
