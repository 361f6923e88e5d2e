/*
 * Holds a login form's email and code, turns screen actions into state changes or server requests,
 * and reports request results as one-off events. Every action enters through onAction and runs in
 * its own coroutine on viewModelScope. Field edits copy the current state, while GetEmailCode and
 * Login read the email and code from state.value at the moment they run. Those requests go through
 * launchEx, whose loading flag is forwarded to LoadingHelper. Their outcomes come back through
 * repository callbacks that emit ViewEvent values rather than changing state, so UpdateEmail and
 * UpdateCode must arrive before a request that should use them.
 */
package ui.login

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import model.user.User
import repository.HttpRepository
import ui.base.BaseViewModel
import ui.base.IViewEvent
import ui.base.IViewState
import ui.helper.LoadingHelper
import utils.Util
import utils.ext.launchEx

class LoginViewModel(private val repository: HttpRepository) :
    BaseViewModel<LoginViewModel.ViewState, LoginViewModel.ViewEvent>() {
    /**
     * Inputs the screen passes to onAction: two field edits and two requests.
     */
    sealed class UiAction {
        data class UpdateEmail(val email: String) : UiAction()
        data class UpdateCode(val code: String) : UiAction()
        data object GetEmailCode : UiAction()
        data object Login : UiAction()
    }

    /**
     * Form state; a fresh state starts with a prefilled email and an empty code.
     */
    data class ViewState(
        val email: String = "demo@mail.example",
        val code: String = "",
        private val isLoading: Boolean = false,
    ) : IViewState {

        /**
         * Checks emptiness before format, so an empty email gives EMPTY_EMAIL and
         * Util.isValidEmail only ever sees non-empty text; for example "abc" yields INVALID_EMAIL
         * if Util rejects it.
         */
        fun validateEmail(): EmailValidType {
            if (email.isNullOrEmpty()) {
                return EmailValidType.EMPTY_EMAIL
            }

            if (Util.isValidEmail(this.email)) {
                return EmailValidType.WELL_EMAIL
            }

            return EmailValidType.INVALID_EMAIL
        }

    }

    /**
     * One-off results of the two requests; the error variants carry only the message string from
     * the repository's onError callback.
     */
    sealed class ViewEvent : IViewEvent {
        data object GetEmailCodeSuccess : ViewEvent()
        data class GetEmailCodeError(val error: String) : ViewEvent()
        data class LoginSuccess(val user: User) : ViewEvent()
        data class LoginError(val error: String) : ViewEvent()
    }

    override fun createInitialState(): ViewState {
        return ViewState()
    }

    fun onAction(action: UiAction) {
        // Each action gets its own coroutine, so a second request is not made to wait for the
        // first one to finish.
        viewModelScope.launch {
            when (action) {
                is UiAction.UpdateEmail -> {
                    updateState {
                        it.copy(email = action.email)
                    }
                }

                is UiAction.UpdateCode -> {
                    updateState {
                        it.copy(code = action.code)
                    }
                }

                UiAction.GetEmailCode -> {
                    // The first argument of setLoading is ignored, and the flag is sent to
                    // LoadingHelper as a SetLoading action, the same way as for Login.
                    launchEx(
                        setLoading = { _, isLoading ->
                            LoadingHelper.dispatch(
                                LoadingHelper.UiAction.SetLoading(
                                    isLoading
                                )
                            )
                        }
                    ) {
                        // Success emits an event carrying no data; on failure, only the message is
                        // passed on.
                        repository.getEmailCode(
                            state.value.email,
                            onSuccess = {
                                setEvent(ViewEvent.GetEmailCodeSuccess)
                            },
                            onError = { _, message ->
                                setEvent(ViewEvent.GetEmailCodeError(message))
                            }
                        )
                    }
                }

                UiAction.Login -> {
                    launchEx(
                        setLoading = { _, isLoading ->
                            LoadingHelper.dispatch(
                                LoadingHelper.UiAction.SetLoading(
                                    isLoading
                                )
                            )
                        }
                    ) {
                        val email = state.value.email
                        // The code is read from state when the request starts, so an edit made
                        // later has no effect on this attempt.
                        repository.signIn(
                            email,
                            state.value.code,
                            onSuccess = {
                                it?.let {
                                    // A null response sends no event at all, neither success nor
                                    // error. The user takes the email the request signed in with,
                                    // whatever the field holds by then.
                                    setEvent(
                                        ViewEvent.LoginSuccess(
                                            User(
                                                email = email,
                                                access_token = it.access_token
                                            )
                                        )
                                    )
                                }
                            },
                            onError = { _, message ->
                                setEvent(ViewEvent.LoginError(message))
                            }
                        )
                    }
                }
            }
        }

    }
}
