/*
 * Checks the DriverRepository rules that the driver jobs depend on, under Robolectric, with
 * DriverFixtures setting the SoC, the cached GPU name and the installed folders. Release listing
 * is read from a local releases replacement that serves a temporary folder. Imports go through
 * importUri on file URIs, device fit is tried across Adreno, Xclipse, Mali and PowerVR names, and
 * activation goes through LauncherViewModel, whose refusals are compared by string resource.
 */
package com.calrelix.zandatsu.drivers

import android.net.Uri
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.Http
import com.calrelix.zandatsu.drivers.DriverFixtures.adreno
import com.calrelix.zandatsu.drivers.DriverFixtures.app
import com.calrelix.zandatsu.drivers.DriverFixtures.gpuName
import com.calrelix.zandatsu.drivers.DriverFixtures.installed
import com.calrelix.zandatsu.drivers.DriverFixtures.server
import com.calrelix.zandatsu.drivers.DriverFixtures.soc
import com.calrelix.zandatsu.drivers.DriverFixtures.zip
import com.calrelix.zandatsu.drivers.DriverKind.OTHER
import com.calrelix.zandatsu.drivers.DriverKind.PANVK
import com.calrelix.zandatsu.drivers.DriverKind.RADV
import com.calrelix.zandatsu.drivers.DriverKind.TURNIP
import com.calrelix.zandatsu.ui.LauncherViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the driver jobs rest on: asset filter, zip extraction, GPU fit, minApi on activation. */
@RunWith(RobolectricTestRunner::class)
class DriverRulesTest {
    /**
     * Holds the fake release tree and the zip packages; JUnit deletes it after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Runs an import that must fail and returns the thrown DriverException, so the caller can
     * check its reason.
     */
    private fun refused(file: File, name: String) =
        assertThrows(DriverException::class.java) { DriverRepository.importUri(app, Uri.fromFile(file), name) }

    @Test fun assetFilterAndEmptyReleases() {
        // The layout owner/repo/tag is what the replacement serves, so each child folder of repo
        // becomes a release tag.
        val repo = File(tmp.root, "alpha-builder/turnip-release")
        // With the "a7xx" filter, three of these five names survive. The a6xx zip fails the regex.
        // The tar.gz is dropped even without a filter, since the unfiltered count below is 4. The
        // upper-case .ZIP is still taken.
        File(repo, "r2").apply { mkdirs() }.let { r ->
            listOf("turnip_a7xx.zip", "turnip_a6xx.zip", "TURNIP_a7xx.ZIP", "libvulkan_a7xx.so", "a7xx.tar.gz")
                .forEach { File(r, it).writeText("x") }
        }
        // r1's only asset fails the filter, and its zero modification time makes it the older
        // release.
        File(repo, "r1").apply { mkdirs(); File(this, "turnip_a6xx.zip").writeText("x"); setLastModified(0) }
        val server = server(tmp.root)
        try {
            val source = DriverSource("alpha-builder", "turnip-release", "Turnip", assetFilter = Regex("a7xx"))
            val list = DriverRepository.fetchReleases(source)
            // r1 does not appear at all, so a release left with no assets after filtering is
            // dropped rather than listed empty.
            assertEquals(listOf("r2"), list.map { it.tag })
            // The expected order is code-point order, in which upper-case letters sort before
            // lower-case ones.
            assertEquals(
                listOf("TURNIP_a7xx.ZIP", "libvulkan_a7xx.so", "turnip_a7xx.zip"),
                list.single().assets.map { it.name },
            )
            // Without a filter, r2 keeps 4 of its 5 files and r1 keeps its 1, newest release
            // first.
            val all = DriverRepository.fetchReleases(source.copy(assetFilter = null))
            assertEquals(listOf(4, 1), all.map { it.assets.size })
        } finally {
            // Stopping the server and clearing the property keeps later tests from reaching this
            // port.
            server.stop(0)
            System.clearProperty(Http.RELEASES_API_PROPERTY)
        }
    }

    @Test fun zipLeafExtraction() {
        // An Adreno 740 device, so the freedreno library passes the GPU check that an import
        // applies.
        adreno()
        gpuName("Adreno (TM) 740")
        // The entries are a bare directory, a nested library, a meta.json pointing at the nested
        // path, a name that climbs out with "..", and a dot-file.
        val pkg = zip(
            File(tmp.root, "pkg.zip"),
            "pkg/empty/" to "",
            "pkg/lib/arm64-v8a/libvulkan_freedreno.so" to "elf",
            "pkg/meta.json" to """{"libraryName":"lib/arm64-v8a/libvulkan_freedreno.so","driverVersion":"25.1","author":"alpha","minApi":30}""",
            "../../escape.txt" to "x",
            "pkg/.source" to "other",
        )
        // The folder takes the given name with ".zip" removed.
        val d = DriverRepository.importUri(app, Uri.fromFile(pkg), "Turnip 25.zip")
        assertEquals(File(AppPaths.driversDir, "Turnip 25"), d.dir)
        // Entries land flat under their leaf names. The directory entry is dropped,
        // "../../escape.txt" becomes escape.txt inside the folder, and the dot-file .source is
        // left out.
        assertEquals(setOf("libvulkan_freedreno.so", "meta.json", "escape.txt"), d.dir.list()!!.toSet())
        // meta.json names lib/arm64-v8a/…, but the library resolves to the flat file by its leaf
        // name.
        assertEquals(File(d.dir, "libvulkan_freedreno.so"), d.library)
        assertEquals(listOf("25.1", "alpha", "30"), listOf(d.version, d.author, d.minApi.toString()))
        assertFalse(File(AppPaths.appDir, "escape.txt").exists())
        // A second import under the same name gets the suffix _2 instead of replacing the first
        // folder.
        assertEquals("Turnip 25_2", DriverRepository.importUri(app, Uri.fromFile(pkg), "Turnip 25.zip").dir.name)

        // Holds only a directory and a dot-file, so no usable entry remains: it is refused as
        // NOT_ZIP and no folder is left behind.
        val hollow = zip(File(tmp.root, "hollow.zip"), "a/" to "", "a/.hidden" to "x")
        assertEquals(DriverException.Reason.NOT_ZIP, refused(hollow, "hollow.zip").reason)
        assertFalse(File(AppPaths.driversDir, "hollow").exists())
    }

    @Test fun fitsDevicePerGpuFamily() {
        // Lists, in enum order, the kinds that fitsDevice accepts for the SoC and GPU name set at
        // that moment.
        fun fits() = DriverKind.entries.filter { DriverRepository.fitsDevice(it) }
        adreno()
        gpuName("Adreno (TM) 740")
        assertEquals(listOf(TURNIP, OTHER), fits())
        assertEquals(DriverRepository.TURNIP_SOURCES, DriverRepository.sourcesForDevice())

        soc("Samsung", "s5e9945")
        // With no cached name, the Samsung s5e9945 SoC alone is enough to select RADV.
        gpuName(null)
        assertEquals(listOf(RADV), fits())
        assertEquals(DriverRepository.RADV_SOURCES, DriverRepository.sourcesForDevice())
        soc("Samsung", "s5e8535")
        gpuName("Samsung Xclipse 530")
        assertEquals(listOf(RADV), fits())

        soc("Mediatek", "MT6989")
        gpuName("Mali-G720-Immortalis MC12")
        assertEquals(listOf(PANVK), fits())
        assertEquals(DriverRepository.PANVK_SOURCES, DriverRepository.sourcesForDevice())
        assertTrue(DriverRepository.isMaliValhall())
        gpuName("Mali-G52 MC2")
        assertFalse(DriverRepository.isMaliValhall())

        // A PowerVR GPU gets no kinds at all, not even OTHER, and no sources.
        gpuName("PowerVR B-Series BXM-8-256")
        assertEquals(emptyList<DriverKind>(), fits())
        assertEquals(emptyList<DriverSource>(), DriverRepository.sourcesForDevice())

        // kindOf reads the file name. libvulkan_radv_adreno.so is RADV even though it contains
        // "adreno", vulkan.adreno.so is TURNIP, and an unknown name is OTHER.
        assertEquals(
            listOf(RADV, PANVK, TURNIP, TURNIP, OTHER),
            listOf("libvulkan_radv_adreno.so", "vulkan.panvk.so", "libvulkan_freedreno.so", "vulkan.adreno.so", "vulkan.custom.so")
                .map(DriverRepository::kindOf),
        )
    }

    @Test fun activationChecksTheAndroidVersionBeforeTheGpu() {
        adreno()
        gpuName("Adreno (TM) 740")
        // This one fails both checks, minApi 99 and RADV on Adreno. Getting the min-API error
        // therefore proves the Android version is checked first.
        installed("radv-new", "libvulkan_radv.so" to "elf", "meta.json" to """{"minApi":99}""")
        // Has no meta.json, so only the GPU check can refuse it.
        installed("radv", "libvulkan_radv.so" to "elf")
        val vm = LauncherViewModel(app)
        // The view-model loads the installed list asynchronously, so wait before picking from it.
        waitFor("installed list") { vm.installedDrivers.size == 2 }
        val expected = mapOf("radv-new" to R.string.err_driver_min_api, "radv" to R.string.err_driver_wrong_gpu)
        for ((name, res) in expected) {
            val before = vm.message
            vm.activateDriver(vm.installedDrivers.first { it.name == name })
            // Messages are compared by identity, so each refusal waits for a fresh UiMessage
            // object.
            waitFor("refusal of $name") { vm.message !== before }
            assertEquals(name, res, vm.message!!.res)
        }
        // Neither refused activation created the active-driver folder.
        assertFalse(AppPaths.activeDriverDir.exists())
    }
}
