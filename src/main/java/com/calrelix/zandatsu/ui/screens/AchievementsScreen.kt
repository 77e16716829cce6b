/*
 * Renders the achievements tab: a header card showing progress and filter controls, then one card
 * per achievement. AchievementsScreen asks the view model to refresh once when it enters
 * composition. It reads the view model's summary and loading flag and builds a sorted, filtered
 * list from the summary and the selected filter. Each entry is drawn by AchievementCard, which
 * gets the screen-level reveal toggle so locked secret entries can be shown on demand. The filter
 * and reveal toggles live only in remembered composition state, so they return to ALL and hidden
 * when the screen leaves composition.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AchievementItem
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.components.SectionCard
import com.calrelix.zandatsu.ui.theme.DfColors

/**
 * Draws one achievement row. Text, icon and colours all switch on unlocked, and the secret
 * placeholder is used only for a locked secret while revealSecrets is false.
 */
@Composable
private fun AchievementCard(item: AchievementItem, revealSecrets: Boolean) {
    // A secret that is already unlocked is never hidden, whatever the toggle. For example,
    // isSecret=true, unlocked=false and revealSecrets=false give hidden=true, while flipping any
    // one of the three gives false.
    val hidden = item.isSecret && !item.unlocked && !revealSecrets
    val title = if (hidden) stringResource(R.string.achievements_secret_title) else item.label
    // Each branch falls back to the other text field when its preferred one is blank, so an
    // unlocked item with an empty description still shows the unachieved text. If both are blank,
    // the description row is skipped further down.
    val desc =
        if (hidden) {
            stringResource(R.string.achievements_secret_desc)
        } else if (item.unlocked) {
            item.description.ifBlank { item.unachieved }
        } else {
            item.unachieved.ifBlank { item.description }
        }
    // Unlocked items get a crimson outline and the higher surface container, which gives two visual
    // tiers without changing the layout.
    val border = if (item.unlocked) DfColors.crimson.copy(alpha = 0.7f) else
        MaterialTheme.colorScheme.outlineVariant
    val bg = if (item.unlocked) {
        MaterialTheme.colorScheme.surfaceContainerHigh
    } else {
        MaterialTheme.colorScheme.surfaceContainer
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = bg),
        border = BorderStroke(1.dp, border),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The fixed 42dp circle keeps every row's text column aligned whether it holds the
            // trophy or the lock. The icon has no content description because the title next to it
            // carries the meaning.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(
                        if (item.unlocked) DfColors.crimson.copy(alpha = 0.2f) else
                            MaterialTheme.colorScheme.surfaceVariant,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (item.unlocked) Icons.Filled.EmojiEvents else Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (item.unlocked) DfColors.crimson else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column take all the width left after the badge and the
            // spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The title also takes weight(1f) inside its row, so the score pill stays at
                    // the end. A long title wraps to two lines and then ellipsizes instead of
                    // pushing the pill out.
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = if (item.unlocked) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The score pill appears only for a positive gamerscore, so zero or negative
                    // values show nothing. It is greyed while the item is locked and crimson once it
                    // is unlocked.
                    if (item.gamerscore > 0) {
                        Text(
                            text = "${item.gamerscore}G",
                            style = MaterialTheme.typography.labelMedium,
                            color =
                                if (item.unlocked) DfColors.crimson else
                                    MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .background(
                                    MaterialTheme.colorScheme.surfaceVariant,
                                    RoundedCornerShape(8.dp),
                                )
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
                if (desc.isNotBlank()) {
                    Text(
                        text = desc,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // When formattedDate returns null, the generic badge text is used instead of the
                // timestamped string, so an unlocked item without a date still reads as unlocked.
                if (item.unlocked) {
                    val at = item.formattedDate()
                    val line =
                        if (at != null) {
                            stringResource(R.string.achievements_unlocked_at, at)
                        } else {
                            stringResource(R.string.achievements_unlocked_badge)
                        }
                    Text(
                        text = line,
                        style = MaterialTheme.typography.labelSmall,
                        color = DfColors.crimson,
                    )
                }
            }
        }
    }
}

/**
 * Screen entry point. It holds the filter and secret-reveal toggles as local state and drives
 * everything else from the view model's summary and loading values.
 */
@Composable
fun AchievementsScreen(vm: LauncherViewModel) {
    var filter by remember { mutableStateOf(AchFilter.ALL) }
    var revealSecrets by remember { mutableStateOf(false) }
    // Keyed on Unit, so the refresh runs once when the screen enters composition and not on each
    // recomposition. Later refreshes come only from the refresh button in the header.
    LaunchedEffect(Unit) {
        vm.refreshAchievements()
    }
    val summary = vm.achievements
    val loading = vm.achievementsLoading
    // Recomputed only when the summary reference or the filter changes. A null summary yields an
    // empty list, so the items block below renders nothing.
    val filtered = remember(summary, filter) {
        val items = summary?.items.orEmpty()
        when (filter) {
            // Unlocked items come first because false sorts before true on !unlocked, then ties
            // break by id. For example, b unlocked, a locked and c unlocked come out as b, c, a.
            AchFilter.ALL -> items.sortedWith(
                compareBy<AchievementItem> { !it.unlocked }.thenBy { it.id },
            )

            // Newest unlock comes first. A missing timestamp counts as 0, so undated unlocks sink
            // to the end of this view.
            AchFilter.UNLOCKED -> items.filter { it.unlocked }
                .sortedByDescending { it.unlockedAtMs ?: 0L }

            // Locked items are ordered by id only, matching the tie-break used in the ALL view.
            AchFilter.LOCKED -> items.filter { !it.unlocked }.sortedBy { it.id }
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(16.dp),
    ) {
        // A fixed key keeps the header as the same lazy item across recompositions while the list
        // below it changes.
        item(key = "header") {
            SectionCard(
                title = stringResource(R.string.tab_achievements),
                icon = Icons.Filled.EmojiEvents,
                subtitle = if (summary != null && summary.totalCount > 0) {
                    stringResource(
                        R.string.achievements_progress_sub,
                        summary.unlockedCount,
                        summary.totalCount,
                        summary.unlockedScore,
                        summary.totalScore,
                    )
                } else {
                    stringResource(R.string.more_achievements_sub)
                },
            ) {
                // Branch order matters. A summary whose game is not installed, or a null summary
                // while not loading, both fall through to the final no-game text.
                when {
                    // Spinner only before the first summary exists — not on every background refresh.
                    loading && summary == null -> {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(
                            text = stringResource(R.string.achievements_loading),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }

                    summary != null && summary.gameInstalled -> {
                        // An installed game with zero achievements shows only the empty message,
                        // with no bar, filters or refresh button.
                        if (summary.totalCount == 0) {
                            Text(
                                text = stringResource(R.string.achievements_empty),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            // This is the fraction of unlocked items; for example, 3 of 12 gives
                            // 0.25. The divisor is kept at least 1 and the result is clamped to
                            // 0..1, so inconsistent counts cannot push the bar outside its range.
                            val progress =
                                summary.unlockedCount.toFloat() /
                                    summary.totalCount.coerceAtLeast(1).toFloat()
                            LinearProgressIndicator(
                                progress = { progress.coerceIn(0f, 1f) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The chips scroll within the width that the two icon buttons
                                // leave, and push those buttons to the end of the row.
                                Row(
                                    Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    FilterChip(
                                        selected = filter == AchFilter.ALL,
                                        onClick = { filter = AchFilter.ALL },
                                        label = {
                                            Text(
                                                stringResource(
                                                    R.string.achievements_filter_all,
                                                    summary.totalCount,
                                                ),
                                            )
                                        },
                                    )
                                    FilterChip(
                                        selected = filter == AchFilter.UNLOCKED,
                                        onClick = { filter = AchFilter.UNLOCKED },
                                        label = {
                                            Text(
                                                stringResource(
                                                    R.string.achievements_filter_unlocked,
                                                    summary.unlockedCount,
                                                ),
                                            )
                                        },
                                    )
                                    // The locked count is derived as total minus unlocked rather than
                                    // counted from the items list, so it relies on the summary's two
                                    // counts agreeing.
                                    FilterChip(
                                        selected = filter == AchFilter.LOCKED,
                                        onClick = { filter = AchFilter.LOCKED },
                                        label = {
                                            Text(
                                                stringResource(
                                                    R.string.achievements_filter_locked,
                                                    summary.totalCount - summary.unlockedCount,
                                                ),
                                            )
                                        },
                                    )
                                }
                                // Toggling only flips the remembered flag. Every AchievementCard
                                // reads it, so all locked secrets switch between placeholder and
                                // real text together.
                                IconButton(onClick = { revealSecrets = !revealSecrets }) {
                                    Icon(
                                        imageVector = if (revealSecrets) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                                        contentDescription = stringResource(
                                            R.string.achievements_toggle_secrets,
                                        ),
                                    )
                                }
                                // Manual refresh. The spinner branch only shows while summary is
                                // null, so existing content stays on screen during a reload
                                // triggered from here.
                                IconButton(onClick = { vm.refreshAchievements() }) {
                                    Icon(
                                        imageVector = Icons.Filled.Refresh,
                                        contentDescription = null,
                                    )
                                }
                            }
                        }
                    }

                    else -> {
                        Text(
                            text = stringResource(R.string.achievements_no_game),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        if (summary != null && summary.totalCount > 0 && filtered.isEmpty()) {
            item(key = "filtered_empty") {
                Text(
                    text = stringResource(R.string.achievements_filter_none),
                )
            }
        }
        // Rows are keyed by id so they keep their identity across filter changes and refreshes.
        // Ids must be unique within the summary, because LazyColumn rejects duplicate keys.
        items(filtered, key = { it.id }) { item ->
            AchievementCard(item, revealSecrets = revealSecrets)
        }
    }
}
