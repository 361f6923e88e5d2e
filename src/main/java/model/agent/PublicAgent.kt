/*
 * Holds one agent's descriptive data, field lists and Compose-observable form and settings maps,
 * and derives a status label and color from its status code.
 */
package model.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import theme.I18n

data class PublicAgent(
    val id: Int,
    var name: String = "",
    val icon: String? = null,
    val summary: String = "",
    val status: Int = 1,
    val setting_fields: List<SettingField> = mutableListOf(),
    val form_fields: List<FormField> = mutableListOf(),
    val description: String? = null,
    val guide_url: String? = null,
    val platform_supports: PlatformSupports? = null,
    var form_data: SnapshotStateMap<String, String>? = null,
    var settings: SnapshotStateMap<String, String>? = null
) {
    /**
     * Status 1 and 2 map to translated labels; any other value yields an empty string.
     */
    val statusText: String
        get() = when (status) {
            1 -> I18n.instance.translate("agent_text_agent_active")
            2 -> I18n.instance.translate("agent_text_agent_pause")
            else -> ""
        }

    /**
     * Only status 1 gets the first color; every other value, unknown codes included, gets the
     * second.
     */
    val statusColor: Color
        get() = if (status == 1) Color(0xFF1DB85B) else Color(0xFFF58718)
}
