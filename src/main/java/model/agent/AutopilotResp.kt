/*
 * Response body that carries only the task id of an autopilot run.
 */
package model.agent

data class AutopilotResp(
    val task_id: Int,
)
