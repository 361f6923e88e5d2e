package model.agent

/**
 * What a local run produced, as ExecutionFinishedReq reports an A2A run, without the nonce.
 */
data class AgentLocalExecuteReq(
    val exit_code: Int,
    val stdout: String = "",
    val stderr: String = "",
    val artifacts: Map<String, String> = emptyMap()
)
