package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.drivers.InstalledDriver
import com.calrelix.zandatsu.ui.LauncherViewModel

class DriverListItemContent(private val items: List<InstalledDriver>, private val vm: LauncherViewModel) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p0: LazyItemScope, p1: Int, p2: Composer, p3: Int) {
        var dirty = p3
        // Bits 1-2 describe p0: 4 means changed, 2 unchanged; probed only when the caller left
        // them unset.
        if ((p3 and 6) == 0) {
            dirty = (if (p2.changed(p0)) 4 else 2) or p3
        }
        // Bits 4-5 do the same for the index p1: 32 changed, 16 unchanged.
        if ((p3 and 0x30) == 0) {
            dirty = dirty or (if (p2.changed(p1)) 32 else 16)
        }
        // Masked value 146 (0x92) means both parameters unchanged and no force bit, so the body is
        // skipped.
        if (p2.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            // p1 indexes items directly; out of range throws.
            val driver = items[p1]
            p2.startReplaceGroup(1497794550)
            // Active means the driver's directory name equals vm.activeDriver.
            val isActive = vm.activeDriver == driver.dir.name
            // Keep the callbacks across recompositions while vm and driver stay the same.
            val activateChanged = p2.changedInstance(vm) or p2.changedInstance(driver)
            var onActivate = p2.rememberedValue()
            if (activateChanged || onActivate === Composer.Empty) {
                onActivate = ActivateDriverAction(vm, driver)
                p2.updateRememberedValue(onActivate)
            }
            val deleteChanged = p2.changedInstance(vm) or p2.changedInstance(driver)
            var onDelete = p2.rememberedValue()
            if (deleteChanged || onDelete === Composer.Empty) {
                onDelete = DeleteDriverAction(vm, driver)
                p2.updateRememberedValue(onDelete)
            }
            InstalledDriverCard(driver, isActive, onActivate as () -> Unit, onDelete as () -> Unit, p2, InstalledDriver.`$stable`)
            p2.endReplaceGroup()
            return
        }
        p2.skipToGroupEnd()
    }
}
