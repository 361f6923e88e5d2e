/*
 * Resolves the server root once and derives every URL from it; Host is read from saved settings
 * when AppConfig initializes and picks only the local folder and database names.
 */
package config

/**
 * The platform server the app talks to. Its root comes from the `app.server` system property or
 * the APP_SERVER environment variable (README points it at the stand-in server on this machine).
 */
object AppConfig {
    /**
     * The system property beats the environment variable, which beats the default; trimEnd drops
     * every trailing slash, so a root ending in two slashes loses both.
     */
    private val server =
        (System.getProperty("app.server") ?: System.getenv("APP_SERVER") ?: "http://localhost:8080").trimEnd('/')

    /**
     * Each host keeps its own settings folder (settingsDirName), data folder and database.
     */
    enum class Host(val settingsDirName: String, val appDirName: String, val dbFileName: String) {
        PRO("AgentDesktop", "AgentDesktop", "app.db"),
        DEV("AgentDesktopDev", "AgentDesktopDev", "app_dev.db");

        val url get() = "$server/"
        val baseUrl get() = server
        val apiUrl get() = "$server/api"
        val homeUrl get() = "$server/wallet"
        val marketUrl get() = "$server/market"
        // replaceFirst swaps only the leading http, so https becomes wss and http becomes ws.
        val address get() = server.replaceFirst("http", "ws") + "/ws"
    }

    /**
     * The host saved under `env` by the sign-in screen's hidden switch; PRO when none is saved.
     */
    var host: Host = Host.valueOf(CommonSharedPreferences.getSetting("env", Host.PRO.name))
        /**
         * Renaming the accessors to host keeps them from clashing on the JVM with the explicit
         * getHost and setHost below.
         */
        @JvmName("host") get
        @JvmName("host") set

    fun getHost(): Host = host

    fun setHost(value: Host) {
        host = value
    }
}
