/*
 * Shares one set of fixtures across every test in the JVM: a lazily started StandInServer on the
 * port named by the `standin.port` system property, the database initialised right after it, and
 * helpers around the user and Home state. `user` signs an e-mail in on the server and turns the
 * user-info reply into a User. `openHome` and `closeHome` bracket each test by resetting
 * HomeHelper and the user view state. `platformBuilt` polls the runtime endpoint until an agent
 * has files.
 */
package support

import db.UserDbHelper
import db.initDatabase
import kotlinx.coroutines.runBlocking
import model.user.User
import repository.HttpRepository
import stubs.StandInServer
import ui.helper.HomeHelper
import ui.helper.UserHelper
import ui.helper.managers.GlobalWebSocketManager

/**
 * What the tests share in their one JVM: the stand-in server on the port the build reserved (the
 * app's `app.server` points there), the database, and signed-in users.
 */
object TestEnv {
    /**
     * Lazy, so the server starts and `initDatabase` runs once, on first access, whichever test
     * touches it first; `toInt()` throws if the property is missing.
     */
    val server: StandInServer by lazy {
        StandInServer(System.getProperty("standin.port").toInt()).start().also { initDatabase() }
    }

    /**
     * A user signed in on the stand-in through the e-mail code, as the app stores it.
     */
    fun user(email: String): User {
        // The token from the e-mail sign-in is kept in the User, so later repository calls act as
        // this user.
        val token = server.signIn(email)
        var user: User? = null
        runBlocking {
            // The error callback throws with the code and message, so a refused lookup fails the
            // caller instead of returning a half-built user.
            HttpRepository().getUserInfo(token, { resp ->
                user = User(resp.user.id, resp.user.email, token, resp.user.balance, resp.user.level, resp.user.points)
            }, { code, msg -> error("$code $msg") })
        }
        return user!!
    }

    /** No one signed in and no stored user, as a first start finds the app; returns who was signed in. */
    fun signedOut(): UserHelper.ViewState {
        // Read only to force the lazy start, so the database exists before the stored users are
        // deleted.
        server
        val before = UserHelper.viewStateFlow.value
        UserHelper.viewStateFlow.value = UserHelper.ViewState()
        UserDbHelper.deleteAll()
        return before
    }

    /** Home as the signed-in [user] opens it, holding nothing from before. */
    fun openHome(user: User) {
        // Reset before the user is set, so nothing an earlier test left in HomeHelper is seen by
        // this user.
        HomeHelper.resetState()
        UserHelper.viewStateFlow.value = UserHelper.ViewState(user)
    }

    /** Home left at sign-out: the websocket closed and nothing of the user held. */
    fun closeHome() {
        // The websocket is closed first, so no late message reaches the state reset after it.
        GlobalWebSocketManager.disconnect()
        HomeHelper.resetState()
        UserHelper.viewStateFlow.value = UserHelper.ViewState()
    }

    /**
     * Waits until the platform has built a saved agent (and announced it), so that a Home opened
     * after this hears nothing of that build.
     */
    fun platformBuilt(user: User, agentId: Int) {
        // The deadline is 15 s, with polls 50 ms apart; it returns as soon as the runtime reports
        // any files, and `check` fails with the agent id once the time runs out.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            var files: Map<String, String>? = null
            runBlocking { HttpRepository().getAgentRuntime(user.access_token, agentId, { files = it.runtime.files }, { code, msg -> error("$code $msg") }) }
            if (!files.isNullOrEmpty()) return
            check(System.currentTimeMillis() < end) { "agent $agentId not built by the platform" }
            Thread.sleep(50)
        }
    }
}
