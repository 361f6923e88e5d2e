/*
 * Holds a single StateFlow with the loading flag; dispatch, also reached through onAction,
 * replaces the value with a copy carrying the new flag, and every collector of state sees the
 * change.
 */
package ui.helper

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app-wide loading flag that screens show as the loading overlay.
 */
object LoadingHelper {
    @get:JvmName("state")
    val state = MutableStateFlow(ViewState())

    fun getState() = state

    fun dispatch(action: UiAction) {
        when (action) {
            is UiAction.SetLoading -> state.value = state.value.copy(isLoading = action.isLoading)
        }
    }

    fun onAction(action: UiAction) = dispatch(action)

    data class ViewState(val isLoading: Boolean = false)

    sealed class UiAction {
        data class SetLoading(val isLoading: Boolean) : UiAction()
    }
}
