/*
 * Refreshes an agent's detail and runtime through the agent detail manager, then syncs the
 * schedule artifacts and environment. Each callback launches a coroutine that holds the manager's
 * mutex and writes into the shared HomeHelper.agents list, finding the entry by id. When the id is
 * not listed, it writes to the passed agent instead. A detail update replaces the list entry with
 * a new Agent built from merged fields, while a runtime update changes the existing entry in
 * place.
 */
package ui.helper.managers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import model.agent.Agent
import model.agent.AgentDetail
import model.agent.AgentRuntime
import ui.helper.HomeHelper

internal suspend fun refreshAgentDetailAndRuntime(
    scope: CoroutineScope,
    manager: AgentOperationManager,
    agent: Agent,
    token: String,
    id: Int,
) {
    manager.agentDetailManager.refreshAgentDetailAndRuntime(
        agent = agent,
        token = token,
        onDetail = { agentDetail ->
            updateAgentDetail(scope, manager, agent, id, agentDetail)
        },
        onRuntime = { agentRuntime ->
            updateAgentRuntime(scope, manager, agent, id, agentRuntime)
        },
    )

    // The callbacks only launch coroutines, so their writes may not have landed by the time these
    // syncs run.
    AgentDetailManager.syncScheduleArtifacts(agent)
    manager.agentDetailManager.syncScheduleEnv(agent)
}

internal fun updateAgentDetail(
    scope: CoroutineScope,
    manager: AgentOperationManager,
    agent: Agent,
    id: Int,
    agentDetail: AgentDetail?,
) {
    scope.launch {
        manager.mutex.withLock {
            val index = HomeHelper.agents.indexOfFirst { it.id == id }
            if (index >= 0) {
                // A null detail leaves the listed agent untouched, whereas an unlisted agent gets
                // null assigned at the else branch.
                agentDetail?.let {
                    val oldAgent = HomeHelper.agents[index]
                    // Empty strings from the detail keep the old values. The new instance puts a
                    // different object in the list slot.
                    val newAgent = Agent(
                        id = oldAgent.id,
                        name = it.name.ifEmpty { oldAgent.name },
                        goal = it.goal.ifEmpty { oldAgent.goal },
                        chatbot_channel_id = it.chatbot_channel_id.ifEmpty { oldAgent.chatbot_channel_id },
                    )
                    // Schedule, runtime and refines are not constructor arguments and would be
                    // lost unless copied over here.
                    newAgent.agentSchedule = oldAgent.agentSchedule
                    newAgent.agentRuntime = oldAgent.agentRuntime
                    newAgent.agentDetail = it
                    newAgent.agentRefines.addAll(oldAgent.agentRefines)
                    HomeHelper.agents[index] = newAgent
                }
            } else  {
                agent.agentDetail = agentDetail
            }
        }
    }
}

internal fun updateAgentRuntime(
    scope: CoroutineScope,
    manager: AgentOperationManager,
    agent: Agent,
    id: Int,
    agentRuntime: AgentRuntime?,
) {
    scope.launch {
        manager.mutex.withLock {
            val index = HomeHelper.agents.indexOfFirst { it.id == id }
            if (index >= 0) {
                HomeHelper.agents[index].agentRuntime = agentRuntime
            } else {
                agent.agentRuntime = agentRuntime
            }
        }
    }
}
