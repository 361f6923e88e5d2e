/*
 * Marks a known execution request as STARTED and logs it; unknown request ids return without any
 * change.
 */
package ui.helper.managers

internal suspend fun A2AExecutionManager.handleExecutionStarted(requestId: String) {
    val task = getExecutionTask(requestId) ?: return
    
    updateExecutionState(requestId, A2AExecutionManager.ExecutionState.STARTED)
    
    println("A2AExecutionManager: Execution started confirmed for request $requestId")
}
