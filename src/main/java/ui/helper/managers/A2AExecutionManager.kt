/*
 * Serves A2A calls through the platform's HTTP API in steps: execute fetches the call's env and
 * secrets, records a task under the request id, then acquires the call. Once confirmation arrives,
 * startAgentProcess runs the agent script and reports its exit code and output. Tasks live in a
 * concurrent map keyed by request id, and each holds one random nonce shared by every platform
 * request for that call. updateExecutionState and cleanupExecution change or drop a task.
 */
package ui.helper.managers

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import model.agent.ExecutionAcquiredReq
import model.agent.ExecutionFinishedReq
import model.agent.ExecutionInfoReq
import model.user.User
import repository.HttpRepository

/**
 * Runs an agent on this machine for another party's A2A call: the request is acquired, the
 * platform confirms it, the agent process runs and its result is reported as finished.
 */
class A2AExecutionManager(val httpRepository: HttpRepository) {

    enum class ExecutionState { ACQUIRED, CONFIRMED, STARTED }

    /**
     * One call being served. processId is also the nonce that ties the platform calls together.
     */
    data class ExecutionTask(
        val agentId: Int,
        val processId: String,
        val env: Map<String, String>,
        val secrets: Map<String, String>,
        val state: ExecutionState? = null,
    )

    /**
     * Request id -> task; a concurrent map because it is written from coroutines on the IO
     * dispatcher and read by callers on other threads.
     */
    private val tasks = ConcurrentHashMap<String, ExecutionTask>()
    /**
     * SupervisorJob: one failed launch cancels neither its siblings nor the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun getExecutionTask(requestId: String): ExecutionTask? = tasks[requestId]

    fun updateExecutionState(requestId: String, state: ExecutionState) {
        // computeIfPresent makes this a no-op for an unknown or cleaned-up request, so a late
        // state event cannot recreate a task.
        tasks.computeIfPresent(requestId) { _, task -> task.copy(state = state) }
    }

    fun cleanupExecution(requestId: String) {
        tasks.remove(requestId)
    }

    /**
     * Takes the request: fetches what the call runs with, then acquires it. The request id is the
     * one the platform announced.
     */
    suspend fun execute(agentId: Int, requestId: String, user: User, agentFolder: File, fileName: String) {
        // One nonce per execute call; the same value goes with the info and acquire requests and
        // is kept as the task's processId.
        val nonce = UUID.randomUUID().toString()
        httpRepository.getExecutionA2AInfo(user.access_token, agentId, requestId, ExecutionInfoReq(nonce), { runtime ->
            tasks[requestId] = ExecutionTask(agentId, nonce, runtime.env.orEmpty(), runtime.secrets.orEmpty())
            // Acquire runs in its own coroutine only after the task is stored, so getExecutionTask
            // already finds the task by the time acquire answers.
            scope.launch {
                httpRepository.acquireExecution(user.access_token, agentId, requestId, ExecutionAcquiredReq(nonce), {}) { code, message ->
                    println("A2AExecutionManager: Failed to acquire $requestId in $agentFolder/$fileName: $code - $message")
                    // A failed acquire drops the task, so later events for this request find
                    // nothing.
                    cleanupExecution(requestId)
                }
            }
        }) { code, message ->
            println("A2AExecutionManager: Failed to get execution $requestId: $code - $message")
        }
    }

    /**
     * Runs the agent once the platform confirmed the call, and reports its output as finished.
     */
    fun startAgentProcess(agentId: Int, requestId: String, task: ExecutionTask, user: User, workingDir: File, fileName: String) {
        scope.launch {
            AgentExecutionManager.executePythonScript(
                task.processId, task.env, task.secrets, emptyMap(), workingDir, fileName
            ) { exitCode, stdout, stderr ->
                scope.launch {
                    // The finish report carries the processId nonce with the script's exit code,
                    // stdout and stderr.
                    val req = ExecutionFinishedReq(task.processId, exitCode, stdout, stderr)
                    httpRepository.finishExecution(user.access_token, agentId, requestId, req, {}) { code, message ->
                        println("A2AExecutionManager: Failed to finish $requestId: $code - $message")
                    }
                    // Follows finishExecution in the same coroutine, so it runs only after that
                    // call returns.
                    releaseProcessAndContinue(task, requestId)
                }
            }
        }
    }
}
