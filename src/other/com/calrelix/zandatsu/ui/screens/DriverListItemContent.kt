package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.drivers.InstalledDriver
import com.calrelix.zandatsu.ui.LauncherViewModel

class DriverListItemContent(private val items: List<InstalledDriver>, private val vm: LauncherViewModel) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Bits 1-2 describe scope: 4 means changed, 2 unchanged; probed only when the caller left
        // them unset.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Bits 4-5 do the same for the index: 32 changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masked value 146 (0x92) means both parameters unchanged and no force bit, so the body is
        // skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            // The index reads items directly; out of range throws.
            val driver = items[index]
            composer.startReplaceGroup(1497794550)
            // Active means the driver's directory name equals vm.activeDriver.
            val isActive = vm.activeDriver == driver.dir.name
            // Keep the callbacks across recompositions while vm and driver stay the same.
            val activateChanged = composer.changedInstance(vm) or composer.changedInstance(driver)
            var onActivate = composer.rememberedValue()
            if (activateChanged || onActivate === Composer.Empty) {
                onActivate = ActivateDriverAction(vm, driver)
                composer.updateRememberedValue(onActivate)
            }
            val deleteChanged = composer.changedInstance(vm) or composer.changedInstance(driver)
            var onDelete = composer.rememberedValue()
            if (deleteChanged || onDelete === Composer.Empty) {
                onDelete = DeleteDriverAction(vm, driver)
                composer.updateRememberedValue(onDelete)
            }
            InstalledDriverCard(driver, isActive, onActivate as () -> Unit, onDelete as () -> Unit, composer, InstalledDriver.`$stable`)
            composer.endReplaceGroup()
            return
        }
        composer.skipToGroupEnd()
    }
}
