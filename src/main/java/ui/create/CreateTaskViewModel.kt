/*
 * Holds the state behind the agent editing screen and turns UI actions into state updates and HTTP
 * calls. sendEvent is the only entry point, and InitData must come first: it resets the whole
 * state and fixes the domain that a later save uses. The initial load and the save run through
 * launchEx, which drives the global loading indicator; search and task insertion use a plain
 * launch. Every repository failure goes to onFailure, which shows the message through HomeHelper.
 * Success callbacks either update state directly or fill a local variable that the coroutine reads
 * once the call is done.
 */
package ui.create

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.agent.AgentDetail
import model.agent.AgentReq
import model.agent.CategoryData
import model.agent.Domain
import model.agent.PublicAgent
import model.agent.RegistryChainIdReq
import model.agent.Task
import model.user.User
import repository.HttpRepository
import ui.base.BaseViewModel
import ui.base.IViewEvent
import ui.base.IViewState
import ui.helper.HomeHelper
import ui.helper.LoadingHelper
import ui.helper.notifyAgentNotFound
import ui.helper.notifyUserNotFound
import utils.ext.launchEx

/**
 * Screen 4 of Home: the goal, brain, registry chain and A2A settings of one agent (id 0 = a new
 * one) and its ordered task list, built from the public agents of its domain.
 */
class CreateTaskViewModel(private val repository: HttpRepository) :
    BaseViewModel<CreateTaskViewModel.ViewState, CreateTaskViewModel.ViewEvent>() {

    /**
     * An immutable snapshot that updateState replaces; each action copies it and changes only the
     * fields it owns.
     */
    data class ViewState(
        val detail: AgentDetail = AgentDetail(),
        val domainId: Int = 0,
        // The chain the platform holds for the agent; saving registers the chain only when it differs.
        val savedChainId: String = "",
        val categories: List<CategoryData> = emptyList(),
        val searchInput: String = "",
        val searchAgents: List<PublicAgent> = emptyList(),
        // One public agent per task, in task order; its form_data and settings become the Task's.
        val tasks: List<PublicAgent> = emptyList(),
    ) : IViewState

    sealed class ViewEvent : IViewEvent

    sealed class UiAction {
        data class InitData(val detail: AgentDetail, val domain: Domain) : UiAction()
        data class ToggleCategory(val category: String) : UiAction()
        data class Search(val keyword: String) : UiAction()
        data class AddTask(val agent: PublicAgent, val index: Int) : UiAction()
        data class MoveTasks(val tasks: List<PublicAgent>) : UiAction()
        data class DeleteTask(val agent: PublicAgent) : UiAction()
        data class UpdateDetail(val detail: AgentDetail) : UiAction()
        data object Save : UiAction()
    }

    /**
     * The latest search coroutine. search cancels it before starting another, so at most one
     * keyword request is waiting at a time.
     */
    private var searchJob: Job? = null

    override fun createInitialState(): ViewState {
        return ViewState()
    }

    fun sendEvent(action: UiAction) {
        when (action) {
            is UiAction.InitData -> initData(action)
            is UiAction.ToggleCategory -> updateState { state ->
                state.copy(categories = state.categories.map {
                    // Categories are matched by name, so every category with that name flips
                    // together, and a name that isn't present changes nothing.
                    if (it.category.name != action.category) it
                    else it.copy(category = it.category.copy(isExpanded = !it.category.isExpanded))
                })
            }
            is UiAction.Search -> search(action.keyword)
            is UiAction.AddTask -> addTask(action.agent, action.index)
            is UiAction.MoveTasks -> updateState { it.copy(tasks = action.tasks) }
            // By identity: the same public agent may stand in the list more than once.
            is UiAction.DeleteTask -> updateState { state -> state.copy(tasks = state.tasks.filterNot { it === action.agent }) }
            is UiAction.UpdateDetail -> updateState { it.copy(detail = action.detail) }
            UiAction.Save -> save()
        }
    }

    /**
     * Starts over with the given agent: the domain's public agents by category, and one row per
     * saved task with its public agent's detail, in the saved order.
     */
    private fun initData(action: UiAction.InitData) {
        // The agent's own domain wins; the passed domain is used only when the detail has none.
        val domainId = action.detail.domain?.id ?: action.domain.id
        // A fresh ViewState, not a copy, so categories, search results and tasks left from an
        // earlier agent are dropped before loading.
        updateState { ViewState(detail = action.detail, domainId = domainId, savedChainId = action.detail.registry_chain_id) }
        val user = HomeHelper.getCurrentUser() ?: return notifyUserNotFound(::onFailure)
        launchEx(scope = viewModelScope, setLoading = { _, loading -> setLoading(loading) }) {
            repository.getPublicAgentsByDomain(user.access_token, domainId, onSuccess = { resp ->
                updateState { it.copy(categories = resp.categories) }
            }, onError = ::onFailure)
            // Each saved task fetches its public agent's detail in turn, and a task whose agent
            // fails to load is dropped. For example, saved tasks for agents 3, 7 and 9, with 7
            // failing, give rows for 3 and 9 only.
            val tasks = action.detail.tasks.orEmpty().mapNotNull { task ->
                loadPublicAgent(user, task.public_agent_id)?.toTaskRow(task)
            }
            updateState { it.copy(tasks = tasks) }
        }
    }

    private fun search(keyword: String) {
        updateState { it.copy(searchInput = keyword) }
        searchJob?.cancel()
        // A blank keyword clears the results at once, with no wait and no request.
        if (keyword.isBlank()) return updateState { it.copy(searchAgents = emptyList()) }
        val user = HomeHelper.getCurrentUser() ?: return notifyUserNotFound(::onFailure)
        searchJob = viewModelScope.launch {
            // Typing cancels the wait, so only a pause in typing sends the request.
            delay(300)
            repository.getPublicAgentsByKeyword(user.access_token, keyword, onSuccess = { resp ->
                updateState { it.copy(searchAgents = resp.public_agents) }
            }, onError = ::onFailure)
        }
    }

    /**
     * Inserts the public agent, with its full detail, at index of the task list.
     */
    private fun addTask(agent: PublicAgent, index: Int) {
        val user = HomeHelper.getCurrentUser() ?: return notifyUserNotFound(::onFailure)
        viewModelScope.launch {
            // If the detail call fails, the list is left unchanged; onFailure has already shown
            // the error.
            val row = loadPublicAgent(user, agent.id)?.toTaskRow(null) ?: return@launch
            // The index is clamped, so -1 inserts at the front and index 10 on a 3-row list
            // appends at 3. The list is taken from the state passed to updateState, not from a
            // copy read before the load.
            updateState { state ->
                state.copy(tasks = state.tasks.toMutableList().apply { add(index.coerceIn(0, size), row) })
            }
        }
    }

    /**
     * Turns the callback-style detail call into a return value: null when the error callback ran.
     */
    private suspend fun loadPublicAgent(user: User, id: Int): PublicAgent? {
        var agent: PublicAgent? = null
        repository.getPublicAgentsDetail(user.access_token, id.toString(), onSuccess = { agent = it.public_agent }, onError = ::onFailure)
        return agent
    }

    /**
     * Saves the agent, registers its chain when that changed, then shows the agent in the console
     * list (inserted when new, refreshed otherwise) and goes back to screen 0.
     */
    private fun save() {
        val user = HomeHelper.getCurrentUser() ?: return notifyUserNotFound(::onFailure)
        val current = state.value
        val detail = current.detail
        val req = AgentReq(
            domain_id = current.domainId,
            goal = detail.goal,
            tasks = current.tasks.map { Task(it.id, it.settings, it.form_data) },
            context = detail.context,
            language = detail.language,
            intelligence = detail.intelligence,
            thinking = detail.thinking,
            memory = detail.memory,
            a2a_enabled = detail.a2a_enabled,
            a2a_price = BigDecimal.valueOf(detail.a2a_price).toPlainString(),
            a2a_price_token_id = detail.a2a_price_token_id,
        )
        launchEx(scope = viewModelScope, setLoading = { _, loading -> setLoading(loading) }) {
            var savedId: Int? = null
            repository.saveAgent(user.access_token, detail.id, req, onSuccess = { savedId = it.agent.id }, onError = ::onFailure)
            // No id means the save failed, so nothing is registered, listed or navigated and the
            // screen stays open.
            val id = savedId ?: return@launchEx
            // A failed registration is shown, but the saved agent is still listed.
            if (detail.registry_chain_id != current.savedChainId) {
                repository.registryChainId(user.access_token, id, RegistryChainIdReq(detail.registry_chain_id), onSuccess = {}, onError = ::onFailure)
            }
            // An id of 0 marks a new agent. The id the server returns is the one inserted into the
            // local list and given to the A2A config.
            if (detail.id == 0) {
                HomeHelper.operationManager.insertAgentToLocalList(id, user)
                // AgentReq has no receive address: a typed one goes out with the A2A config call.
                if (detail.a2a_receive_address.isNotEmpty()) {
                    HomeHelper.dispatch(HomeHelper.UiAction.SaveA2AConfig(true, detail.copy(id = id)))
                }
            } else {
                // An existing agent must already be in HomeHelper's list. If it isn't, the error
                // is shown and the screen is not changed.
                val agent = HomeHelper.findAgentById(id) ?: return@launchEx notifyAgentNotFound(::onFailure)
                HomeHelper.dispatch(HomeHelper.UiAction.RefreshAgentDetailAndRuntime(agent))
            }
            HomeHelper.dispatch(HomeHelper.UiAction.ChangeSelectScreen(0))
        }
    }

    private fun setLoading(loading: Boolean) {
        LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(loading))
    }

    private fun onFailure(code: Int, message: String) {
        HomeHelper.sendEvent(HomeHelper.ViewEvent.ShowError(message))
    }
}

/**
 * A task row of its own: the fields' preset values (hidden ones included), then the saved task's
 * entries, in fresh maps the row and the settings dialog write into.
 */
private fun PublicAgent.toTaskRow(task: Task?): PublicAgent = copy(
    form_data = mutableStateMapOf<String, String>().apply {
        form_fields.forEach { field -> field.value?.let { put(field.id, it) } }
        // Saved entries go in after the presets, so they replace a default with the same key. For
        // example, preset tone=formal and saved tone=casual give casual.
        task?.form_data?.let { putAll(it) }
    },
    settings = mutableStateMapOf<String, String>().apply {
        setting_fields.forEach { field -> field.value?.let { put(field.id, it) } }
        task?.settings?.let { putAll(it) }
    },
)
