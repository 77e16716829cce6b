/*
 * Opens the launcher, switches to the drivers tab and checks that its release-page button starts a
 * view intent for a release list. Before each test the shared preferences are written directly, so
 * no first-run dialog, diagnostics prompt or update check gets in the way, and a local HTTP server
 * is started over a temporary folder. After each test the server stops and the release API system
 * property is cleared.
 */
package com.calrelix.zandatsu.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.Http
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.drivers.DriverFixtures.adreno
import com.calrelix.zandatsu.drivers.DriverFixtures.app
import com.calrelix.zandatsu.drivers.DriverFixtures.gpuName
import com.calrelix.zandatsu.drivers.DriverFixtures.server
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 42: the release page from the Drivers tab. (The Turnip warning on Home: LauncherShellTest.) */
@RunWith(RobolectricTestRunner::class)
class DriversScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: HttpServer

    /**
     * commit writes synchronously, so the values are on disk before the activity launches and
     * reads them.
     */
    @Before fun firstRunDone() {
        // The first-run dialogs are behind us; no update check at start.
        app.getSharedPreferences(LauncherPrefs.PREFS_NAME, 0).edit()
            .putBoolean("profile_chosen", true).putBoolean("gpu_notice_shown", true)
            .putString("whats_new_seen", "1.4.1").putBoolean("diag_prompt_never", true)
            .putBoolean("check_updates", false).commit()
        // The server handle is kept so that stop can shut it down after the test.
        server = server(tmp.root)
    }

    @After fun stop() {
        server.stop(0)
        // Clearing the property keeps a value set for this test from reaching the next test in the
        // same JVM.
        System.clearProperty(Http.RELEASES_API_PROPERTY)
    }

    private fun text(id: Int) = app.getString(id)

    @Test fun releasePageOpens() {
        adreno()
        gpuName("Adreno (TM) 740")
        ActivityScenario.launch(LauncherActivity::class.java).use { scenario ->
            compose.onNodeWithText(text(R.string.tab_drivers)).performClick()
            val button = hasText(text(R.string.drivers_check_github))
            // The button shows up only once the tab has loaded, and scrolling to it throws until a
            // scrollable container holds it, so the attempt repeats for up to ten seconds.
            compose.waitUntil(10_000) {
                runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(button) }.isSuccess
            }
            compose.onNode(button).performClick()
            // The start is read from the launched activity's own shadow, inside onActivity.
            scenario.onActivity { a ->
                val sent = shadowOf(a).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, sent.action)
                assertEquals(Uri.parse("https://github.com/alpha-builder/turnip-release/releases"), sent.data)
            }
        }
    }
}
