/*
 * Wraps one AgentRuntime value as data, which may be null.
 */
package model.agent

data class ExecutionInfoResp(val data: AgentRuntime?)
