/*
 * Prints the error's message and stack trace; the Nothing return type lets a call stand where any
 * value is expected.
 */
package repository

import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AgentResp

/**
 * Always rethrows after logging, so the flow still fails with the same error.
 */
internal fun FlowCollector<ApiResponse<AgentResp>>.logAgentsFlowError(e: Throwable): Nothing {
    println("HttpUtils: HTTP GET Flow Error: ${e.message}")
    e.printStackTrace()
    throw e
}
