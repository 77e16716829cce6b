package com.calrelix.zandatsu.diag

import android.app.ActivityManager
import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.drivers.DriverFixtures.gpuName
import com.calrelix.zandatsu.ui.LauncherViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.job

/**
 * The rules behind the diagnostics jobs: when the prompt is due, how each result is read (a :diag
 * process that dies, one that writes a pass, DiagService without the engine), the summary and the
 * zip's entries.
 */
@RunWith(RobolectricTestRunner::class)
class DiagRunnerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The prompt's GPU once the view-model's start tasks (the prompt's check among them) are done. */
    private fun promptOf(vm: LauncherViewModel): String? {
        waitFor("the view-model's start tasks") { vm.viewModelScope.coroutineContext.job.children.none() }
        return vm.diagPromptGpu
    }

    @Test
    fun promptConditions() {
        gpuName("Adreno (TM) 640")
        assertNull(promptOf(LauncherViewModel(app)))
        // Adreno 7xx on a Qualcomm device is flagged on the system driver, and exempt once a
        // custom driver is active.
        ShadowBuild.setHardware("qcom")
        gpuName("Adreno (TM) 730")
        assertEquals("Adreno (TM) 730", promptOf(LauncherViewModel(app)))
        File(AppPaths.activeDriverDir, "libvulkan_freedreno.so").apply { parentFile!!.mkdirs(); writeText("x") }
        assertNull(promptOf(LauncherViewModel(app)))
        // A report left by an earlier run ends the asking.
        gpuName("Mali-G710")
        File(AppPaths.appDir, "diag.zip").writeText("zip")
        assertNull(promptOf(LauncherViewModel(app)))
    }

    @Test
    fun resultsSummaryAndZip() {
        gpuName("Mali-G710")
        app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib").apply { mkdirs() }.path
        val dir = File(AppPaths.appDir, "diag")
        // What earlier steps and the game leave beside the results.
        File(dir, "logs").mkdirs()
        File(dir, "logs/perf_base.log").writeText("x".repeat(2_000_100) + "END")
        File(dir, "shot.png").writeText("png")
        File(dir, "prof_base").mkdirs()
        listOf("trace.json", "go", "part.tmp").forEach { File(dir, "prof_base/$it").writeText(it) }
        File(AppPaths.appDir, "cache").mkdirs()
        File(AppPaths.appDir, "cache/renut_bad_pipelines.txt").writeText("bad")
        AppPaths.appLog.parentFile!!.mkdirs()
        AppPaths.appLog.appendText("2020-01-01 10:00:00.000 I app [diag] old run\n")
        AppLog.i("diag", "before the run")
        Thread.sleep(20)

        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        val vm = LauncherViewModel(app)
        val before = DiagRunner.state.value
        vm.startDiag(app)
        vm.startDiag(app)   // a double tap: one run
        val sent = ArrayList<String>()
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            assertTrue("run did not finish", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedService
            if (next != null) {
                val test = next.getStringExtra(DiagService.EXTRA_TEST)!!
                val out = File(next.getStringExtra(DiagService.EXTRA_OUT)!!)
                sent += test
                when (test) {
                    // A :diag process that records a step and dies without a result.
                    "info" -> {
                        AppLog.i("diag", "during the run")
                        AppLog.i("other", "untagged")
                        File(out, "info.progress").writeText("step3\n")
                        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:diag", 4242, arrayOf())))
                        Thread.sleep(500)
                        am.setProcesses(emptyList())
                    }
                    // One that dies while writing its result.
                    "viewport_scissor" -> {
                        File(out, "viewport_scissor.progress").writeText("draw\n")
                        File(out, "viewport_scissor.json").writeText("""{"id":"viewport_scissor","sta""")
                    }
                    // One that writes its result and exits.
                    "bc_decode" -> File(out, "bc_decode.json").writeText("""{"id":"bc_decode","status":"pass","message":"ok","durationMs":12}""")
                    else -> Robolectric.buildService(DiagService::class.java, next).create().startCommand(0, sent.size)
                }
            }
            val s = DiagRunner.state.value
            if (s !== before && !s.running && s.zip != null) break
            Thread.sleep(20)
        }
        val st = DiagRunner.state.value
        assertEquals(DiagRunner.NATIVE, sent)
        val byId = st.items.associateBy { it.id }
        assertEquals(DiagRunner.Status.CRASH, byId["info"]!!.status)
        assertEquals("info/step3", byId["info"]!!.crashedAt)
        assertEquals("viewport_scissor/draw", byId["viewport_scissor"]!!.crashedAt)
        assertEquals(DiagRunner.Status.PASS, byId["bc_decode"]!!.status)
        assertEquals(DiagRunner.Status.FAIL, byId["timestamps"]!!.status)
        assertTrue(byId["timestamps"]!!.message.startsWith("erro no app: UnsatisfiedLinkError"))
        assertEquals(listOf(1, 5, 2, 3), listOf(DiagRunner.Status.PASS, DiagRunner.Status.FAIL, DiagRunner.Status.CRASH, DiagRunner.Status.SKIP)
            .map { k -> st.items.count { it.status == k } })

        // summary.json: the tests in ORDER with their results; the perf result; no Vulkan block without info.
        val summary = JSONObject(File(dir, "summary.json").readText())
        assertEquals(1, summary.getInt("schema"))
        assertTrue(summary.getJSONObject("gpu").getBoolean("knownProblem"))
        val tests = summary.getJSONArray("tests")
        assertEquals(DiagRunner.ORDER, (0 until tests.length()).map { tests.getJSONObject(it).getString("id") })
        assertEquals("info/step3", tests.getJSONObject(0).getString("crashedAt"))
        assertFalse(tests.getJSONObject(1).has("crashedAt"))
        assertEquals("skip", summary.getJSONObject("perf").getString("status"))
        assertFalse(summary.has("vulkan"))
        assertTrue(File(dir, "aparelho.txt").readText().contains("GPU: Mali-G710"))

        // The zip: fixed order, long logs cut to their tail, profile files without go/.tmp, only
        // this run's tagged app log lines.
        val names = listOf("summary.json", "aparelho.txt") + DiagRunner.ORDER.sorted().map { "tests/$it.json" } +
            listOf("logs/perf_base.log", "images/shot.png", "logs/prof_base/trace.json", "logs/app.log",
                "logs/renut_bad_pipelines.txt")
        assertEquals(names, st.zipEntries.map { it.first })
        ZipFile(st.zip!!).use { z ->
            assertEquals(names, z.entries().toList().map { it.name })
            for ((n, size) in st.zipEntries) assertEquals(n, size, z.getEntry(n).size)
            val perfLog = z.getInputStream(z.getEntry("logs/perf_base.log")).readBytes()
            assertEquals(2_000_000, perfLog.size)
            assertTrue(String(perfLog).endsWith("END"))
            val appLog = String(z.getInputStream(z.getEntry("logs/app.log")).readBytes())
            assertTrue(appLog, appLog.contains("[diag] during the run"))
            assertFalse(appLog, appLog.contains("old run") || appLog.contains("before the run") || appLog.contains("untagged"))
        }
    }
}
