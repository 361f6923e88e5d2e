/*
 * Pairs one category with the list of public agents under it.
 */
package model.agent

data class CategoryData(
    val category: Category,
    val public_agents: List<PublicAgent>,
)
