/*
 * Wraps a required, non-null list of Agent values as one response object.
 */
package model.agent

data class AgentResp(
    val agents: List<Agent>,
)
