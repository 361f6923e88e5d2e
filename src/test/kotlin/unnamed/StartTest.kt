/*
 * Repeats the app's set-up order: host settings, then Koin modules, then the database. It checks
 * that the sign-in view model resolves and that the expected tables exist.
 */
package unnamed

import config.AppConfig
import config.SettingSharedPreferences
import db.initDatabase
import di.getModules
import kotlin.test.Test
import kotlin.test.assertTrue
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import repository.HttpRepository
import ui.login.LoginOAuth2ViewModel

class StartTest {
    @Test
    fun `main's set-up gives the sign-in screen its view model and creates the tables`() {
        SettingSharedPreferences.loadForHost(AppConfig.getHost())
        val koin = startKoin { modules(getModules()) }.koin
        try {
            // get throws when a definition or one of its dependencies is missing.
            koin.get<HttpRepository>()
            koin.get<LoginOAuth2ViewModel>()
            initDatabase()
            // Names may come back qualified by schema, so only the last part is kept, lowercased.
            val tables = transaction { SchemaUtils.listTables().map { it.substringAfterLast('.').lowercase() } }
            assertTrue(tables.containsAll(listOf("user", "agentschedule", "message", "refinement")), "$tables")
        } finally {
            // Koin's global context allows one start at a time, so it is stopped even after a
            // failure.
            stopKoin()
        }
    }
}
