/*
 * Wraps a list of agents in a one-field container named public_agents.
 */
package model.agent

data class PublicAgentsResp(
    val public_agents: List<PublicAgent>
)
