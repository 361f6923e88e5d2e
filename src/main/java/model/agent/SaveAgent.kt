/*
 * Agent record with a numeric id, a name, an integer status and goal text.
 */
package model.agent

data class SaveAgent(
    val id: Int,
    val name: String,
    val status: Int,
    val goal: String,
)
