/*
 * Request body that pairs a domain id and goal with context content.
 */
package model.agent

data class AutopilotReq(
    val domain_id: Int,
    val goal: String,
    val content: ContextData,
)
