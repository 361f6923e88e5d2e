/*
 * The message goes to standard output and the stack trace to standard error; this never returns
 * normally.
 */
package repository

/**
 * Logs, then rethrows, so the flow still ends with the original error.
 */
internal fun logConfigAgentA2AFlowError(error: Throwable) {
  println("HttpUtils: HTTP POST Flow Error: ${error.message}")
  error.printStackTrace()
  throw error
}
