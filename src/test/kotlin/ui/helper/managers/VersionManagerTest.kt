/*
 * Checks the home screen's version check two ways: through HomeHelper's shared view state, and
 * through VersionManager with a callback. Bootstrap fills versionInfo asynchronously, so each step
 * polls with waitUntil. reset clears the shared state after every test, so the next one starts
 * with no versionInfo.
 */
package ui.helper.managers

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import model.system.BootstrapResp
import model.system.Version
import repository.HttpRepository
import support.TestEnv
import ui.helper.HomeHelper
import ui.login.waitUntil

/** Home's version check: the newer version the platform names, its dialog, and when one is offered. */
class VersionManagerTest {
    @AfterTest
    fun reset() = HomeHelper.resetState()

    @Test
    fun `Home's bootstrap offers the newer version, and its upgrade button shows the dialog`() {
        // The bare reference is evaluated only for its side effect, before any request goes out.
        TestEnv.server
        HomeHelper.dispatch(HomeHelper.UiAction.GetBootstrap)
        waitUntil { HomeHelper.viewState.value.versionInfo != null }
        val version = HomeHelper.viewState.value.versionInfo!!
        assertEquals("1.2.0", version.code) // the stand-in's latest_version
        assertTrue(version.download_url.endsWith("/download/app/1.2.0"), version.download_url)
        // A freshly fetched version neither shows its dialog nor is deprecated; only the upgrade
        // action turns the dialog on.
        assertFalse(version.isShowDialog || version.deprecated)
        HomeHelper.dispatch(HomeHelper.UiAction.UpdateVersionShow(true))
        waitUntil { HomeHelper.viewState.value.versionInfo!!.isShowDialog }
    }

    @Test
    fun `only a higher version than 1_1_0 is an update, and a deprecated one forces the dialog`() {
        val higher = listOf("1.2.0", "1.1.1", "2", "1.10")
        val not = listOf("1.1.0", "1.1", "1.0.9", "0.9.9", "", "1.x")
        // filter keeps the order, so equality means every higher version passes and none of the
        // others does. For example, 1.10 counts as above 1.1.0 while 1.1 does not, so segments are
        // compared as numbers, and empty or non-numeric text is never an update.
        assertEquals(higher, (higher + not).filter { BootstrapResp(latest_version = it).needUpdate() })

        var got: Version? = null
        val callback = object : VersionManager.VersionCallback {
            override fun onVersionInfo(version: Version) { got = version }
            override fun onRuntimeVersion(key: String, dependenciesVersion: String, dependenciesUrl: String) {}
        }
        TestEnv.server
        VersionManager(HttpRepository()).checkVersion("1.2.0", deprecated = true, callback)
        waitUntil { got != null }
        // A deprecated version comes back with its dialog already on, without any upgrade action.
        assertTrue(got!!.deprecated && got!!.isShowDialog)
    }
}
