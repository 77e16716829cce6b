package com.calrelix.zandatsu.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calrelix.zandatsu.R

/**
 * The in-game menu over the game: the tabs of [MenuModel.tabs] and the rows of the selected tab.
 * Touch and the pad share one [MenuController], which holds the tab, the selected row and the rows
 * shown now; the rows are built again from the model on every composition.
 */
@Composable
fun AndroidGameMenu(model: MenuModel, controller: MenuController) {
    val tabs = model.tabs
    val items = model.items(controller.tab)
    val listState = rememberLazyListState()
    // The controller navigates the rows of this composition; with a pad, a row is always selected.
    SideEffect {
        controller.tabCount = tabs.size
        controller.items = items
        if (controller.padConnected) controller.ensureRow()
    }
    LaunchedEffect(controller.tab) { listState.scrollToItem(0) }
    // Rows chosen with the pad are scrolled into view; a touched row is visible already.
    LaunchedEffect(controller.row) {
        val row = controller.row
        if (controller.padConnected && row >= 0 &&
            listState.layoutInfo.visibleItemsInfo.none { it.index == row }) {
            listState.animateScrollToItem(row)
        }
    }
    val scheme = MaterialTheme.colorScheme
    // The dimmed backdrop takes every touch, so none reaches the game under the menu.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).pointerInput(Unit) { detectTapGestures() },
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            Modifier.widthIn(max = 720.dp).fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            color = scheme.surface,
            tonalElevation = 4.dp,
        ) {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.ingame_title), style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f))
                    IconButton(onClick = { controller.close() }) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.ingame_resume))
                    }
                }
                PrimaryScrollableTabRow(selectedTabIndex = controller.tab, edgePadding = 12.dp) {
                    tabs.forEachIndexed { i, title ->
                        Tab(selected = i == controller.tab, onClick = { controller.selectTab(i) },
                            text = { Text(title) })
                    }
                }
                LazyColumn(Modifier.weight(1f, fill = false).fillMaxWidth(), state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp)) {
                    itemsIndexed(items, key = { i, item -> "${controller.tab}:$i:${item.label}" }) { index, item ->
                        MenuRow(item, index == controller.row,
                            {
                                controller.row = index
                                controller.activate()
                            },
                            { delta ->
                                controller.row = index
                                controller.adjust(delta)
                            })
                    }
                }
                if (controller.padConnected) {
                    Text(stringResource(R.string.menu_hints), style = MaterialTheme.typography.labelMedium,
                        color = scheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp))
                }
            }
        }
    }
}

/**
 * One row of the menu. Headers and info lines only show text. [selected] marks the pad's row;
 * [onClick] activates the row and [onAdjust] steps it left (-1) or right (1).
 */
@Composable
fun MenuRow(item: MenuItem, selected: Boolean, onClick: () -> Unit, onAdjust: (Int) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    when (item) {
        is MHeader -> Text(item.label.uppercase(), style = MaterialTheme.typography.labelLarge, color = scheme.primary,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 4.dp))
        is MInfo -> Text(item.label, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
        is MAction, is MToggle, is MChoice, is MStep -> {
            val shape = RoundedCornerShape(10.dp)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp).clip(shape)
                    .background(if (selected) scheme.primary.copy(alpha = 0.16f) else Color.Transparent)
                    .border(1.dp, if (selected) scheme.primary else Color.Transparent, shape)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val danger = item is MAction && item.danger
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(item.label, style = MaterialTheme.typography.bodyLarge,
                            color = if (danger) scheme.error else scheme.onSurface)
                        // Settings that only apply after a restart carry a badge.
                        if (item.restart) {
                            Text(stringResource(R.string.menu_restart_badge), style = MaterialTheme.typography.labelSmall,
                                color = scheme.onTertiaryContainer,
                                modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(6.dp))
                                    .background(scheme.tertiaryContainer).padding(horizontal = 6.dp, vertical = 2.dp))
                        }
                    }
                    item.help?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
                    }
                }
                Spacer(Modifier.width(8.dp))
                when (item) {
                    is MAction -> TextButton(onClick = onClick,
                        colors = if (danger) ButtonDefaults.textButtonColors(contentColor = scheme.error)
                                 else ButtonDefaults.textButtonColors()) { Text(item.actionText) }
                    is MToggle -> Switch(checked = item.value, onCheckedChange = { onClick() })
                    is MChoice -> MenuStepper(item.options.getOrElse(item.index) { "" }, onAdjust)
                    is MStep -> MenuStepper(item.text, onAdjust)
                    is MHeader, is MInfo -> Unit
                }
            }
        }
    }
}

/** The value between a left and a right arrow. */
@Composable
private fun MenuStepper(value: String, onAdjust: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onAdjust(-1) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "-")
        }
        Text(value, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = 72.dp))
        IconButton(onClick = { onAdjust(1) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "+")
        }
    }
}
