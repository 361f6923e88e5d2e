/*
 * Moves a stored execution task to CONFIRMED and asks the server to start it under the task's
 * process id. On success it launches the agent's script from a per-user, per-agent working
 * directory. On failure it only logs the error code and message.
 */
package ui.helper.managers

import java.io.File
import model.agent.Agent
import model.agent.ExecutionStartedReq
import model.user.User
import ui.helper.HomeHelper
import utils.FileUtil

internal suspend fun A2AExecutionManager.handleExecutionConfirmed(
    requestId: String,
    user: User,
    agentId: Int
) {
    val task = getExecutionTask(requestId) ?: return
    
    updateExecutionState(requestId, A2AExecutionManager.ExecutionState.CONFIRMED)
    
    httpRepository.startExecution(
        user.access_token,
        agentId,
        requestId,
        ExecutionStartedReq(task.processId),
        {
            // Inside this lambda, this is the manager receiver; it is passed on because the
            // private helper has no receiver of its own.
            launchAgent(user, agentId, this, requestId, task, it)
        },
        { code, message ->
            logStartFailure(code, message)
        }
    )
}

private fun launchAgent(user: User, agentId: Int, manager: A2AExecutionManager, requestId: String, task: A2AExecutionManager.ExecutionTask, result: Any?) {
    // Nothing is launched when the agent id is missing from the agents HomeHelper holds.
    val agent: Agent = HomeHelper.getAgents().find { it.id == agentId } ?: return
    // For example, user 7 and agent 3 give the directory name 7_agent_3.
    val dirName = "${user.id}_agent_$agentId"
    val workingDir: File = FileUtil.getAppFile(dirName)
    // Fall back to the default script when no file name is scheduled
    val fileName = agent.agentSchedule?.fileName?.takeIf { it.isNotEmpty() } ?: "agent.py"
    manager.startAgentProcess(agentId, requestId, task, user, workingDir, fileName)
}

private fun logStartFailure(code: Int, message: String) {
    println("A2AExecutionManager: Failed to start execution: $code - $message")
}
