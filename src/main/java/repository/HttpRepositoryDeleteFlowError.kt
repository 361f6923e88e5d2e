/*
 * invoke prints the message and stack trace, then throws cause; it emits nothing to the collector,
 * so the flow ends in that error.
 */
package repository

import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse

class HttpRepositoryDeleteFlowError {
    suspend fun invoke(
        collector: FlowCollector<ApiResponse<Any>>,
        cause: Throwable
    ) {
        // Rethrowing after logging keeps the failure visible to downstream collectors.
        println("HttpUtils: HTTP POST Flow Error: ${cause.message}")
        cause.printStackTrace()
        throw cause
    }
}
