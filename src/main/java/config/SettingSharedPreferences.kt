/*
 * Keeps app settings in a Properties map backed by app_settings.properties, in a per-OS directory
 * chosen by host. loadForHost must run first: it sets the file and merges any saved entries, and
 * until then saveSetting only changes memory. Each save rewrites the whole file from the in-memory
 * map.
 */
package config

import java.io.File
import java.util.Locale
import java.util.Properties

object SettingSharedPreferences {
    /** The app's one settings store, as the screens reach it. */
    val instance get() = this

    private var file: File? = null
    private val properties = Properties()

    fun loadForHost(host: AppConfig.Host) {
        val dir = getSettingsDirectory(host)
        file = File(dir, "app_settings.properties")

        // Properties are not cleared first, so a second call merges the new host's file over
        // entries already loaded.
        if (file!!.exists()) {
            file!!.inputStream().use { properties.load(it) }
        }
    }

    private fun getSettingsDirectory(host: AppConfig.Host?): File {
        val osName = System.getProperty("os.name").lowercase(Locale.ROOT)
        // A null host falls back to the PRO directory name.
        val appName = host?.settingsDirName ?: AppConfig.Host.PRO.settingsDirName
        val dir =
            if (osName.contains("win")) {
                File(System.getenv("APPDATA"), appName)
            } else if (osName.contains("mac")) {
                File(System.getProperty("user.home"), "Library/Application Support/$appName")
            } else {
                File(System.getProperty("user.home"), ".$appName")
            }

        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun saveSetting(key: String, value: String) {
        properties.setProperty(key, value)
        file?.let {
            it.outputStream().use { output ->
                properties.store(output, null)
            }
        }
    }

    fun getSetting(key: String, defaultValue: String = ""): String {
        return properties.getProperty(key, defaultValue)
    }
}
