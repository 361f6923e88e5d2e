package support

import db.initDatabase
import kotlinx.coroutines.runBlocking
import model.user.User
import repository.HttpRepository
import stubs.StandInServer

/**
 * What the tests share in their one JVM: the stand-in server on the port the build reserved (the
 * app's `app.server` points there), the database, and signed-in users.
 */
object TestEnv {
    val server: StandInServer by lazy {
        StandInServer(System.getProperty("standin.port").toInt()).start().also { initDatabase() }
    }

    /**
     * A user signed in on the stand-in through the e-mail code, as the app stores it.
     */
    fun user(email: String): User {
        val token = server.signIn(email)
        var user: User? = null
        runBlocking {
            HttpRepository().getUserInfo(token, { resp ->
                user = User(resp.user.id, resp.user.email, token, resp.user.balance, resp.user.level, resp.user.points)
            }, { code, msg -> error("$code $msg") })
        }
        return user!!
    }
}
