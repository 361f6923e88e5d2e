/*
 * Holds a nonce and exit code; stdout, stderr and artifacts default to empty.
 */
package model.agent

data class ExecutionFinishedReq(
    val nonce: String,
    val exit_code: Int,
    val stdout: String = "",
    val stderr: String = "",
    val artifacts: Map<String, String> = emptyMap()
)
