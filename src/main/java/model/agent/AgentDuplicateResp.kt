package model.agent

/**
 * The copy the server made; only its id is read.
 */
data class AgentDuplicateResp(
    val agent: SaveAgent? = null,
)
