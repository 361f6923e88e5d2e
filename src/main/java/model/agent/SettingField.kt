/*
 * Describes one settings form field: its derived properties compare type against the TaskTextType
 * names and pull placeholder, value and options out of the loosely typed attributes map.
 */
package model.agent

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference

data class SettingField(
    val id: String,
    val name: String,
    val type: String,
    val attributes: Map<String, Any>?
){
    val isHidden: Boolean
        get() = type == TaskTextType.Hidden.typeName

    /**
     * Textarea fields get five lines; every other type gets one.
     */
    val maxLine: Int
        get() = if (type == TaskTextType.Textarea.typeName) 5 else 1

    val placeHolder: String?
        get() = attributes?.get("placeholder")?.toString()

    val value: String?
        get() = attributes?.get("value")?.toString()

    val options: List<String>?
        get() {
            // If attributes or the options key is missing, the result is null, and so is any value
            // that is not a list, array or string.
            val raw = attributes?.get("options") ?: return null
            return when (raw) {
                is List<*> -> raw.mapNotNull { it?.toString() }
                is Array<*> -> raw.mapNotNull { it?.toString() }
                is String -> {
                    try {
                        // A string is parsed as a JSON list of strings; if parsing throws, the raw
                        // string becomes the only option.
                        JSON.parseObject(raw, object : TypeReference<List<String>>() {})
                    } catch (_: Exception) {
                        // Fallback: single string option
                        listOf(raw)
                    }
                }
                else -> null
            }
        }
}
