/*
 * Finds a per-OS settings directory named for the PRO host and creates it if missing. On first
 * access to the object, it loads app_settings.properties into a shared Properties. Lookups fall
 * back to a default, and nothing here writes the file back.
 */
package config

import java.io.File
import java.util.Properties

object CommonSharedPreferences {
    val properties = Properties()
    val settingsFile: File

    init {
        val osName = System.getProperty("os.name").lowercase()
        val appName = AppConfig.Host.PRO.settingsDirName
        val dir =
            when {
                osName.contains("win") -> File(System.getenv("APPDATA"), appName)
                osName.contains("mac") -> File(System.getProperty("user.home"), "Library/Application Support/$appName")
                else -> File(System.getProperty("user.home"), ".$appName")
            }

        if (!dir.exists()) {
            dir.mkdirs()
        }

        settingsFile = File(dir, "app_settings.properties")
        if (settingsFile.exists()) {
            settingsFile.inputStream().use { properties.load(it) }
        }
    }

    /**
     * Missing keys, or no file at all, yield defaultValue.
     */
    fun getSetting(key: String, defaultValue: String): String {
        return properties.getProperty(key, defaultValue)
    }
}
