/*
 * Holds an agent's fixed identity plus Compose-observable slots for its schedule, detail, runtime
 * and refinements, and derives its display status from the schedule. The status text and the
 * running and enabled flags all read localStatus, so assigning a new agentSchedule updates them on
 * recomposition.
 */
package model.agent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import theme.I18n

data class Agent(
    val id: Int,
    val name: String,
    val goal: String,
    val chatbot_channel_id: String,

)  {
    var agentSchedule by mutableStateOf<AgentSchedule?>(null) // 代理scheduler
    var agentDetail by mutableStateOf<AgentDetail?>(null) // 代理详情
    var agentRuntime by mutableStateOf<AgentRuntime?>(null) // 代理运行时
    val agentRefines: SnapshotStateList<Refinement> = mutableStateListOf()

    /**
     * With no schedule loaded the status falls back to 0, which shows as draft.
     */
    val localStatus: Int
        get() = agentSchedule?.status ?: 0

    val statusText: String
        get() = when (localStatus) {
            0 -> I18n.instance.translate("draft")
            1 -> I18n.instance.translate("ready")
            2 -> I18n.instance.translate("building")
            3 -> I18n.instance.translate("running")
            4 -> I18n.instance.translate("build-failed")
            5 -> I18n.instance.translate("cloning")
            else -> I18n.instance.translate("unKnown")
        }

    val isRunning: Boolean
        get() = localStatus == 3

    /**
     * Enabled covers ready (1) and running (3), so building, cloning or failed agents are not
     * enabled.
     */
    val isEnable: Boolean
        get() = localStatus == 1 || localStatus == 3
}
