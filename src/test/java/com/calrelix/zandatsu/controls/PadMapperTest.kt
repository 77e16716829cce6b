/*
 * Tests the gamepad mapper screen, PadMapper's automatic and stored mappings, and PadRouter, which
 * passes a mapped pad's input to the virtual pad SwordManPad. connect registers each pad with
 * Robolectric's InputManager, and key and motion build events tied to that device so getDevice
 * returns it. PadRouter's output lands in static maps on SDLControllerManager keyed by device id,
 * which recorded reads by reflection. Mappings are stored as JSON under filesDir/controls/pads,
 * named by PadMapper.deviceKey; vendor 045e, product 028e and the name "Test Pad 7" give
 * 045e_028e_Test_Pad_7.json.
 */
package com.calrelix.zandatsu.controls

import android.app.Application
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BUTTON_A
import android.view.KeyEvent.KEYCODE_BUTTON_B
import android.view.KeyEvent.KEYCODE_BUTTON_X
import android.view.KeyEvent.KEYCODE_BUTTON_Y
import android.view.MotionEvent
import android.view.MotionEvent.AXIS_HAT_X
import android.view.MotionEvent.AXIS_HAT_Y
import android.view.MotionEvent.AXIS_LTRIGGER
import android.view.MotionEvent.AXIS_RTRIGGER
import android.view.MotionEvent.AXIS_RZ
import android.view.MotionEvent.AXIS_X
import android.view.MotionEvent.AXIS_Y
import android.view.MotionEvent.AXIS_Z
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.libsdl.app.SDLControllerManager
import org.libsdl.app.SwordManPad
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The gamepad mapper (job 39) and PadRouter, which applies a saved mapping in game. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class PadMapperTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun str(id: Int) = app.getString(id)

    /**
     * The ten buttons a pad declares by default; tests pass their own key list to declare fewer.
     */
    private val padKeys = intArrayOf(KEYCODE_BUTTON_A, KEYCODE_BUTTON_B, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y,
        KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR)

    /** Connects a pad as Android reports one: its ids, joystick axes and the keys it declares. */
    private fun connect(id: Int, vendor: Int, product: Int, axes: List<Int>, keys: IntArray = padKeys): InputDevice {
        // The name carries the id, so two pads with the same vendor and product still get
        // different file names.
        val b = InputDevice.Builder().setId(id).setName("Test Pad $id").setVendorId(vendor).setProductId(product)
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
        // Each axis gets a joystick range of -1 to 1.
        axes.forEach { b.addMotionRange(it, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f) }
        val d = b.build()
        // Registering the device and its keys lets InputDevice.getDevice(id) find it and tells the
        // mapper which keys it has.
        shadowOf(app.getSystemService(InputManager::class.java)).apply {
            addInputDevice(d); addInputDeviceKeys(id, keys)
        }
        return d
    }

    // Robolectric's events answer getDevice() only with a device set on them, as Android looks it up by id.
    private fun key(device: Int, code: Int, action: Int = KeyEvent.ACTION_DOWN) =
        KeyEvent(0, 0, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD)
            .also { shadowOf(it).setDevice(InputDevice.getDevice(device)) }

    /**
     * Builds one pointer whose coordinates hold the given axis values. Action and source default
     * to a joystick move; PadRouter declines the other values.
     */
    private fun motion(device: Int, vararg axes: Pair<Int, Float>, action: Int = MotionEvent.ACTION_MOVE,
                       source: Int = InputDevice.SOURCE_JOYSTICK): MotionEvent {
        // Axis values are set on the pointer coordinates, which are what the motion event reports
        // for each axis.
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val coords = MotionEvent.PointerCoords().apply { axes.forEach { (a, v) -> setAxisValue(a, v) } }
        return MotionEvent.obtain(0, 0, action, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, device, 0, source, 0)
            .also { shadowOf(it).setDevice(InputDevice.getDevice(device)) }
    }

    /** What the SDL stand-in recorded for the virtual pad (SwordManHaptics.HANDHELD_DEVICE_ID). */
    @Suppress("UNCHECKED_CAST")
    private fun <T> recorded(field: String): T? =
        (SDLControllerManager::class.java.getDeclaredField(field).apply { isAccessible = true }
            .get(null) as Map<Int, Any>)[1145438209] as T?

    /** The virtual pad is process-wide state: leave it detached for the tests that follow. */
    @After fun detachPad() = SwordManPad.detach()

    /**
     * Two sticks (X/Y, Z/RZ), both triggers and the hat.
     */
    private val xboxAxes = listOf(AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_LTRIGGER, AXIS_RTRIGGER, AXIS_HAT_X, AXIS_HAT_Y)

    @Test
    fun mapperMapsAPadThatPadRouterThenApplies() {
        // Vendor 045e, product 028e: the database's Xbox 360 line.
        val pad = connect(7, 0x045e, 0x028e, xboxAxes)
        // The file name follows deviceKey for vendor 045e, product 028e and the name "Test Pad 7".
        val file = File(app.filesDir, "controls/pads/045e_028e_Test_Pad_7.json")
        ActivityScenario.launch(PadMapperActivity::class.java).use { sc ->
            compose.onNodeWithText(pad.name).assertExists()
            compose.onNodeWithText(str(R.string.mapper_default)).assertExists()
            // The pad's ids are in the database, so the automatic mapping names the database as
            // its source.
            compose.onNodeWithText(str(R.string.mapper_auto)).performClick()
            compose.onNodeWithText(str(R.string.mapper_source_db)).assertExists()
            // By hand: X takes the pad's Y button, UP the hat pushed up.
            compose.onNodeWithText("X").performScrollTo().performClick()
            sc.onActivity { it.dispatchKeyEvent(key(7, KEYCODE_BUTTON_Y)) }
            compose.onNodeWithText("UP").performScrollTo().performClick()
            // A hat value of -1 on HAT_Y is up, and it is stored as direction -1.
            sc.onActivity { it.dispatchGenericMotionEvent(motion(7, AXIS_HAT_Y to -1f)) }
            compose.onNodeWithText(str(R.string.mapper_save)).performScrollTo().performClick()
            compose.onNodeWithText(str(R.string.mapper_active)).assertExists()
            assertTrue(file.isFile)
            val saved = PadMapper.load(pad)!!
            assertEquals(PadSource(button = KEYCODE_BUTTON_Y), saved[PadTarget.X])
            // The pad's Y button drives X alone now: the automatic Y mapping lost it.
            assertNull(saved[PadTarget.Y])
            assertEquals(PadSource(axis = AXIS_HAT_Y, direction = -1), saved[PadTarget.UP])
            // Targets not set by hand keep their automatic source; LT stays on the left trigger
            // axis.
            assertEquals(PadSource(axis = AXIS_LTRIGGER), saved[PadTarget.LT])

            // In game, PadRouter hands that pad's input to the virtual pad through the mapping.
            SwordManPad.attach()
            assertTrue(PadRouter.onKey(key(7, KEYCODE_BUTTON_Y)))
            // The pad's Y button comes out as the X key on the virtual pad.
            assertEquals(setOf(KEYCODE_BUTTON_X), recorded<Set<Int>>("sPadDown"))
            // Hat up gives DPAD_UP, X .5 gives axis 0 = .5 and RTRIGGER 1 gives axis 5 = 1. The
            // unset left trigger reads 0 and shows as -1 on axis 4, which fits triggers spread
            // from 0..1 to -1..1.
            assertTrue(PadRouter.onMotion(motion(7, AXIS_HAT_Y to -1f, AXIS_X to .5f, AXIS_RTRIGGER to 1f)))
            assertTrue(KeyEvent.KEYCODE_DPAD_UP in recorded<Set<Int>>("sPadDown")!!)
            val axes = recorded<Map<Int, Float>>("sAxes")!!
            assertEquals(.5f, axes[0]); assertEquals(1f, axes[5]); assertEquals(-1f, axes[4])
            // Key up releases the mapped key.
            assertTrue(PadRouter.onKey(key(7, KEYCODE_BUTTON_Y, KeyEvent.ACTION_UP)))
            assertFalse(KEYCODE_BUTTON_X in recorded<Set<Int>>("sPadDown")!!)

            // Clearing deletes the file and the label returns to the default state.
            compose.onNodeWithText(str(R.string.mapper_clear)).performScrollTo().performClick()
            compose.onNodeWithText(str(R.string.mapper_default)).assertExists()
            assertFalse(file.exists())
        }
    }

    @Test
    fun autoMappingFromTheDatabaseLineAndTheDevice() {
        // Known ids, no keys declared and four axes: buttons come from the line's bN fields,
        // a2/a3 are the device's third and fourth axes in SDL order, a4/a5 point past them.
        val (db, fromDb) = PadMapper.auto(app, connect(8, 0x045e, 0x028e, listOf(AXIS_Y, AXIS_X, AXIS_RZ, AXIS_Z), intArrayOf()))
        // fromDb is true because vendor 045e and product 028e match a database line.
        assertTrue(fromDb)
        assertEquals(PadSource(button = KEYCODE_BUTTON_A), db[PadTarget.A])
        assertEquals(PadSource(button = KeyEvent.KEYCODE_BUTTON_L1), db[PadTarget.LB])
        assertEquals(PadSource(button = KeyEvent.KEYCODE_BUTTON_START), db[PadTarget.START])
        assertEquals(PadSource(button = KeyEvent.KEYCODE_BUTTON_THUMBR), db[PadTarget.R3])
        assertEquals(PadSource(axis = AXIS_X), db[PadTarget.LX])
        // SDL order sorts the axes by code, so the device's Y, X, RZ, Z become X(0), Y(1), Z(11),
        // RZ(14); the third and fourth, Z and RZ, are the right stick.
        assertEquals(PadSource(axis = AXIS_Z), db[PadTarget.RX])
        assertEquals(PadSource(axis = AXIS_RZ), db[PadTarget.RY])
        // a4 and a5 point past the four axes, so neither trigger is mapped.
        assertNull(db[PadTarget.LT]); assertNull(db[PadTarget.RT])

        // Unknown ids: only what the device declares; hat axes give the D-pad, L2/R2 keys the triggers.
        val (own, known) = PadMapper.auto(app, connect(9, 0x1234, 0x5678, listOf(AXIS_X, AXIS_Y, AXIS_HAT_X, AXIS_HAT_Y),
            intArrayOf(KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2)))
        // Unknown ids give false; the mapping then holds only the declared A, L2 and R2 keys, the
        // stick axes and the hat.
        assertFalse(known)
        assertEquals(setOf(PadTarget.A, PadTarget.LX, PadTarget.LY, PadTarget.LT, PadTarget.RT,
            PadTarget.UP, PadTarget.DOWN, PadTarget.LEFT, PadTarget.RIGHT), own.keys)
        assertEquals(PadSource(button = KeyEvent.KEYCODE_BUTTON_L2), own[PadTarget.LT])
        // A hat value of -1 on HAT_X is left, so LEFT uses direction -1.
        assertEquals(PadSource(axis = AXIS_HAT_X, direction = -1), own[PadTarget.LEFT])
        // A pad with ids 0 and 0 has no database line.
        assertNull(PadMapper.dbEntry(app, connect(10, 0, 0, xboxAxes)))
    }

    @Test
    fun storedMappingsLeaveOutWhatDoesNotDecode() {
        // A stored entry that does not decode is left out; a file that does not parse is no mapping.
        val pad = connect(11, 0x045e, 0x028e, xboxAxes)
        // Saving first creates the file; its contents are then replaced by hand.
        PadMapper.save(pad, mapOf(PadTarget.A to PadSource(button = 96)))
        val file = File(app.filesDir, "controls/pads/${PadMapper.deviceKey(pad)}.json")
        // "b96" decodes as button 96. B's value does not decode and TURBO is not a target, so both
        // are left out.
        file.writeText("""{"A":"b96","B":"junk","TURBO":"b1"}""")
        assertEquals(mapOf(PadTarget.A to PadSource(button = 96)), PadMapper.load(pad))
        file.writeText("{")
        // A file that does not parse gives null, the same as no mapping.
        assertNull(PadMapper.load(pad))
    }

    @Test
    fun padRouterDeclinesWhatItDoesNotMap() {
        val pad = connect(12, 0x045e, 0x028e, xboxAxes)
        // It has the same ids but another name, so it has another deviceKey and no saved mapping.
        val unsaved = connect(13, 0x045e, 0x028e, xboxAxes)
        PadMapper.save(pad, mapOf(PadTarget.A to PadSource(button = KEYCODE_BUTTON_A), PadTarget.LX to PadSource(axis = AXIS_X)))
        SwordManPad.detach()
        assertFalse("virtual pad not attached", PadRouter.onKey(key(12, KEYCODE_BUTTON_A)))
        SwordManPad.attach()
        assertFalse("key not in the mapping", PadRouter.onKey(key(12, KEYCODE_BUTTON_B)))
        assertFalse("pad without a mapping", PadRouter.onKey(key(unsaved.id, KEYCODE_BUTTON_A)))
        // Device id -1 has no InputDevice, so there is no pad to look up.
        assertFalse("no device", PadRouter.onKey(key(-1, KEYCODE_BUTTON_A)))
        // Only ACTION_MOVE on a joystick source is routed.
        assertFalse("not a move", PadRouter.onMotion(motion(12, AXIS_X to .5f, action = MotionEvent.ACTION_DOWN)))
        assertFalse("not a joystick", PadRouter.onMotion(motion(12, AXIS_X to .5f, source = InputDevice.SOURCE_TOUCHSCREEN)))
        // After all the declines, the mapped key and the mapped axis are both taken.
        assertTrue(PadRouter.onKey(key(12, KEYCODE_BUTTON_A)))
        assertTrue(PadRouter.onMotion(motion(12, AXIS_X to .5f)))
    }
}
