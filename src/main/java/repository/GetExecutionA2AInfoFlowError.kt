/*
 * invoke never completes normally; the message goes to standard output and the stack trace to
 * standard error.
 */
package repository

class GetExecutionA2AInfoFlowError {
    /**
     * Logs the failure, then rethrows so collectors still receive the error.
     */
    suspend fun invoke(error: Throwable) {
        println("HttpUtils: HTTP POST Flow Error: ${error.message}")
        error.printStackTrace()
        throw error
    }
}
