package model.agent

/**
 * The id of one local run, which its finish call reports on.
 */
data class AgentLocalExecuteResp(
    val request_id: String = "",
)
