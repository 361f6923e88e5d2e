/*
 * Manages agent operations: duplicating on the server, inserting an agent fetched by id, deleting
 * on the server, clearing an agent's local data, and refreshing one agent. Each public method
 * launches work on a fresh IO scope through launchEx. Every method that touches the list first
 * checks and sets the shared pendingOperations map under the mutex, does its work, then clears the
 * flag. The map is shared by insert, refresh and removal, so one running operation on an id blocks
 * the others on that id. Duplication flows into insertAgentToLocalList and then onDetailLoaded,
 * while deleteAgent flows into removeAgentFromLocalList on server success.
 */
package ui.helper.managers

import db.AgentScheduleDbHelper
import db.MessageDbHelper
import db.RefinementDbHelper
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import model.agent.Agent
import model.agent.AgentDetailResp
import model.agent.AgentDuplicateResp
import model.agent.AgentSchedule
import model.user.User
import repository.HttpRepository
import ui.helper.HomeHelper
import ui.helper.LoadingHelper
import utils.FileUtil
import utils.ProcessManager
import utils.ext.launchEx

/**
 * Duplicate and delete calls go through the constructor repository, while detail loading during
 * insertion goes through HomeHelper.repository.
 */
class AgentOperationManager(
    private val repository: HttpRepository
) {
    internal val agentDetailManager = AgentDetailManager(repository)
    
    // Synchronization mechanism: track pending operations
    private val pendingOperations = ConcurrentHashMap<Int, Boolean>() // agentId -> operation in progress
    /**
     * The lock makes each check-then-set sequence (containsKey, findAgent, put) atomic, which the
     * ConcurrentHashMap alone does not. It also guards changes to HomeHelper.agents made here.
     */
    internal val mutex = Mutex()
    
    /**
     * Duplicate agent operation
     */
    fun duplicateAgent(user: User, agent: Agent) {
        // The loading indicator is driven by setLoading. The error callback does nothing, so a
        // failed duplicate leaves the list unchanged.
        launchEx(
            scope = CoroutineScope(Dispatchers.IO),
            setLoading = ::setLoading,
            loading = {
                repository.duplicate(
                    user.access_token,
                    agentId = agent.id,
                    onSuccess = { resp ->
                        onDuplicated(it, user, resp)
                    },
                    onError = { _, _ -> }
                )
            }
        )
    }

    /**
     * Called when agent duplication completes
     */
    private fun onDuplicated(
        scope: CoroutineScope,
        user: User,
        resp: AgentDuplicateResp?
    ) {
        // When the response or its agent is null, nothing is inserted.
        val duplicated = resp?.agent ?: return
        // Uses the default no-op callbacks, so the insert result is not reported to
        // duplicateAgent's caller.
        insertAgentToLocalList(duplicated.id, user)
    }
    
    /**
     * Insert agent into local list
     * First calls API to get detailed information, then inserts into local list
     */
    fun insertAgentToLocalList(
        agentId: Int, 
        user: User,
        onSuccess: (Agent) -> Unit = { ignoreAgent(it) },
        onError: (Int, String) -> Unit = { code, message -> ignoreInsertError(code, message) }
    ) {
        // Ends one of three ways: it reports an agent already in the list, it fetches the detail
        // and hands off to onDetailLoaded, or it reports an error. Callbacks run on background
        // threads.
        launchEx(
            scope = CoroutineScope(Dispatchers.IO),
            loading = {
                mutex.withLock {
                    // If an insert, refresh or removal is already running for this id, it makes no
                    // second request. When the agent is not yet in the list, neither callback
                    // fires.
                    if (pendingOperations.containsKey(agentId)) {
                        println("AgentOperationManager: Agent $agentId is already being processed, skipping duplicate request")
                        val existingAgent = findAgent(agentId)
                        if (existingAgent != null) {
                            onSuccess(existingAgent)
                        }
                        return@launchEx
                    }
                    
                    // An agent already in the list is reported as success without a network call.
                    val existingAgent = findAgent(agentId)
                    if (existingAgent != null) {
                        println("AgentOperationManager: Agent $agentId already exists in list, skipping insertion")
                        onSuccess(existingAgent)
                        return@launchEx
                    }
                    // Setting the flag while still holding the lock makes a second call for the
                    // same id, made before the detail arrives, take the branch above.
                    pendingOperations[agentId] = true
                }
                try {
                    // After this point the flag is cleared by onDetailLoaded, by the error
                    // callback, or by the catch block if the call itself throws.
                    HomeHelper.repository.getAgentDetail(
                        user.access_token,
                        agentId = agentId,
                        onSuccess = { resp ->
                            onDetailLoaded(agentId, user, onSuccess, resp)
                        },
                        onError = { code, message ->
                            CoroutineScope(Dispatchers.IO).launch {
                                // withLock suspends, so the removal runs in its own coroutine.
                                // onError below may be called before the flag is actually cleared.
                                mutex.withLock {
                                    pendingOperations.remove(agentId)
                                }
                            }
                            onError(code, message)
                        }
                    )
                } catch (e: Exception) {
                    // Clearing the flag here lets a later insert of the same id retry.
                    mutex.withLock {
                        pendingOperations.remove(agentId)
                    }
                    println("AgentOperationManager: Error inserting agent $agentId: ${e.message}")
                    e.printStackTrace()
                    onError(-1, e.message ?: "Unknown error")
                }
            }
        )
    }

    /**
     * Runs in a new IO coroutine because it locks the mutex and is called from a non-suspending
     * callback.
     */
    private fun onDetailLoaded(
        agentId: Int,
        user: User,
        onSuccess: (Agent) -> Unit,
        resp: AgentDetailResp?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // With no detail, the flag is cleared and neither callback fires.
            val agentDetail = resp?.agent ?: run {
                mutex.withLock { pendingOperations.remove(agentId) }
                return@launch
            }
            // Checks again under the lock, because another path may have added the agent while the
            // detail was being fetched.
            val (alreadyExists, finalAgent) = mutex.withLock {
                val existingAgent = findAgent(agentId)
                if (existingAgent != null) {
                    println("AgentOperationManager: Agent $agentId was added during API call, skipping duplicate insertion")
                    pendingOperations.remove(agentId)
                    true to existingAgent
                } else {
                    // Only these four fields come from the detail. The full detail object is
                    // attached separately below.
                    val agent = Agent(
                        id = agentDetail.id,
                        name = agentDetail.name,
                        goal = agentDetail.goal,
                        chatbot_channel_id = agentDetail.chatbot_channel_id
                    )
                    agent.agentDetail = agentDetail
                    // A fresh schedule for this user and agent is saved to the database before the
                    // agent becomes visible in the list.
                    val schedule = AgentSchedule(user.id, agentDetail.id, "agent.py", 0L, 0L, 0)
                    AgentScheduleDbHelper.save(schedule)
                    agent.agentSchedule = schedule
                    val agentsList = HomeHelper.agents
                    // Keeps at most one entry per id. The new agent is then placed at index 0, so
                    // it becomes the first in the list.
                    val existingIndex = agentsList.indexOfFirst { it.id == agent.id }
                    if (existingIndex >= 0) {
                        agentsList.removeAt(existingIndex)
                    }
                    agentsList.add(0, agent)
                    GlobalWebSocketManager.registerAgentsMappingOnly(listOf(agent))
                    // Clearing the flag inside the same lock as the insertion leaves no moment
                    // when the agent is neither pending nor listed.
                    pendingOperations.remove(agentId)
                    false to agent
                }
            }

            // In the concurrent-add case, the caller gets the existing agent and no switch or
            // scroll happens.
            if (alreadyExists) {
                onSuccess(finalAgent)
                return@launch
            }

            // Selects the new agent. On a successful switch it dispatches a detail-and-runtime
            // refresh, then scrolls to the start, where the agent was inserted.
            HomeHelper.switchToAgent(
                agentId = finalAgent.id,
                onSuccess = { switchedAgent, _ ->
                    HomeHelper.dispatch(HomeHelper.UiAction.RefreshAgentDetailAndRuntime(switchedAgent))
                }
            )
            HomeHelper.sendEvent(HomeHelper.ViewEvent.ScrollToBegin)
            onSuccess(finalAgent)
        }
    }
    
    /**
     * Delete agent operation
     * Deletes agent from server and removes from local list
     */
    fun deleteAgent(
        token: String,
        agentId: Int,
        userId: Int,
        onSuccess: () -> Unit = { ignoreDeleteCompletion() },
        onError: (Int, String) -> Unit = { code, message -> ignoreDeleteError(code, message) }
    ) {
        // The server delete comes first. Local cleanup starts only on server success, with default
        // callbacks, so its own outcome is not passed to this method's onSuccess or onError.
        launchEx(
            scope = CoroutineScope(Dispatchers.IO),
            setLoading = ::setDeleteLoading,
            loading = {
                repository.delete(
                    token,
                    agentId = agentId,
                    onSuccess = {
                        removeAgentFromLocalList(agentId, userId)
                        onSuccess()
                    },
                    onError = { code, message -> onError(code, message) }
                )
            }
        )
    }

    /**
     * Agent detail/runtime refresh
     */
    fun refreshAgentDetailAndRuntime(
        agentId: Int,
        token: String,
        onSuccess: () -> Unit = { ignoreRefreshCompletion() },
        onError: (Int, String) -> Unit = { code, message -> ignoreRefreshError(code, message) }
    ) {
        // Does nothing if another operation is pending for the id or if the agent is not in the
        // list. Neither callback fires in those cases.
        launchEx(
            scope = CoroutineScope(Dispatchers.IO),
            loading = {
                mutex.withLock {
                    if (pendingOperations.containsKey(agentId)) {
                        println("AgentOperationManager: Agent $agentId is already being refreshed, skipping duplicate request")
                        return@launchEx
                    }

                    val agent = findAgent(agentId)
                    if (agent == null) {
                        println("AgentOperationManager: Agent $agentId not found, skipping refresh")
                        return@launchEx
                    }

                    pendingOperations[agentId] = true
                }
                try {
                    // Looks up the agent again under the lock. If it is gone, the flag is cleared
                    // and the method returns without calling either callback.
                    val agentToRefresh = mutex.withLock {
                        findAgent(agentId) ?: run {
                            pendingOperations.remove(agentId)
                            return@launchEx
                        }
                    }

                    // The refresh runs as a separate child coroutine. The flag is cleared without
                    // waiting for it; onSuccess is called once it is done, so it sees the detail and
                    // runtime.
                    val refresh = it.launch {
                        // Here `this` is the child coroutine's scope, and `it` is the scope handed
                        // to the loading block.
                        refreshAgentDetailAndRuntime(this, this@AgentOperationManager, agentToRefresh, token, agentId)
                    }

                    mutex.withLock {
                        pendingOperations.remove(agentId)
                    }

                    refresh.join()
                    onSuccess()
                } catch (e: Exception) {
                    // An exception from the child or from join lands here. The flag is cleared and
                    // the error is reported with code -1.
                    mutex.withLock {
                        pendingOperations.remove(agentId)
                    }
                    println("AgentOperationManager: Error refreshing agent $agentId: ${e.message}")
                    e.printStackTrace()
                    onError(-1, e.message ?: "Unknown error")
                }
            }
        )
    }

    /**
     * Linear search by id returning the first match or null. Callers in this class hold the mutex
     * when they use it.
     */
    private fun findAgent(agentId: Int) = HomeHelper.agents.find { it.id == agentId }

    /**
     * Both loading helpers ignore the scope and dispatch the same action. Their shape matches
     * launchEx's setLoading parameter.
     */
    private fun setLoading(scope: CoroutineScope, loading: Boolean) {
        LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(loading))
    }

    private fun setDeleteLoading(scope: CoroutineScope, loading: Boolean) {
        LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(loading))
    }

    /**
     * These no-op functions serve as default callbacks, so callers may omit onSuccess or onError.
     */
    private fun ignoreAgent(agent: Agent) = Unit

    private fun ignoreInsertError(code: Int, message: String) = Unit

    private fun ignoreDeleteCompletion() = Unit

    private fun ignoreDeleteError(code: Int, message: String) = Unit

    private fun ignoreRemoveCompletion() = Unit

    private fun ignoreRefreshCompletion() = Unit

    private fun ignoreRemoveError(code: Int, message: String) = Unit

    private fun ignoreRefreshError(code: Int, message: String) = Unit
    
    /**
     * Remove a deleted agent from the local list
     */
    fun removeAgentFromLocalList(
        agentId: Int, 
        userId: Int,
        onSuccess: () -> Unit = { ignoreRemoveCompletion() },
        onError: (Int, String) -> Unit = { code, message -> ignoreRemoveError(code, message) }
    ) {
        // Marks the id pending, then under the lock stops its process, clears the stored data and
        // removes it from the list. Afterwards it selects the next agent or resets the view.
        launchEx(
            scope = CoroutineScope(Dispatchers.IO),
            loading = {
                mutex.withLock {
                    if (pendingOperations.containsKey(agentId)) {
                        println("AgentOperationManager: Agent $agentId is already being deleted, skipping duplicate request")
                        return@launchEx
                    }
                    
                    val existingAgent = findAgent(agentId)
                    if (existingAgent == null) {
                        println("AgentOperationManager: Agent $agentId already deleted, skipping deletion")
                        return@launchEx
                    }
                    
                    pendingOperations[agentId] = true
                }
                try {
                    // All cleanup runs while the lock is held, so no insert or refresh of this id
                    // can interleave with it.
                    val shouldUpdateUI = mutex.withLock {
                        val finalAgent = findAgent(agentId)
                        if (finalAgent == null) {
                            println("AgentOperationManager: Agent $agentId was deleted during deletion process, skipping")
                            pendingOperations.remove(agentId)
                            return@launchEx
                        }
                        
                        // The process is looked up by the id as a string, and only a live one is
                        // stopped.
                        if (ProcessManager.isProcessAlive(agentId.toString())) {
                            ProcessManager.stopProcess(agentId.toString())
                        }
                        
                        // Each cleanup step has its own runCatching, so a failure in one neither
                        // skips the others nor reaches the catch block. Schedules and files are
                        // removed only for a positive userId. For user 7 and agent 42, the
                        // directory name is "7_agent_42".
                        runCatching {
                            if (userId > 0) {
                                AgentScheduleDbHelper.deleteByUserAndAgent(userId, agentId)
                                val agentUUID = "${userId}_agent_${agentId}"
                                val agentDir = FileUtil.getAppFile(agentUUID)
                                FileUtil.deleteRecursively(agentDir)
                            }
                        }
                        
                        runCatching {
                            MessageDbHelper.deleteByAgentId(agentId)
                        }
                        
                        runCatching {
                            RefinementDbHelper.deleteByAgentId(agentId)
                        }
                        
                        // The flag is cleared on both branches, and the Boolean result decides
                        // whether the UI is updated.
                        val agentsList = HomeHelper.agents
                        val index = agentsList.indexOfFirst { it.id == agentId }
                        if (index >= 0) {
                            agentsList.removeAt(index)
                            pendingOperations.remove(agentId)
                            true
                        } else {
                            println("AgentOperationManager: Agent $agentId was removed during deletion process, skipping UI update")
                            pendingOperations.remove(agentId)
                            false
                        }
                    }
                    
                    // If the agent vanished from the list, nothing further happens and onSuccess
                    // is not called.
                    if (!shouldUpdateUI) {
                        return@launchEx
                    }
                    
                    // The new first agent becomes the selection. With an empty list, the view is
                    // reset on the Main dispatcher instead.
                    val nextAgent = HomeHelper.agents.firstOrNull()
                    if (nextAgent != null) {
                        HomeHelper.switchToAgent(
                            agentId = nextAgent.id,
                            onSuccess = { switchedAgent, _ ->
                                HomeHelper.dispatch(HomeHelper.UiAction.RefreshAgentDetailAndRuntime(switchedAgent))
                            }
                        )
                        HomeHelper.sendEvent(HomeHelper.ViewEvent.ScrollToBegin)
                    } else {
                        withContext(Dispatchers.Main) {
                            resetViewState()
                        }
                    }
                    // Reached only after a successful removal, and called before the switch
                    // callback has necessarily run.
                    onSuccess()
                    
                } catch (e: Exception) {
                    // Clearing the flag lets a later removal of the same id run again.
                    mutex.withLock {
                        pendingOperations.remove(agentId)
                    }
                    println("AgentOperationManager: Error deleting agent $agentId: ${e.message}")
                    e.printStackTrace()
                    onError(-1, e.message ?: "Unknown error")
                }
            }
        )
    }
}
