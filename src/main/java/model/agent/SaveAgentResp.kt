/*
 * Response wrapper that holds exactly one SaveAgent record.
 */
package model.agent

data class SaveAgentResp(
    val agent: SaveAgent,
)
