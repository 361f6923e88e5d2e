/*
 * Keeps the theme mode string in Compose state, seeded from the saved theme_mode setting on first
 * access. isDarkTheme turns the mode into a boolean for AgenticsTheme, and getThemeLabel picks a
 * display label for it.
 */
package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import config.SettingSharedPreferences

// 主题管理类
object ThemeManager {
    /** The app's one theme manager, as the screens reach it. */
    val instance get() = this


    // 当前主题模式状态
    private val themeMode = mutableStateOf("System")

    init {
        val savedThemeMode = SettingSharedPreferences.getSetting("theme_mode")
        // An empty saved value falls back to System.
        setThemeMode(if(savedThemeMode.isNotEmpty()) savedThemeMode else "System")
    }

    // 获取当前主题模式
    fun getThemeMode() = themeMode.value

    // 设置主题模式
    fun setThemeMode(value: String) {
        // Only the in-memory state changes here; this method writes no setting.
        themeMode.value = value
    }

    // 判断当前是否为暗黑模式
    @Composable
    fun isDarkTheme(): Boolean {
        // Unrecognised modes render as light.
        return when (getThemeMode()) {
            "System" -> isSystemInDarkTheme()
            "Dark" -> true
            "Light" -> false
            else -> false
        }
    }

    // 根据主题模式获取本地化的主题文本
    fun getThemeLabel(themeModes: List<String>): String {
        // themeModes needs three entries ordered System, Light, Dark; for example Light returns
        // themeModes[1], and an unknown mode shows the third entry.
        return when (getThemeMode()) {
            "System" -> themeModes[0]
            "Light" -> themeModes[1]
            "Dark" -> themeModes[2]
            else -> themeModes[2]
        }
    }
}
