/*
 * Stops the task's process if it is still alive, then cleans up the request's execution record
 * either way.
 */
package ui.helper.managers

import utils.ProcessManager

internal suspend fun A2AExecutionManager.releaseProcessAndContinue(task: A2AExecutionManager.ExecutionTask, requestId: String) {
    if (ProcessManager.isProcessAlive(task.processId)) {
        ProcessManager.stopProcess(task.processId)
    }
    
    cleanupExecution(requestId)
}
