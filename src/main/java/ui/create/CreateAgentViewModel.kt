/*
 * Loads agent domains for a token and exposes them as view state alongside a loading flag. An
 * InitData action runs the fetch through launchEx, whose loading callback updates isLoading. A
 * successful response replaces the domain list, and an error becomes a one-off ShowError event
 * with the message.
 */
package ui.create

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import model.agent.Domain
import model.agent.DomainResp
import repository.HttpRepository
import ui.base.BaseViewModel
import ui.base.IViewEvent
import ui.base.IViewState
import utils.ext.launchEx

class CreateAgentViewModel(
    private val repository: HttpRepository,
) : BaseViewModel<CreateAgentViewModel.ViewState, CreateAgentViewModel.ViewEvent>() {
    /**
     * Starts with no domains and not loading.
     */
    data class ViewState(
        val domains: List<Domain> = mutableListOf(),
        val isLoading: Boolean = false
    ) : IViewState

    sealed class ViewEvent : IViewEvent {
        data class ShowError(val message: String) : ViewEvent()
    }
    sealed class UiAction {
        data class InitData(
            val token: String?,
        ) : UiAction()
    }

    override fun createInitialState(): ViewState {
        return ViewState()
    }

    fun onAction(action: UiAction) {
        viewModelScope.launch {
            when (action) {
                is UiAction.InitData -> {
                    launchEx(
                        scope = viewModelScope,
                        onLoading = { _, isLoading -> setLoading(isLoading) }
                    ) {
                        fetchDomains(action)
                    }
                }
            }
        }
    }

    private suspend fun fetchDomains(action: UiAction.InitData) {
        // A null token is sent as an empty string rather than skipping the request.
        repository.getAgentDomains(
            token = action.token ?: "",
            onSuccess = { resp -> applyDomains(resp) },
            onError = { code, message -> onFailure(code, message) }
        )
    }

    private fun setLoading(isLoading: Boolean) {
        updateState { it.copy(isLoading = isLoading) }
    }

    /**
     * A null response or null domains list sets the list to empty instead of keeping old entries.
     */
    private fun applyDomains(resp: DomainResp?) {
        updateState { state ->
            state.copy(
                domains = resp?.domains ?: emptyList()
            )
        }
    }

    /**
     * Only the message reaches the UI; the error code is dropped.
     */
    private fun onFailure(code: Int, message: String) {
        setEvent(ViewEvent.ShowError(message))
    }
}
