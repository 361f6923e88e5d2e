/*
 * Holds one app-wide view state that callers change only by dispatching actions, which a reducer
 * turns into a copied state holding the received URL.
 */
package ui.helper

import kotlinx.coroutines.flow.MutableStateFlow

object CommonHelper {
    val viewState = MutableStateFlow(ViewState())

    fun dispatch(action: UiAction) {
        when(action)
        {
            is UiAction.SetReceivedUrl -> {
                // Resolves to the same-package update extension, a plain read-then-assign of
                // value.
                viewState.update { currentState ->
                    reduce(action, currentState)
                }
            }
        }
    }
    private fun reduce(action: UiAction , state: ViewState): ViewState {
        // The cast holds because SetReceivedUrl is the only UiAction subclass.
        return state.copy(receivedUrl = (action as UiAction.SetReceivedUrl).url)
    }
    data class ViewState(val receivedUrl: String ="")
    sealed class UiAction {
        data class SetReceivedUrl(val url: String) : UiAction()
    }
}
