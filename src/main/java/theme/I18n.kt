/*
 * Holds the UI translations as a key-to-text map in Compose state and looks strings up by key. On
 * first access the object reads the saved language code, defaulting to en_US, and loads its JSON
 * resource. Calling loadProperties later swaps the map, and composables that read it through
 * translate recompose with the new text.
 */
package theme

import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import config.SettingSharedPreferences
import java.io.InputStreamReader

object I18n {
    /** The loaded translations, as the screens reach them. */
    val instance get() = this

    // 当前的翻译数据
    private val translations = mutableStateOf<Map<String, String>>(emptyMap())

    private fun getTranslations(): Map<String, String> {
        return translations.value
    }

    // 支持的语言名称
    private val languageNames = listOf("English", "Chinese", "Japanese", "Korean", "Vietnamese", "Spanish", "German", "Hindi", "Indonesian", "Russian", "Arabic")

    init {
        val currentLanguage = SettingSharedPreferences.getSetting("sp_language", "en_US")
        loadProperties(currentLanguage)
    }

    // 加载语言 JSON 文件
    fun loadProperties(language: String) {
        // A code such as zh_CN becomes /i18n/zh_CN.json, resolved from the classpath root.
        val fileName = "/i18n/${language}.json"
        try {
            val resourceStream = I18n::class.java.getResourceAsStream(fileName)
            translations.value = if (resourceStream != null) {
                val type = I18nPropertiesTypeToken().type
                InputStreamReader(resourceStream, "UTF-8").use { Gson().fromJson<Map<String, String>>(it, type) } ?: emptyMap()
            } else {
                // A missing resource empties the map, so every lookup then returns an empty
                // string.
                emptyMap()
            }
        } catch (e: Exception) {
            // On a read or parse error the assignment is skipped, so the previous translations
            // stay in place.
            println("Failed to load resource: $fileName")
        }
    }

    // 读取翻译
    fun translate(key: String): String {
        return getTranslations()[key] ?: ""
    }

    // 获取语言名称
    @JvmStatic
    fun getLanguageNames(): List<String> = languageNames

    @JvmStatic
    fun getCurrentLanguageName():String {
        val currentLanguage = SettingSharedPreferences.getSetting("sp_language", "en_US")

        // Unknown codes fall back to English.
        return when (currentLanguage) {
            "en_US" -> "English"
            "zh_CN" -> "Chinese"
            "ja" -> "Japanese"
            "ko" -> "Korean"
            "vi" -> "Vietnamese"
            "es" -> "Spanish"
            "de" -> "German"
            "hi" -> "Hindi"
            "id" -> "Indonesian"
            "ar" -> "Arabic"
            "ru" -> "Russian"
            else -> "English" // 默认返回英语
        }
    }

}
