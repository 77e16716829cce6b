package com.calrelix.zandatsu.drivers

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.Http
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import releasesapi.ReleasesApiServer

/** Device set-up and release folders shared by the driver tests. */
object DriverFixtures {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The SoC that Build reports (ShadowBuild resets it after each test). */
    fun soc(manufacturer: String, model: String) {
        ShadowBuild.setSystemOnChipManufacturer(manufacturer)
        ShadowBuild.setSystemOnChipModel(model)
    }

    /** A Qualcomm device; SM8550 carries an Adreno 740. */
    fun adreno(model: String = "SM8550") = soc("QTI", model)

    /**
     * The GPU name as a new process finds it: [name] in the files/gpu_name.txt cache, or no cache
     * (the EGL probe then answers what Robolectric gives).
     */
    fun gpuName(name: String?) {
        ReflectionHelpers.setStaticField(DriverRepository::class.java, "gpuNameCache", null)
        val f = File(AppPaths.internalDir, "gpu_name.txt")
        if (name == null) f.delete() else f.writeText(name)
    }

    /** A folder in drivers/ holding [files] (name to text), as an install leaves it. */
    fun installed(name: String, vararg files: Pair<String, String>): File =
        File(AppPaths.driversDir, name).apply {
            mkdirs()
            files.forEach { (n, t) -> File(this, n).writeText(t) }
        }

    fun zip(file: File, vararg entries: Pair<String, String>): File {
        file.parentFile?.mkdirs()
        ZipOutputStream(file.outputStream()).use { z ->
            entries.forEach { (n, t) ->
                z.putNextEntry(ZipEntry(n))
                z.write(t.toByteArray())
                z.closeEntry()
            }
        }
        return file
    }

    /** The releases replacement over [root] on a free 127.0.0.1 port, with the app pointed at it. */
    fun server(root: File): HttpServer = ReleasesApiServer.start(root, 0).also {
        System.setProperty(Http.RELEASES_API_PROPERTY, "http://127.0.0.1:${it.address.port}")
    }

    /** Points the app at a 127.0.0.1 port where nothing answers. */
    fun deadApi() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty(Http.RELEASES_API_PROPERTY, "http://127.0.0.1:$port")
    }
}
