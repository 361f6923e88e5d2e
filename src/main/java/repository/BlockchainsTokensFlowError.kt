/*
 * Logs a flow failure's message and stack trace, then rethrows the same cause, so errors are
 * reported but never swallowed.
 */
package repository

import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.BlockchainTokenResp

/**
 * ## 错误处理
 *
 * 记录 Flow 错误
 *
 * @param  cause 异常
 */
private suspend fun FlowCollector<ApiResponse<BlockchainTokenResp>>.blockchainsTokensFlowError(cause: Throwable) {
    println("HttpUtils: HTTP GET Flow Error: ${cause.message}")
    cause.printStackTrace()
    throw cause
}
