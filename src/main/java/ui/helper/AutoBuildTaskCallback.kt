/*
 * Receives the result of an auto-build task request from the repository. On success it clears
 * loading, tells HomeHelper the task finished, puts a new agent detail with the returned tasks
 * into the home view state, and then switches the selected screen. On error it clears loading and
 * sends an error event.
 */
package ui.helper

import model.agent.AgentDetail
import model.agent.AutopilotTaskResp
import model.agent.Domain
import repository.HttpRepository
import ui.helper.managers.AgentConfigManager

class AutoBuildTaskCallback internal constructor(
    private val domain: Domain,
    private val input: String
) : HttpRepository.TaskDetailCallback {
    override fun onTaskResult(resp: AutopilotTaskResp) {
        LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(false))
        HomeHelper.onAutoBuildTaskFinished()
        val detail = AgentConfigManager.createNewAgentDetail(domain, input)
        update(HomeHelper.viewStateFlow) { buildViewState(detail, resp, domain, it) }
        HomeHelper.dispatch(HomeHelper.UiAction.ChangeSelectScreen(4))
    }

    override fun onError(message: String) {
        LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(false))
        HomeHelper.sendEvent(HomeHelper.ViewEvent.ShowError(message))
    }

    private fun buildViewState(
        detail: AgentDetail,
        resp: AutopilotTaskResp,
        domain: Domain,
        state: HomeHelper.ViewState
    ): HomeHelper.ViewState {
        // Only the tasks from resp are laid over the newly built detail; all other view-state
        // fields are kept.
        return state.copy(
            configAgentDetail = detail.copy(tasks = resp.tasks),
            domain = domain
        )
    }
}
