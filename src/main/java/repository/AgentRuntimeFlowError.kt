/*
 * Logs a flow error's message and stack trace, then rethrows it so the flow still fails.
 */
package repository

import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AgentRuntimeData

internal suspend fun FlowCollector<ApiResponse<AgentRuntimeData>>.logAgentRuntimeFlowError(
    error: Throwable
) {
    println("HttpUtils: HTTP GET Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
