package com.calrelix.zandatsu.data

import com.calrelix.zandatsu.data.GpuSuggestion.Suggestion
import com.calrelix.zandatsu.drivers.DriverFixtures.gpuName
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** GpuSuggestion's family, known model and tier (the profile the picker and the GPU notice suggest). */
@RunWith(RobolectricTestRunner::class)
class GpuSuggestionTest {

    /** A device with [socMaker]/[soc], whose GL renderer (as cached in files/gpu_name.txt) is [gpu]. */
    private fun on(socMaker: String, soc: String, gpu: String?): Suggestion {
        ShadowBuild.setSystemOnChipManufacturer(socMaker)
        ShadowBuild.setSystemOnChipModel(soc)
        gpuName(gpu)
        return GpuSuggestion.detect()
    }

    @Test fun familyKnownModelAndTierPerDevice() {
        // Adreno: the model from Turnip's table.
        assertEquals(Suggestion("Adreno", "Adreno 750 (a7xx)", 4), on("QTI", "SM8650", "Adreno (TM) 750"))
        // Qualcomm chip outside the table: no known model, the SoC name decides.
        assertEquals(Suggestion("Adreno", null, 1), on("QTI", "SM9999", null))
        // Other GPUs: the family from the GL renderer.
        assertEquals(Suggestion("Mali Valhall", null, 3), on("Mediatek", "MT6983", "Mali-G710 MC10"))
        assertEquals(Suggestion("Mali", null, 0), on("Mediatek", "MT6765", "Mali-G52 MC2"))
        assertEquals(Suggestion("Xclipse", null, 3), on("Samsung", "S5E9945", "Samsung Xclipse 940"))
        // No GL renderer name: the SoC names the family.
        assertEquals(Suggestion("Google Tensor G2", null, 2), on("Google", "Tensor G2", null))
    }
}
