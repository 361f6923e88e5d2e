/*
 * Pairs a message, status and creation time with an agent id; id defaults to 0.
 */
package model.agent

data class Refinement(
    val id: Int = 0,
    val agentId: Int,
    val message: String,
    val status: Int,
    val createdAt: Long
)
