/*
 * Pairs a runtime string, empty by default, with optional files, artifacts, env and secrets, which
 * default to null.
 */
package model.agent

data class AgentRuntime(
    val runtime: String = "",
    val files: Map<String, String>? = null,
    val artifacts: List<String>? = null,
    val env: Map<String, String>? = null,
    val secrets: Map<String, String>? = null,
)
