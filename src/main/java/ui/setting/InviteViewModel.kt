/*
 * Fetches the user's invite codes through the repository and keeps them in a ViewState managed by
 * BaseViewModel. onAction runs on viewModelScope. For InitData, the fetch is wrapped in launchEx,
 * whose setLoading callback reports loading changes to the shared LoadingHelper; the state's
 * isLoading field is never set here. On success, applyInvites replaces the list. The failure
 * callback ignores both arguments, so the previous list stays.
 */
package ui.setting

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import model.user.InviteCode
import model.user.InviteCodeResp
import repository.HttpRepository
import ui.base.BaseViewModel
import ui.base.IViewEvent
import ui.base.IViewState
import ui.helper.LoadingHelper
import utils.ext.launchEx

class InviteViewModel(private val repository: HttpRepository) :
    BaseViewModel<InviteViewModel.ViewState, InviteViewModel.ViewEvent>() {
    override fun createInitialState(): ViewState = ViewState()

    fun onAction(action: UiAction) {
        viewModelScope.launch {
            when (action) {
                is UiAction.InitData -> launchEx(
                    setLoading = { _, loading -> LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(loading)) }
                ) {
                    // A null token does not skip the request; it is sent as an empty string.
                    val token = action.token ?: ""
                    // The success lambda rebuilds state from the response, so a repeated InitData
                    // overwrites the list rather than appending to it.
                    repository.getInviteCodes(token, { resp ->
                        updateState { it.applyInvites(resp) }
                    }, { _, _ -> })
                }
            }
        }
    }

    data class ViewState(
        val invites: List<InviteCode> = emptyList(),
        val isLoading: Boolean = false
    ) : IViewState

    sealed class UiAction { data class InitData(val token: String?) : UiAction() }
    sealed class ViewEvent : IViewEvent
}

// Replaces the invite list with the response's codes, or an empty list when there are none.
private fun InviteViewModel.ViewState.applyInvites(resp: InviteCodeResp?): InviteViewModel.ViewState {
    val list = resp?.invite_codes ?: emptyList()
    return copy(invites = list)
}
