package repository

import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.SaveAgentResp

/**
 * Catch handler of the saveAgent POST: logs the error and rethrows it.
 */
fun saveAgentPostCatch(): suspend FlowCollector<ApiResponse<SaveAgentResp>>.(Throwable) -> Unit = { error ->
    println("HttpUtils: HTTP POST Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
