/*
 * Wraps one required AgentRuntime, nesting it under a runtime field.
 */
package model.agent

data class AgentRuntimeData(
    val runtime: AgentRuntime,
)
