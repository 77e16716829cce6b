/*
 * Drives the Drivers tab jobs end to end through LauncherViewModel, on a device set up before each
 * test as an Adreno 740. The jobs covered are the device card, switching off an unfit active
 * driver, browsing releases, downloading, importing a picked file, activating and deleting.
 * Releases are folders under a temporary root served by the releases replacement, and each
 * folder's modification time stands for its publish date. After each action the test waits for a
 * new UiMessage with the busy bar cleared. It then checks AppPaths' drivers and active-driver
 * folders as well as the view-model's fields, and @After stops any server and clears the API
 * property.
 */
package com.calrelix.zandatsu.drivers

import android.net.Uri
import android.os.Build
import androidx.compose.runtime.snapshots.Snapshot
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.DriverBootFails
import com.calrelix.zandatsu.data.ErrorKind
import com.calrelix.zandatsu.data.Http
import com.calrelix.zandatsu.drivers.DriverFixtures.adreno
import com.calrelix.zandatsu.drivers.DriverFixtures.app
import com.calrelix.zandatsu.drivers.DriverFixtures.deadApi
import com.calrelix.zandatsu.drivers.DriverFixtures.gpuName
import com.calrelix.zandatsu.drivers.DriverFixtures.installed
import com.calrelix.zandatsu.drivers.DriverFixtures.server
import com.calrelix.zandatsu.drivers.DriverFixtures.zip
import com.calrelix.zandatsu.ui.Busy
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.UiMessage
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Jobs 40-47 of the Drivers tab, through the view-model calls that DriversScreen makes. */
@RunWith(RobolectricTestRunner::class)
class DriversJobsTest {
    /**
     * Its root is the folder the releases replacement serves.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Only tests that serve releases set this; it stays null otherwise, and stop() skips it.
     */
    private var server: HttpServer? = null
    /**
     * Releases are placed under this source's owner/repo so that loadDriverReleases(turnip) finds
     * them.
     */
    private val turnip = DriverRepository.TURNIP_SOURCES.first()

    @Before fun device() {
        adreno()
        gpuName("Adreno (TM) 740")
    }

    @After fun stop() {
        server?.stop(0)
        System.clearProperty(Http.RELEASES_API_PROPERTY)
    }

    /** A release of the first Turnip source in the replacement's folder, [age] days old. */
    private fun release(tag: String, age: Int, files: File.() -> Unit) =
        File(tmp.root, "${turnip.owner}/${turnip.repo}/$tag").apply {
            mkdirs()
            files()
            // Age 0 gives the instant that browseReleases reads as the date 2023-11-14. Each step
            // of age moves it back one day of 86,400,000 ms, so age 2 is two days earlier.
            setLastModified(1_700_000_000_000 - age * 86_400_000L)
        }

    /** A view-model as the launcher builds it, after its first driver refresh. */
    private fun vm() = LauncherViewModel(app).also { vm ->
        waitFor("driver refresh") { vm.driverSources.isNotEmpty() }
    }

    /** Waits for the next message after [prev] and for the busy bar to clear. */
    private fun LauncherViewModel.next(prev: UiMessage?): UiMessage {
        // The identity check against prev still sees a new message equal to the last one. The busy
        // == null check makes sure the job has finished before assertions run.
        waitFor("message") { message != null && message !== prev && busy == null }
        return message!!
    }

    private fun LauncherViewModel.releases(): List<DriverRelease> {
        loadDriverReleases(turnip)
        // Stops waiting on either results or the error flag, so a failed fetch does not hang until
        // the wait times out.
        waitFor("releases") { !driverReleasesLoading && (driverReleases.isNotEmpty() || driverReleasesError) }
        return driverReleases
    }

    @Test fun deviceCard() {
        AppPaths.activeDriverDir.mkdirs()
        File(AppPaths.activeDriverDir, "libvulkan_freedreno.so").writeText("elf")
        File(AppPaths.activeDriverDir, ".source").writeText("turnip-v25")
        // Three recorded boot failures make driverBootFailed report the active driver's .source
        // name, as asserted below.
        repeat(3) { DriverBootFails.increment() }
        val vm = vm()
        assertEquals("QTI SM8550", vm.socName)
        assertEquals("Adreno (TM) 740", vm.gpuName)
        assertTrue(vm.isAdreno && !vm.isXclipse && !vm.isMali)
        assertEquals(740, vm.turnipGpu.adreno)
        assertEquals(TurnipSupport.Level.STABLE, vm.turnipGpu.level)
        assertFalse(TurnipSupport.hasKgsl())
        assertEquals("turnip-v25", vm.activeDriver)
        assertEquals("turnip-v25", vm.driverBootFailed)
        assertEquals(DriverRepository.TURNIP_SOURCES, vm.driverSources)
        // A device that leaves SOC_MODEL unset is known by its board.
        adreno(Build.UNKNOWN)
        ShadowBuild.setHardware("kalama")
        assertEquals(740, vm().turnipGpu.adreno)
    }

    @Test fun unfitActiveDriverIsSwitchedOff() {
        AppPaths.activeDriverDir.mkdirs()
        // A RADV library on an Adreno device does not fit, so building the view-model clears the
        // active driver and deletes its folder.
        File(AppPaths.activeDriverDir, "libvulkan_radv.so").writeText("elf")
        File(AppPaths.activeDriverDir, ".source").writeText("radv")
        val vm = vm()
        assertNull(vm.activeDriver)
        assertFalse(AppPaths.activeDriverDir.exists())
    }

    @Test fun browseReleases() {
        // Only the zip survives from v2. The source tarball and the notes file are not driver
        // assets.
        release("v2", 0) {
            File(this, "turnip_v2.zip").writeText("zip")
            File(this, "source.tar.gz").writeText("src")
            File(this, "notes.md").writeText("notes")
        }
        // Holds only a source tarball, so the release is left out of the list entirely.
        release("v1-src", 1) { File(this, "sources.tar.gz").writeText("src") }
        release("v1", 2) { File(this, "libvulkan_freedreno.so").writeText("elf") }
        server = server(tmp.root)
        val vm = vm()
        val list = vm.releases()
        assertFalse(vm.driverReleasesError)
        assertEquals(listOf("v2", "v1"), list.map { it.tag })
        assertEquals(listOf("turnip_v2.zip"), list[0].assets.map { it.name })
        // The size is the byte count of the served file, "zip", which is 3 bytes.
        assertEquals(3L, list[0].assets[0].size)
        // The download URL is built on Http.releasesApi, so it points at the replacement.
        assertTrue(list[0].assets[0].url.startsWith(Http.releasesApi))
        assertEquals("2023-11-14", list[0].date)

        // Points the API at a dead port. A reload then ends with the error flag set and the list
        // emptied.
        deadApi()
        vm.loadDriverReleases(turnip)
        waitFor("error") { vm.driverReleasesError && !vm.driverReleasesLoading }
        assertTrue(vm.driverReleases.isEmpty())
    }

    @Test fun downloadInstallsZipAndSo() {
        release("v1", 0) {
            // The library is "elf" repeated 50,000 times, 150,000 bytes, nested two folders deep.
            zip(
                File(this, "turnip_v1.zip"),
                "turnip/lib/libvulkan_freedreno.so" to "elf".repeat(50_000),
                "turnip/meta.json" to """{"name":"Turnip v1","libraryName":"lib/libvulkan_freedreno.so"}""",
            )
            // A bare .so asset is installed into a folder named after the file without ".so", with
            // a generated meta.json that names it, checked below.
            File(this, "vulkan.adreno.so").writeText("elf")
        }
        server = server(tmp.root)
        val vm = vm()
        // Synchronized because the write observer may be called from the download's thread.
        val busy = Collections.synchronizedList(ArrayList<Busy>())
        // busy is already null when next() returns, so a global snapshot observer records every
        // busy value seen during the downloads.
        val watch = Snapshot.registerGlobalWriteObserver { vm.busy?.let(busy::add) }
        var msg: UiMessage? = null
        try {
            for (asset in vm.releases()[0].assets) {
                vm.downloadDriver(asset)
                msg = vm.next(msg)
                assertEquals(R.string.msg_driver_installed, msg.res)
            }
        } finally {
            // Disposed in finally so the observer does not outlive the test.
            watch.dispose()
        }
        // The zip download reached progress 1f, with the asset file name as its detail.
        assertTrue(busy.any { it.label == R.string.busy_downloading_driver && it.detail == "turnip_v1.zip" && it.progress == 1f })
        waitFor("installed list") { vm.installedDrivers.size == 2 }
        // Sorting by folder name puts "turnip_v1" before "vulkan.adreno".
        val (zipped, single) = vm.installedDrivers.sortedBy { it.dir.name }
        // The display name comes from meta.json's "name", not from the folder.
        assertEquals("Turnip v1", zipped.name)
        // The folder is named after the zip without ".zip", and the nested library is stored flat
        // by its leaf name.
        assertEquals(File(AppPaths.driversDir, "turnip_v1/libvulkan_freedreno.so"), zipped.library)
        assertEquals(File(AppPaths.driversDir, "vulkan.adreno"), single.dir)
        assertEquals(DriverKind.TURNIP, single.kind)
        assertTrue(File(single.dir, "meta.json").readText().contains("vulkan.adreno.so"))
        assertNull(vm.busy)
    }

    @Test fun downloadRefusalsAndNetworkError() {
        release("bad", 0) {
            zip(File(this, "docs.zip"), "readme.txt" to "no library here")
            File(this, "broken.zip").writeText("not a zip")
            zip(File(this, "newer.zip"), "libvulkan_freedreno.so" to "elf", "meta.json" to """{"minApi":99}""")
            File(this, "libvulkan_radv.so").writeText("elf")
        }
        server = server(tmp.root)
        val vm = vm()
        // One refusal per asset: not a zip, no library inside, a RADV library on Adreno, and a
        // minApi above the device's SDK.
        val expected = mapOf(
            "broken.zip" to R.string.err_driver_not_zip,
            "docs.zip" to R.string.err_driver_no_lib,
            "libvulkan_radv.so" to R.string.err_driver_wrong_gpu,
            "newer.zip" to R.string.err_driver_min_api,
        )
        val assets = vm.releases()[0].assets
        assertEquals(expected.keys, assets.map { it.name }.toSet())
        var msg: UiMessage? = null
        for (asset in assets) {
            vm.downloadDriver(asset)
            msg = vm.next(msg)
            assertEquals(asset.name, expected[asset.name], msg.res)
            // Each refusal also leaves an error report of kind DRIVER_INSTALL.
            assertEquals(ErrorKind.DRIVER_INSTALL, vm.errorReport?.kind)
            // The min-API message carries the required level as text and the device's SDK_INT as a
            // number.
            if (asset.name == "newer.zip") assertEquals(listOf<Any>("99", Build.VERSION.SDK_INT), msg.args)
        }
        // None of the refused downloads leaves a folder in drivers/.
        assertEquals(emptyList<String>(), AppPaths.driversDir.list().orEmpty().toList())

        // Once the server is gone, the same download fails with the network error instead of an
        // install refusal.
        server!!.stop(0)
        vm.downloadDriver(assets[0])
        assertEquals(R.string.err_network, vm.next(msg).res)
    }

    @Test fun installFromPickedFile() {
        // The installed name, turnip_local, comes from this URI's last segment with ".zip"
        // removed.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/turnip_local.zip")
        val pkg = zip(File(tmp.root, "pick.zip"), "libvulkan_freedreno.so" to "elf")
        // Robolectric's resolver returns the zip's bytes when the view-model opens this URI.
        shadowOf(app.contentResolver).registerInputStream(uri, pkg.inputStream())
        val vm = vm()
        vm.importDriver(uri)
        assertEquals(R.string.msg_driver_installed, vm.next(null).res)
        waitFor("installed list") { vm.installedDrivers.isNotEmpty() }
        assertEquals("turnip_local", vm.installedDrivers.single().name)
        // The staging copy in cache/drivers is removed after the install.
        assertEquals(emptyList<String>(), File(AppPaths.cacheDir, "drivers").list().orEmpty().toList())
    }

    @Test fun activateCopiesDriverAndClearsBootFailures() {
        installed("turnip-a", "libvulkan_freedreno.so" to "elf")
        // Activation resets the boot-failure counter from 3 to 0, and driverBootFailed then reads
        // as an empty string.
        repeat(3) { DriverBootFails.increment() }
        val vm = vm()
        vm.activateDriver(vm.installedDrivers.single())
        assertEquals(R.string.msg_driver_active, vm.next(null).res)
        waitFor("active") { vm.activeDriver == "turnip-a" }
        val active = AppPaths.activeDriverDir
        assertEquals("turnip-a", File(active, ".source").readText())
        assertEquals("elf", File(active, "libvulkan_freedreno.so").readText())
        // The installed folder had no meta.json, yet the active folder gets one that names the
        // library.
        assertTrue(File(active, "meta.json").readText().contains("libvulkan_freedreno.so"))
        assertEquals(0, DriverBootFails.read())
        assertEquals("", vm.driverBootFailed)
    }

    @Test fun deleteDeactivatesTheActiveDriver() {
        installed("turnip-a", "libvulkan_freedreno.so" to "elf")
        installed("turnip-b", "libvulkan_freedreno.so" to "elf")
        val vm = vm()
        val b = vm.installedDrivers.first { it.dir.name == "turnip-b" }
        // Activated directly through the repository. refreshDrivers is then needed for the
        // view-model to see the change.
        DriverRepository.activate(b)
        vm.refreshDrivers()
        waitFor("active") { vm.activeDriver == "turnip-b" }
        // Deleting the active driver removes both its installed folder and the active-driver
        // folder.
        vm.deleteDriver(b)
        assertEquals(R.string.msg_driver_deleted, vm.next(null).res)
        waitFor("list") { vm.installedDrivers.size == 1 }
        assertNull(vm.activeDriver)
        assertFalse(AppPaths.activeDriverDir.exists())
        assertFalse(b.dir.exists())
    }
}
