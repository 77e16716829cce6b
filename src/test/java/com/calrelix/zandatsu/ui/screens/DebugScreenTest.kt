package com.calrelix.zandatsu.ui.screens

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.TomlLite.Value
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 66: the Debug switches reach mgr.toml; the diagnostics screen opens from the Debug screen. */
@RunWith(RobolectricTestRunner::class)
class DebugScreenTest : ConfigScreenHarness() {

    @Test
    fun debugSwitchesReachMgrToml() = launcher(R.string.tab_more, R.string.tab_debug) { vm ->
        // Safe GPU (the third switch) turns the GPU gates off in the file, and back on after it.
        val gates = listOf("dbz3_rt_direct", "dbz3_spec_texture_signs", "dbz3_clear_to_1x",
            "dbz3_render_into_texture", "dbz3_resolve_dedupe", "dbz3_direct_resolve_skip_memory")
        switchAt(2).performClick()
        saved { it.safeGpu }
        assertEquals(gates.map { Value.Bool(false) } + Value.Num(0), (gates + "dbz3_direct_resolve_texture").map(::key))
        shown(str(R.string.settings_safe_gpu_on))
        // Back from the game the launcher reads mgr.toml again; the choices under Safe GPU stay on.
        vm.reloadAfterGame()
        waitFor("the reload") { vm.config == GameConfig.load() }
        switchAt(2).performClick()
        saved { !it.safeGpu }
        assertEquals(gates.map { Value.Bool(true) } + Value.Num(1), (gates + "dbz3_direct_resolve_texture").map(::key))
        // The other switches top to bottom, each with the field it flips; the fast option goes
        // before its parent, which hides it.
        val switches = listOf<Pair<Int, (GameConfig) -> Boolean>>(
            0 to { it.verboseLog }, 1 to { it.perfLogging }, 3 to { it.rtDirect }, 4 to { it.specShaders },
            5 to { it.clearTo1x }, 6 to { it.intoTexture }, 7 to { it.postLite },
            9 to { it.directResolveFast }, 8 to { it.directResolve != 0 },
        )
        for ((i, field) in switches) {
            val before = field(GameConfig.load())
            switchAt(i).performClick()
            compose.waitForIdle()
            saved { field(it) != before }
        }
        assertEquals(Value.Str("debug"), key("log_level"))
        assertEquals(Value.Num(0), key("dbz3_direct_resolve_texture"))
        assertEquals(Value.Bool(false), key("dbz3_render_into_texture"))
    }

    @Test
    fun diagnosticsOpenFromTheDebugScreen() = launcher(R.string.tab_more, R.string.tab_debug) { vm ->
        click(R.string.diag_section)
        assertTrue(vm.showDiag)
        compose.onNodeWithText(str(R.string.diag_intro)).assertExists()
    }

    private fun switchAt(i: Int) = compose.onAllNodes(isToggleable())[i].inView()
}
