/*
 * Logs a flow error's message and stack trace, then rethrows it.
 */
package repository

class HttpRepositoryRegistryChainIdFlowError {
    suspend operator fun invoke(error: Throwable) {
        println("HttpUtils: HTTP POST Flow Error: ${error.message}")
        error.printStackTrace()
        throw error
    }
}
