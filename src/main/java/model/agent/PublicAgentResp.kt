/*
 * Wraps a single agent in a one-field container named public_agent.
 */
package model.agent

data class PublicAgentResp(
    val public_agent: PublicAgent
)
