/*
 * Wraps one AgentDetail under agent, which has no default and must be supplied.
 */
package model.agent

data class AgentDetailResp(
    val agent: AgentDetail
)
