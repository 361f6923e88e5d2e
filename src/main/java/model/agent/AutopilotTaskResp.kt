/*
 * Task result carrying a status code, the goal text and a possibly null task list.
 */
package model.agent

data class AutopilotTaskResp(
    val status: Int,
    val goal: String,
    val tasks: List<Task>?,
)
