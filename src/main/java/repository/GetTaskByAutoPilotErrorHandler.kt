/*
 * Logs a failed task fetch's message and stack trace, then rethrows it so the flow still fails.
 */
package repository

import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AutopilotTaskResp

suspend fun FlowCollector<ApiResponse<AutopilotTaskResp>>.handleTaskByAutoPilotError(error: Throwable) {
    println("HttpUtils: HTTP GET Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
