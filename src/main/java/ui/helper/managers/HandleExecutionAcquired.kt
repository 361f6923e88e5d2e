/*
 * Marks a known execution request as ACQUIRED and logs it; request ids with no stored task are
 * ignored.
 */
package ui.helper.managers

internal suspend fun A2AExecutionManager.handleExecutionAcquired(requestId: String) {
    val task = getExecutionTask(requestId) ?: return
    
    updateExecutionState(requestId, A2AExecutionManager.ExecutionState.ACQUIRED)
    
    println("A2AExecutionManager: Execution acquired confirmed for request $requestId")
}
