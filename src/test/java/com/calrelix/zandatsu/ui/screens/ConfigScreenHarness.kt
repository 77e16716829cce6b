package com.calrelix.zandatsu.ui.screens

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.VmKit.waitFor
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.data.TomlLite
import com.calrelix.zandatsu.ui.LauncherViewModel
import org.junit.Rule

/**
 * What the Performance and Debug tests share: the launcher opened on a tab, its view-model, and
 * mgr.toml read back as the game reads it.
 */
abstract class ConfigScreenHarness {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app get() = ApplicationProvider.getApplicationContext<Application>()
    protected val toml get() = AppPaths.userToml
    protected fun key(name: String) = TomlLite.read(toml)[name]
    protected fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** mgr.toml read back through GameConfig.load once it passes [check]. */
    protected fun saved(check: (GameConfig) -> Boolean): GameConfig {
        var c = GameConfig.load()
        waitFor("mgr.toml as expected") { c = GameConfig.load(); check(c) }
        return c
    }

    /** No first-run dialogs and no update check, so the launcher opens straight on its tabs. */
    private fun quietStart() = LauncherPrefs(app).run {
        profileChosen = true; gpuNoticeShown = true; whatsNewSeen = "1.4.1"; checkUpdatesOnStart = false
    }

    /** A view-model whose first load and save are done. */
    protected fun viewModel(): LauncherViewModel {
        quietStart()
        return LauncherViewModel(app).also { waitFor("the first save of mgr.toml") { toml.isFile } }
    }

    /** One change as a control makes it; waits for it to reach the file before the next one. */
    protected fun LauncherViewModel.edit(t: (GameConfig) -> GameConfig) {
        val before = toml.readText()
        updateConfig(t)
        waitFor("the change in mgr.toml") { toml.readText() != before }
    }

    /** The launcher, opened on [tabs] in turn, as the user taps them. */
    protected fun launcher(vararg tabs: Int, body: (LauncherViewModel) -> Unit) {
        quietStart()
        ActivityScenario.launch(LauncherActivity::class.java).use { sc ->
            lateinit var vm: LauncherViewModel
            sc.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
            waitFor("the first save of mgr.toml") { toml.isFile }
            compose.waitForIdle()
            tabs.forEach { click(it) }
            body(vm)
        }
    }

    /** Leaves the Performance tab and comes back, so the screen reads the device again. */
    protected fun reopenPerformance() {
        click(R.string.tab_home)
        click(R.string.tab_performance)
    }

    protected fun click(id: Int) = click(str(id))
    protected fun click(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().inView().performClick()
        compose.waitForIdle()
    }

    protected fun shown(text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text)).inView()

    /** The switch in the card whose texts include [title]. */
    protected fun switchBy(title: String): SemanticsNodeInteraction =
        compose.onNode(isToggleable() and hasAnySibling(hasText(title, substring = true))).inView()

    /** Scrolled into view where it sits in a scrolling screen (the tab bar does not scroll). */
    protected fun SemanticsNodeInteraction.inView(): SemanticsNodeInteraction = apply {
        if (fetchSemanticsNode().let { n -> generateSequence(n.parent) { it.parent }.any { SemanticsActions.ScrollBy in it.config } })
            performScrollTo()
    }
}
