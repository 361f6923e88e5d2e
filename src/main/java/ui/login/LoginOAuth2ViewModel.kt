/*
 * Runs a PKCE OAuth2 sign-in. GetAuthorizationCode generates a verifier, its S256 challenge and a
 * random state value, keeps them in the view state, and opens the host's authorize endpoint in the
 * browser. Login then exchanges the returned code, together with the stored verifier and client
 * id, for a token. The token response re-enters onAction as GetUserInfo, whose result clears the
 * stored authorization data and the URL held by CommonHelper and passes the built user to
 * UserHelper. GetAuthorizationCode must run before Login, because Login reads the verifier from
 * state.
 */
package ui.login

import androidx.lifecycle.viewModelScope
import config.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.oauth.OAuth2AuthorizationCode
import model.oauth.OAuth2TokenReq
import model.oauth.OAuth2TokenResp
import model.user.User
import model.user.UserResp
import repository.HttpRepository
import ui.base.BaseViewModel
import ui.base.IViewEvent
import ui.base.IViewState
import ui.helper.CommonHelper
import ui.helper.LoadingHelper
import ui.helper.UserHelper
import utils.BrowserOpener
import utils.ext.launchEx
import utils.pkce.CodeChallenge
import utils.pkce.CodeVerifier

/**
 * ViewModel for handling OAuth2 authentication and login flow.
 * This ViewModel manages the authorization code retrieval, token exchange, and user information fetching.
 */
class LoginOAuth2ViewModel(private val repository: HttpRepository) :
    BaseViewModel<LoginOAuth2ViewModel.ViewState, LoginOAuth2ViewModel.ViewEvent>() {
    /**
     * Carries the PKCE data across the browser round trip; oauth2 stays null until
     * GetAuthorizationCode runs and is reset to null once user info arrives.
     */
    data class ViewState(
        val oauth2: OAuth2AuthorizationCode? = null,
        val isLoading: Boolean = false
    ) : IViewState

    /**
     * GetUserInfo is also raised from onTokenResponse after a token arrives, so the three actions
     * form one chain.
     */
    sealed class UiAction {
        data object GetAuthorizationCode : UiAction()
        data class Login(val code: String) : UiAction()
        data class GetUserInfo(val access_token: String) : UiAction()
    }

    /**
     * Handles UI actions from the view.
     * @param action The action to be processed.
     */
    fun onAction(action: UiAction) {
        // Each action starts its own coroutine in viewModelScope, so the internal GetUserInfo call
        // does not wait on the Login coroutine, and all of them are cancelled with the ViewModel.
        viewModelScope.launch {
            // Each branch has its own loading sink: the first sets isLoading in the view state,
            // while the other two go through LoadingHelper.
            when (action) {
                is UiAction.GetAuthorizationCode -> launchEx(
                    setLoading = { _, loading -> setLoadingState(loading) },
                    collectBlock = {
                        val codeVerifier = CodeVerifier.generateVerifier()
                        val codeChallenge = CodeChallenge.computeS256Challenge(codeVerifier)
                        val oauthState = CodeVerifier.generateVerifier()
                        val oauthClientId = "YOUR_OAUTH_CLIENT_ID"
                        val oauthRedirectUri = "agentics://oauth2"
                        updateState {
                            // Stores the verifier before the browser opens, so it is already in
                            // state when Login uses the code from the redirect. The state value is
                            // a second generated verifier string.
                            toAuthorizedState(
                                codeVerifier,
                                codeChallenge,
                                oauthState,
                                oauthClientId,
                                it
                            )
                        }
                        val url =
                            "${AppConfig.getHost().baseUrl}/authorize?redirect_uri=$oauthRedirectUri&client_id=$oauthClientId&code_challenge_method=S256&code_challenge=$codeChallenge&state=$oauthState"
                        BrowserOpener.openUrl(url)
                        delay(2000)
                    }
                )

                is UiAction.Login ->
                    launchEx(
                        setLoading = { _, loading -> setLoading(loading) },
                        collectBlock = {
                            val authCode = state.value.oauth2
                            if (authCode != null) {
                                // Runs only while oauth2 is set. If GetAuthorizationCode never
                                // ran, or user info has already cleared it, this branch sends no
                                // request and raises no event.
                                repository.getOAuth2Token(
                                    OAuth2TokenReq(
                                        client_id = authCode.client_id,
                                        code = action.code,
                                        code_verifier = authCode.code_verifier
                                    ),
                                    onSuccess = { onTokenResponse(it) },
                                    onError = onLoginFailure
                                )
                            }
                        })

                is UiAction.GetUserInfo ->
                    launchEx(
                        setLoading = { _, loading -> setUserInfoLoading(loading) },
                        collectBlock = {
                            repository.getUserInfo(
                                token = action.access_token,
                                onSuccess = { onUserInfo(action, it) },
                                onError = onUserInfoFailure
                            )
                        }
                    )
            }
        }
    }

    // Returns the initial state of the ViewModel.
    override fun createInitialState(): ViewState {
        // Starts with no authorization data and not loading.
        return ViewState()
    }

    // Updates the loading state in the view state.
    private fun CoroutineScope.setLoadingState(loading: Boolean)  =
        updateState { it.copy(isLoading = loading) }

    // Updates the loading state in the loading helper.
    private fun CoroutineScope.setLoading(loading: Boolean) =
        LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(loading))

    // Updates the loading state for user information retrieval.
    private fun CoroutineScope.setUserInfoLoading(loading: Boolean) =
        LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(loading))


    // Updates the state to authorized with the given authorization data.
    private fun toAuthorizedState(
        codeVerifier: String,
        codeChallenge: String,
        oauthState: String,
        oauthClientId: String,
        viewState: ViewState
    ): ViewState =
        viewState.copy(
            oauth2 = OAuth2AuthorizationCode(
                oauthClientId,
                codeChallenge,
                codeVerifier,
                oauthState
            )
        )

    // Handles the token response by fetching the user information.
    private fun onTokenResponse(resp: OAuth2TokenResp?) {
        // A null response or a missing access token does not stop the flow; GetUserInfo is still
        // raised.
        val token = resp?.access_token ?: ""
        // Re-enters onAction, which launches a fresh coroutine for the user info request.
        onAction(UiAction.GetUserInfo(access_token = token))
    }

    // Handles login failure by sending an error event.
    private val onLoginFailure: (Int, String) -> Unit = { _, error ->
        setEvent(ViewEvent.LoginError(error))
    }

    // Clears the authorization data and updates the user helper with the received user.
    private fun onUserInfo(action: UiAction.GetUserInfo, resp: UserResp?) {
        // Clears the received URL and the stored PKCE data before the response is checked, so both
        // are reset even when no user comes back.
        CommonHelper.dispatch(CommonHelper.UiAction.SetReceivedUrl(""))
        updateState { it.copy(oauth2 = null) }
        resp?.user?.let {
            // Combines the profile fields from the response with the token that this request was
            // made with.
            val user = User(
                id = it.id,
                email = it.email,
                access_token = action.access_token,
                balance = it.balance,
                level = it.level,
                points = it.points
            )
            UserHelper.onAction(
                UserHelper.UiAction.UpdateUser(
                    user
                )
            )
        }
    }

    // Handles user information retrieval failure by sending an error event.
    private val onUserInfoFailure: (Int, String) -> Unit = { _, error ->
        setEvent(ViewEvent.LoginError(error))
    }

    /**
     * One event type serves both token and user info failures. The repository's numeric code is
     * dropped and only the message is kept.
     */
    sealed class ViewEvent : IViewEvent {
        data class LoginError(val error: String) : ViewEvent()
    }

}
