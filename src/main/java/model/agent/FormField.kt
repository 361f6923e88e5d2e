/*
 * Describes one form field by id, name, type string and a loose attribute map. Computed properties
 * derive display hints from these: they compare the type against TaskTextType names, and they pull
 * placeholder, value and options out of attributes, giving null when the map or key is absent.
 */
package model.agent

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference

data class FormField(
    val id: String,
    val name: String,
    val type: String,
    val attributes: Map<String, Any>?
) {

    val isHidden: Boolean
        get() = TaskTextType.Hidden.typeName == type

    /**
     * A Textarea type yields 5 lines; any other type, including Hidden, yields 1.
     */
    val maxLine: Int
        get() = if (type == TaskTextType.Textarea.typeName) 5 else 1

    val isTask: Boolean
        get() = "task" == id

    val placeHolder: String?
        get() = attributes?.get("placeholder")?.toString()

    val value: String?
        get() = attributes?.get("value")?.toString()

    // Options may arrive as a list, an array, or a JSON string; a non-JSON string becomes a single option.
    val options: List<String>?
        get() {
            val attrs = attributes ?: return null
            val raw = attrs["options"] ?: return null
            // Null List or Array elements are dropped, and the rest are stringified with toString.
            return when (raw) {
                is List<*> -> raw.mapNotNull { it?.toString() }
                is Array<*> -> raw.mapNotNull { it?.toString() }
                is String -> {
                    try {
                        JSON.parseObject(raw, object : TypeReference<List<String>>() {})
                    } catch (e: Exception) {
                        listOf(raw)
                    }
                }
                else -> null
            }
        }
}
