/*
 * Runs an execution request for an agent: it finds the agent and the current user, builds the
 * agent's folder and entry file name, and hands them to a2aManager.
 */
package ui.helper

import utils.FileUtil

internal suspend fun HomeHelper.onExecutionRequest(agentId: Int, requestId: String) {
    // An unknown agent id or a missing user ends the request silently.
    val agent = getAgents().find { it.id == agentId } ?: return
    val user = getCurrentUser() ?: return
    // For example, user 7 and agent 3 give the folder name 7_agent_3.
    val agentFolder = FileUtil.getAppFile("${user.id}_agent_$agentId")
    val schedule = agent.agentSchedule
    // A null schedule, null name or empty name all fall back to agent.py.
    val fileName = schedule?.fileName?.ifEmpty { null } ?: "agent.py"
    a2aManager.execute(
        agentId = agentId,
        requestId = requestId,
        user = user,
        agentFolder = agentFolder,
        fileName = fileName
    )
}
