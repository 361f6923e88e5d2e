package repository

class HttpRepositoryRegistryChainIdExecutePost3 {
    /**
     * Logs the message and stack trace, then rethrows so the flow still fails.
     */
    suspend operator fun invoke(error: Throwable) {
        println("HttpUtils: HTTP POST Flow Error: ${error.message}")
        error.printStackTrace()
        throw error
    }
}
