/*
 * Exercises the signed-in user's lifecycle through UserHelper and HomeHelper, whose state is
 * shared across tests, against the test server and the user database. Users are made by TestEnv
 * with a working access token, then stored via UpdateUser or saveUser, and every outcome is polled
 * because actions run asynchronously. restore undoes whatever a test may leave behind: collectors,
 * the websocket, Home's state, stored users and the in-memory user.
 */
package ui.setting

import config.AppConfig
import db.UserDbHelper
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.HttpUtils
import repository.HttpRepository
import support.TestEnv
import ui.helper.HomeHelper
import ui.helper.UserHelper
import ui.helper.managers.GlobalWebSocketManager
import ui.login.waitUntil
import utils.ProcessManager

/** The signed-in user's profile and invite codes, logging out, and a session that has expired. */
class AccountTest {
    private var before = UserHelper.ViewState()
    private val collectors = CoroutineScope(Dispatchers.IO)

    @BeforeTest
    fun signedOut() {
        before = TestEnv.signedOut()
    }

    @AfterTest
    fun restore() {
        collectors.cancel()
        GlobalWebSocketManager.disconnect()
        HomeHelper.resetState()
        UserDbHelper.deleteAll()
        UserHelper.viewStateFlow.value = before
    }

    @Test
    fun `profile - the stored user is the signed-in user at the next start`() {
        val user = TestEnv.user("profile@example.com")
        UserDbHelper.saveUser(user)
        // InitUser reads the stored user back into memory, as a start does.
        UserHelper.onAction(UserHelper.UiAction.InitUser)
        waitUntil { UserHelper.viewStateFlow.value.user != null }
        assertEquals("profile@example.com", UserHelper.viewStateFlow.value.user!!.email)
    }

    @Test
    fun `invite codes - listed for the user, those used marked, none without a session`() {
        val user = TestEnv.user("invite@example.com")
        val vm = InviteViewModel(HttpRepository())
        vm.onAction(InviteViewModel.UiAction.InitData(user.access_token))
        waitUntil { vm.state.value.invites.isNotEmpty() }
        // isExpire marks a used code, so both used and unused codes must be present among the
        // invites.
        val (used, free) = vm.state.value.invites.partition { it.isExpire() }
        assertTrue(used.isNotEmpty() && free.isNotEmpty(), "${vm.state.value.invites}")
        assertTrue(vm.state.value.invites.all { it.code.matches(Regex("[0-9A-F]{8}")) })

        val none = InviteViewModel(HttpRepository())
        none.onAction(InviteViewModel.UiAction.InitData(null))
        // Without a token no answer is awaited, so a fixed pause gives any stray load time to land
        // before checking that the list stays empty.
        Thread.sleep(500)
        assertEquals(emptyList(), none.state.value.invites)
    }

    @Test
    fun `log out - session ended, user gone from memory and database, websocket closed, processes ended`() {
        val user = TestEnv.user("logout@example.com")
        UserHelper.onAction(UserHelper.UiAction.UpdateUser(user))
        waitUntil { UserDbHelper.getAllUsers() == listOf(user) }
        GlobalWebSocketManager.openSession(AppConfig.getHost().address, user.access_token)
        waitUntil { GlobalWebSocketManager.isConnected() }
        // A real child process, registered so that log-out has to end it.
        val child = ProcessBuilder("sleep", "60").start()
        ProcessManager.registerProcess("logout-test", child)

        UserHelper.onAction(UserHelper.UiAction.Logout) // the log-out dialog's confirm
        waitUntil { UserHelper.viewStateFlow.value.user == null }
        assertEquals(emptyList(), UserDbHelper.getAllUsers())
        waitUntil { !GlobalWebSocketManager.isConnected() }
        waitUntil { !child.isAlive }
        // The old token is refused afterward, so the session ended on the server and not only
        // locally.
        assertEquals(401, userInfoCode(user.access_token))
    }

    @Test
    fun `log out while the user info is on its way - its answer brings the user back neither in memory nor stored`() {
        val user = TestEnv.user("refresh@example.com")
        UserHelper.onAction(UserHelper.UiAction.UpdateUser(user))
        waitUntil { UserDbHelper.getAllUsers() == listOf(user) }
        val answered = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        // the platform's answer to the refresh is held back until the log-out is done
        HttpUtils.client.plugin(HttpSend).intercept { request ->
            execute(request).also {
                if (request.url.buildString().endsWith("/v1/user") && !answered.isCompleted) {
                    answered.complete(Unit)
                    release.await()
                }
            }
        }
        UserHelper.onAction(UserHelper.UiAction.GetUserInfo) // Home's refresh on opening
        // Waits, for at most 15 s, until the refresh's answer has arrived but has not yet been
        // handed on.
        runBlocking { withTimeout(15_000) { answered.await() } }
        UserHelper.onAction(UserHelper.UiAction.Logout)
        // Both the in-memory user and the stored row must be gone before the held answer is let
        // go.
        waitUntil { UserHelper.viewStateFlow.value.user == null && UserDbHelper.getAllUsers().isEmpty() }
        release.complete(Unit)
        // Gives the released answer time to be processed; the assertions then show it restored
        // nothing.
        Thread.sleep(500)
        assertNull(UserHelper.viewStateFlow.value.user)
        assertEquals(emptyList(), UserDbHelper.getAllUsers())
    }

    @Test
    fun `expired session - Home is told on a 401, and logging out then still clears the user`() {
        val user = TestEnv.user("expired@example.com")
        // Ending the token first makes Home's next request get a 401.
        runBlocking { HttpRepository().logout(user.access_token, {}, { _, _ -> }) } // ended elsewhere
        UserHelper.onAction(UserHelper.UiAction.UpdateUser(user))
        waitUntil { UserDbHelper.getAllUsers() == listOf(user) }
        val events = java.util.Collections.synchronizedList(mutableListOf<HomeHelper.ViewEvent>())
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { HomeHelper.event.collect { events += it } }

        // cacheOnly = false makes Home ask the server, whose 401 should come back as LoginExpire.
        HomeHelper.dispatch(HomeHelper.UiAction.InitData(cacheOnly = false))
        waitUntil { events.any { it is HomeHelper.ViewEvent.LoginExpire } }
        // what Home does with LoginExpire
        UserDbHelper.deleteAll()
        UserHelper.onAction(UserHelper.UiAction.Logout)
        waitUntil { UserHelper.viewStateFlow.value.user == null }
        assertEquals(emptyList(), UserDbHelper.getAllUsers())
    }

    private fun userInfoCode(token: String): Int {
        var code = 0
        // code stays 0 if neither callback runs; success records 200 and failure records its
        // status.
        runBlocking { HttpRepository().getUserInfo(token, { code = 200 }, { c, _ -> code = c }) }
        return code
    }
}
