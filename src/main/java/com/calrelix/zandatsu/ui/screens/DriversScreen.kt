/*
 * Renders the GPU driver screen as one lazy list whose content comes entirely from
 * LauncherViewModel state. User actions go straight back to view-model methods: importing a picked
 * zip, activating, deleting or downloading a driver, switching release source, or reverting to the
 * system driver. The view model's updated state then recomposes the list. Two launched effects
 * refresh driver data when the screen enters composition and fetch releases once sources exist.
 * The two private cards draw an installed package and a downloadable release, and report clicks
 * only through the lambdas they receive.
 */
package com.calrelix.zandatsu.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.RenutSupport
import com.calrelix.zandatsu.drivers.DriverAsset
import com.calrelix.zandatsu.drivers.DriverRelease
import com.calrelix.zandatsu.drivers.InstalledDriver
import com.calrelix.zandatsu.drivers.TurnipSupport
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.components.Level
import com.calrelix.zandatsu.ui.components.SectionCard
import com.calrelix.zandatsu.ui.components.SectionHeader
import com.calrelix.zandatsu.ui.components.ButtonRow
import com.calrelix.zandatsu.ui.components.Pill
import com.calrelix.zandatsu.ui.components.SettingSegmented
import com.calrelix.zandatsu.ui.components.StatusLine
import com.calrelix.zandatsu.ui.components.formatBytes
import com.calrelix.zandatsu.ui.components.renutBlockedText
import com.calrelix.zandatsu.ui.theme.DfColors

/**
 * The top-level screen. It shows a device card, then, only for Adreno, Xclipse or Mali GPUs, the
 * active-driver, installed-package and download sections.
 */
@Composable
fun DriversScreen(vm: LauncherViewModel) {
    // The context is used only to open the selected source's web page in an outside activity.
    val ctx = LocalContext.current
    // Several common mime types plus a */* fallback so the driver zip can be picked
    // in whichever document picker handles it.
    val pickZip = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { vm.importDriver(it) } }

    // Refresh driver state when the screen opens.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Keyed on Unit, so both refreshes run once each time the screen enters composition, not
        // on every recomposition.
        vm.refreshDrivers()
        vm.refreshTurnipBisect()
    }
    // Load the release list once the sources are known.
    androidx.compose.runtime.LaunchedEffect(vm.driverSources) {
        // All three conditions must hold. A release list already held from an earlier visit is not
        // fetched again, and no second request starts while one is in flight. A new source list
        // restarts this effect.
        if (vm.driverSources.isNotEmpty() && vm.driverReleases.isEmpty() && !vm.driverReleasesLoading)
            vm.loadDriverReleases(vm.driverSource)
    }

    // Xclipse needs Android 14 (API 34) for RADV; below that the downloadable drivers are hidden.
    val tooOld = vm.isXclipse && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    // Items appear in fixed order: device card, active driver, installed header and cards,
    // download card, release cards.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionCard(stringResource(R.string.drivers_device), Icons.Filled.PhoneAndroid) {
                Text(vm.socName, style = MaterialTheme.typography.bodyLarge)
                if (vm.gpuName.isNotEmpty())
                    Text(vm.gpuName, style = MaterialTheme.typography.bodyMedium)
                // The Adreno model and generation line is omitted when t.adreno is 0.
                val t = vm.turnipGpu
                if (t.adreno != 0)
                    Text(
                        stringResource(R.string.drivers_gpu_line, t.adreno, t.gen),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                // The vendor checks are tested in order Adreno, Xclipse, Mali. Any device matching
                // none of them gets only the not-Adreno warning.
                if (vm.isAdreno) {
                    // The matching verdict: the device GPU and the downloadable driver
                    // we recommend for it.
                    if (TurnipSupport.systemAndTurnipOk(t))
                        StatusLine(
                            stringResource(
                                R.string.drivers_both_ok,
                                t.adreno,
                                TurnipSupport.recommendedForRenut(t),
                            ),
                            Level.INFO,
                        )
                    else {
                        // Any level other than STABLE or EXPERIMENTAL falls through to the
                        // unsupported text. Only STABLE is shown as INFO; the other two are
                        // warnings.
                        val msg = when (t.level) {
                            TurnipSupport.Level.STABLE -> R.string.drivers_turnip_stable
                            TurnipSupport.Level.EXPERIMENTAL -> R.string.drivers_turnip_experimental
                            else -> R.string.drivers_turnip_unsupported
                        }
                        StatusLine(
                            stringResource(msg, t.builds),
                            if (t.level == TurnipSupport.Level.STABLE) Level.INFO else Level.WARN,
                        )
                    }
                    // The auto-applied debug setting is shown only when tuDebug is non-empty.
                    if (t.tuDebug.isNotEmpty()) {
                        StatusLine(
                            stringResource(R.string.drivers_turnip_auto, t.tuDebug),
                            Level.INFO,
                        )
                    }
                    // Remembered against activeDriver, so blocker() is evaluated again only when
                    // the active driver changes, not on every recomposition.
                    val blocked = remember(vm.activeDriver) { RenutSupport.blocker() }
                    if (blocked != null) StatusLine(renutBlockedText(blocked), Level.ERROR)
                    // Only the text before the first colon is shown. For example, "pkg:detail"
                    // displays "pkg"; a value with no colon is shown whole.
                    if (vm.driverBootFailed.isNotEmpty())
                        StatusLine(
                            stringResource(
                                R.string.drivers_boot_failed,
                                vm.driverBootFailed.substringBefore(':')),
                            Level.WARN,
                        )
                } else if (vm.isXclipse) {
                    // Xclipse: RADV covers it only from Android 14 (API 34).
                    StatusLine(stringResource(R.string.drivers_xclipse_warning), Level.WARN)
                    if (tooOld)
                        StatusLine(
                            stringResource(R.string.drivers_radv_needs_android14, Build.VERSION.RELEASE),
                            Level.WARN,
                        )
                    // Same blocker and boot-failure reporting as the Adreno branch, without the
                    // Turnip verdict lines.
                    val blocked = remember(vm.activeDriver) { RenutSupport.blocker() }
                    if (blocked != null) StatusLine(renutBlockedText(blocked), Level.ERROR)
                    if (vm.driverBootFailed.isNotEmpty())
                        StatusLine(
                            stringResource(
                                R.string.drivers_boot_failed,
                                vm.driverBootFailed.substringBefore(':')),
                            Level.WARN,
                        )
                } else if (vm.isMali) {
                    // ARM Mali: an informational warning.
                    StatusLine(stringResource(R.string.drivers_mali_warning), Level.WARN)
                    // The Mali branch reports boot failures but never checks
                    // RenutSupport.blocker().
                    if (vm.driverBootFailed.isNotEmpty())
                        StatusLine(
                            stringResource(
                                R.string.drivers_boot_failed,
                                vm.driverBootFailed.substringBefore(':')),
                            Level.WARN,
                        )
                } else
                    StatusLine(stringResource(R.string.drivers_not_adreno), Level.WARN)
            }
        }
        // Devices outside the three recognised GPU families see only the device card.
        if (vm.isAdreno || vm.isXclipse || vm.isMali) {
            // Active driver.
            item {
                SectionCard(stringResource(R.string.drivers_active_title), Icons.Filled.Memory) {
                    // A null activeDriver means the system driver is in use. Otherwise the value
                    // is the directory name matched against installed packages below.
                    val active = vm.activeDriver
                    Text(
                        if (active == null) stringResource(R.string.driver_current_system)
                        else stringResource(R.string.driver_current, active),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    ButtonRow {
                        // Disabled when no custom driver is active, since there is nothing to
                        // revert.
                        OutlinedButton(
                            onClick = { vm.useSystemDriver() }, enabled = active != null,
                        ) {
                            Text(stringResource(R.string.driver_use_system))
                        }
                        // Import is blocked while vm.busy is non-null, so a second operation
                        // cannot start while one is running. The picked URI is passed to
                        // vm.importDriver.
                        FilledTonalButton(
                            onClick = {
                                pickZip.launch(
                                    arrayOf(
                                        "application/zip",
                                        "application/octet-stream",
                                        "*/*",
                                    )
                                )
                            },
                            enabled = vm.busy == null,
                        ) { Text(stringResource(R.string.drivers_custom)) }
                    }
                    Text(
                        stringResource(R.string.drivers_restart_note),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Installed driver packages.
            if (vm.installedDrivers.isNotEmpty()) {
                item { SectionHeader(stringResource(R.string.drivers_installed_title)) }
                // Keys use the package directory name, which must be unique in the list. The same
                // name decides which card is marked in use.
                items(vm.installedDrivers, key = { it.dir.name }) { dv ->
                    InstalledDriverCard(
                        driver = dv,
                        inUse = dv.dir.name == vm.activeDriver,
                        onUse = { vm.activateDriver(dv) },
                        onDelete = { vm.deleteDriver(dv) },
                    )
                }
            }

            // Downloadable drivers, hidden where the GPU's driver needs a newer Android.
            if (!tooOld && vm.driverSources.isNotEmpty()) {
                // The header card holds the source selector and a status area. Loading takes
                // priority over an error, and an error over an empty list, so at most one of the
                // three shows.
                item {
                    SectionCard(
                        stringResource(R.string.drivers_download_title),
                        Icons.Filled.CloudDownload,
                        subtitle = stringResource(R.string.drivers_download_sub),
                    ) {
                        // Each source appears by its short label. Choosing one reloads releases
                        // for that source rather than filtering the current list.
                        SettingSegmented(
                            title = stringResource(R.string.drivers_source),
                            options = vm.driverSources.map { it to it.short },
                            selected = vm.driverSource,
                            onSelect = { vm.loadDriverReleases(it) },
                        )
                        Text(vm.driverSource.label, style = MaterialTheme.typography.bodySmall)
                        // Opens the source's page URL with ACTION_VIEW, leaving the choice of app
                        // to the system.
                        TextButton(onClick = {
                            ctx.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(vm.driverSource.pageUrl))
                            )
                        }) { Text(stringResource(R.string.drivers_check_github)) }
                        if (vm.driverReleasesLoading) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(R.string.loading))
                            }
                        } else if (vm.driverReleasesError) {
                            StatusLine(stringResource(R.string.drivers_load_error), Level.ERROR)
                        } else if (vm.driverReleases.isEmpty()) {
                            Text(stringResource(R.string.drivers_none_found))
                        }
                    }
                }
                // Keys join owner and tag, so owner "a" with tag "v1" becomes "a/v1". Releases
                // from different owners can therefore share a tag without colliding.
                items(vm.driverReleases, key = { it.source.owner + "/" + it.tag }) { rel ->
                    ReleaseCard(
                        release = rel,
                        enabled = vm.busy == null,
                        onDownload = { asset: DriverAsset -> vm.downloadDriver(asset) },
                    )
                }
            }
        }
    }
}

// --- Driver management cards ---------------------------------

@Composable
private fun InstalledDriverCard(
    driver: InstalledDriver,
    inUse: Boolean,
    onUse: () -> Unit,
    onDelete: () -> Unit,
) {
    // The card in use is highlighted with primaryContainer; every other card uses
    // surfaceContainerHigh.
    val shape = RoundedCornerShape(18.dp)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = if (inUse) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceContainerHigh
        ),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(driver.name, style = MaterialTheme.typography.titleSmall)
                // Blank version or author entries are dropped, but the library name is always
                // kept. Version "1.0", a blank author and library "lib" give "1.0 · lib".
                val sub = listOfNotNull(
                    driver.version.ifBlank { null },
                    driver.author.ifBlank { null },
                    driver.library.name,
                ).joinToString(" · ")
                Text(
                    sub,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The in-use pill replaces the Activate button rather than appearing beside it.
                if (inUse) {
                    Pill(stringResource(R.string.drivers_in_use), DfColors.ok)
                }
            }
            // Activate is hidden for the card already in use. The delete button is shown for every
            // card, the active one included.
            if (!inUse)
                TextButton(onClick = onUse) { Text(stringResource(R.string.drivers_activate)) }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.DeleteForever, "Delete")
            }
        }
    }
}

/**
 * Draws one release: its title, tag and date, then one row per asset, each with its own download
 * button. All buttons share the single enabled flag, which the screen sets from vm.busy.
 */
@Composable
private fun ReleaseCard(
    release: DriverRelease,
    enabled: Boolean,
    onDownload: (DriverAsset) -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        ),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(release.title, style = MaterialTheme.typography.titleSmall)
            // The tag and date are joined with the same separator as the installed-driver
            // subtitle.
            Text(
                "${release.tag} · ${release.date}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // A release with no assets shows only its title and tag line, with no download
            // buttons.
            release.assets.forEach { asset ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The asset text takes the remaining row width, keeping the download button at
                    // the right edge. The size is rendered through formatBytes.
                    Text(
                        "${asset.name} (${formatBytes(asset.size)})",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    // Clicking passes this row's asset, not the whole release, to the caller,
                    // which forwards it to vm.downloadDriver.
                    TextButton(
                        onClick = { onDownload(asset) },
                        enabled = enabled,
                    ) { Text(stringResource(R.string.download)) }
                }
            }
        }
    }
}
