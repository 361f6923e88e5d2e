/*
 * Replaces an agent's refinements with the given list by clearing it and then adding; the result
 * comes from addAll, so an empty list yields false.
 */
package ui.helper

import kotlinx.coroutines.CoroutineScope
import model.agent.Agent
import model.agent.Refinement

internal class LocalRefineUpdater(
    private val agent: Agent,
    private val refinements: List<Refinement>
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        agent.agentRefines.clear()
        return agent.agentRefines.addAll(refinements)
    }
}
